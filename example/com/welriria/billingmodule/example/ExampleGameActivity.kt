/*
 * Runs one scripted pass through the billing module and prints every callback. onCreate builds a
 * PayManager from three intent extras, registers itself as WebPay's callback and calls init. After
 * that, loginSuccess, successUpdateProducts and onFail each call next(), which runs the stage
 * numbered by step and advances it. The stages ask for product details, query purchases, buy
 * skus[0], then open web pay for skus[1] and check an order. Either order-check callback sets
 * finished, which ExampleRun polls.
 */
package com.welriria.billingmodule.example

import android.app.Activity
import android.os.Bundle
import com.welriria.billingmodule.CheckOrderCallBack
import com.welriria.billingmodule.PayCallBack
import com.welriria.billingmodule.PayManager
import com.welriria.billingmodule.WebPay
import com.welriria.billingmodule.WebPayCallBack
import com.welriria.billingmodule.bean.LoginBean
import com.welriria.billingmodule.bean.PayBean

/**
 * A game's use of the module: logs in, lists its products, restores purchases, buys one,
 * opens web pay and checks a web order, printing every callback.
 */
class ExampleGameActivity : Activity(), PayCallBack, WebPayCallBack, CheckOrderCallBack {
    private lateinit var payManager: PayManager
    private val skus = listOf("gem_pack_small", "gem_pack_large", "not_for_sale")
    /**
     * Stage counter, read and advanced only in next(). Values 0 to 3 pick a stage; higher values
     * match no branch, so later callbacks do nothing.
     */
    private var step = 0

    /**
     * Volatile so that a write from a callback is seen by ExampleRun's polling read.
     */
    @Volatile var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the launching intent lacks apiKey, rsaPublicKey or clientId, so
        // ExampleRun supplies all three.
        payManager = PayManager(this, intent.getStringExtra("apiKey")!!, true, this)
        WebPay.getSingleton().webPayCallBack = this
        payManager.init(intent.getStringExtra("rsaPublicKey")!!, intent.getStringExtra("clientId")!!, "")
    }

    private fun next() = runOnUiThread {
        // step++ yields the old value, so the first call runs stage 0 and leaves step at 1.
        when (step++) {
            0 -> payManager.getProductsInfo("inapp", skus)
            1 -> payManager.queryPurchases()
            2 -> payManager.gotoPay(skus[0], "inapp", "level-3")
            3 -> {
                WebPay.showWebPay("level-3", skus[1])
                WebPay.checkOrder("web-order-1", this)
            }
        }
    }

    private fun print(line: String) = println("[game] $line")

    override fun loginSuccess(bean: LoginBean?) {
        print("loginSuccess uid=${bean?.data?.uid}")
        next()
    }

    override fun loginFailerErrcode(message: String) = print("loginFailerErrcode $message")

    override fun failedUpdateProduct(skuDetailsList: ArrayList<PayBean>) = print("failedUpdateProduct")

    override fun successUpdateProducts(skuDetailsList: ArrayList<PayBean>) {
        skuDetailsList.forEach { print("product ${it.productId} ${it.type} ${it.priceTypeAndCount} (${it.price} ${it.currency})") }
        next()
    }

    override fun onLog(message: String) = print("log $message")

    /**
     * Advancing on failure too keeps the sequence moving when a stage fails.
     */
    override fun onFail(message: String) {
        print("onFail $message")
        next()
    }

    override fun paySuccessProductid(productId: String) = print("paySuccess $productId")

    override fun payFailedProductid(errorCode: String) = print("payFailed $errorCode")

    override fun webPaySucc(orderId: String) = print("webPaySucc $orderId")

    override fun webPayFailed(errMsg: String) = print("webPayFailed $errMsg")

    override fun webPayWaiting(orderId: String, state: String, errorCode: String, msg: String) =
        print("webPayWaiting $orderId $state $errorCode $msg")

    override fun checkOrderSucc(productId: String, price: String) {
        print("checkOrderSucc $productId $price")
        finished = true
    }

    override fun checkOrderFailed(errorCode: String, msg: String) {
        print("checkOrderFailed $errorCode $msg")
        finished = true
    }
}
