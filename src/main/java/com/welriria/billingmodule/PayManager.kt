/*
 * Runs in-app purchasing for a host activity. It wraps a billing client, a login step, a
 * server-side purchase verifier and an optional web payment channel, and it reports each outcome
 * to a client callback. Callers construct it, call init with a public key, client id and user id,
 * and then call gotoPay, queryPurchases or getProductsInfo. Each of those sets mQueryStatus before
 * it sends an asynchronous billing request, and the billing listener built in the constructor uses
 * that status to choose which update handler runs. Verified in-app purchases are kept in a map by
 * order id so that finishTransaction can consume them later.
 */
package com.welriria.billingmodule

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.gson.GsonBuilder
import com.welriria.billingmodule.bean.PayBean
import com.welriria.billingmodule.billing.BillingManager
import com.welriria.billingmodule.utils.DeviceInfo
import com.welriria.billingmodule.utils.LogSeparator
import com.welriria.billingmodule.utils.PayReport
import com.welriria.billingmodule.utils.ResponseParser

import org.json.JSONObject

/**
 * Every billing result is routed by the single shared mQueryStatus, so a second request started
 * before the first one returns changes where the first result is handled.
 */
class PayManager(//上下文对象
    var act: Activity,//apikey
    var apiKey: String,//验证成功后是否自动消耗
    var enableConsume: Boolean = false,//结果回调
    var clientCallback: PayCallBack
) {
    /**
     * Created by init through initVar; until then it is null, so isInited reports failure.
     */
    private var mLoginPresent: LoginManager? = null
    private var mVerifyPresent: PayVerifier? = null
    /**
     * Set to true only when the billing client reports that setup has finished; nothing here sets
     * it back to false.
     */
    private var serviceEnable = false
    /**
     * Assigned in initWebPay from the shared WebPay singleton.
     */
    private var webPay: WebPay? = null

    //待购买商品记录
    private var mBuyThirdId = ""
    /**
     * Billing type given to _gotoPay, passed on to initiatePurchaseFlow when no owned copy of the
     * product is found.
     */
    private var mBillingType = ""
    /**
     * In-app purchases keyed by order id, filled by the update handlers; a repeated order id
     * replaces the earlier entry. Subscriptions are never added, so finishTransaction can only
     * consume in-app items.
     */
    private val mInappMap = HashMap<String, Purchase>()

    //当前操作记录
    var mQueryStatus: QueryStatus = QueryStatus.DEFAULT


    private var mClientId = ""
    /**
     * User id from init; when it is empty, initLogin uses device login instead of sync login.
     */
    private var mThirdId = ""
    private var m_uid = ""
    /**
     * Caller-supplied state from gotoPay, passed to every verify call and cleared once
     * verification reports success or failure.
     */
    private var state = ""

    //校验结果回调
    var verifyCallBack: PayVerifier.VerifyCallback


    /**
     * Steps of the flow: DEFAULT until init, after which each public entry point sets its own
     * value before it calls the billing client.
     */
    enum class QueryStatus {
        DEFAULT,
        INIT,
        READY_TO_BUY,
        READY_BUY_VERIFY,
        BUY,
        BUY_VERIFY,
        ONLY_QUERY,
        QUERY_VERIFY,
        CONSUME,
        GETPRUDUCT
    }

    private var billingManager: BillingManager

    /**
     * True only while a purchase is being prepared or shown; the verify states are excluded, so
     * billing errors that arrive during verification are reported but not forwarded through
     * onFail.
     */
    val isBuyPolicy: Boolean
        get() = mQueryStatus == QueryStatus.READY_TO_BUY || mQueryStatus == QueryStatus.BUY

    /**
     * Getter with a side effect: each read that finds the billing service not ready or the user
     * not logged in also sends a failure to the client, so callers simply return after a false
     * result.
     */
    private val isInited: Boolean
        get() {
            if (serviceEnable && mLoginPresent?.isLoggedIn == true) {
                return true
            } else {
                val istr = "initFaile service = $serviceEnable login = ${mLoginPresent?.isLoggedIn == true} "
                onFail(istr)
            }
            return false
        }

    init {
        // Purchase updates are dispatched by mQueryStatus; in any state other than READY_TO_BUY,
        // BUY and ONLY_QUERY the update is only logged and reported.
        billingManager = BillingManager(act, object : BillingManager.BillingUpdatesListener {
            override fun onPurchasesUpdated(purchases: List<Purchase>?) {
                PayReport.log(LogSeparator.instance.getSeparator())
                PayReport.report(PayReport.PURCHASES_UPDATED)
                when (mQueryStatus) {
                    QueryStatus.READY_TO_BUY -> {
                        updateReadyToBuy(purchases)
                    }
                    QueryStatus.BUY -> {
                        updateBuy(purchases)
                    }
                    QueryStatus.ONLY_QUERY -> {
                        updateOnlyQuery(purchases)
                    }
                    else -> {
                    }
                }
            }

            // The current step decides how the error reaches the client: buy steps get the numeric
            // code through onFail, a plain query gets "0", and a product lookup gets an empty
            // list. Every case is also sent as a pay-failure report.
            override fun googleError(errorCode: Int) {
                PayReport.report(PayReport.BILLING_ERROR, errorCode = "$errorCode")
                if (isBuyPolicy) {
                    onFail("$errorCode")
                } else if (mQueryStatus == QueryStatus.ONLY_QUERY) {
                    clientCallback.onFail("0")
                } else if (mQueryStatus == QueryStatus.GETPRUDUCT) {
                    clientCallback.failedUpdateProduct(arrayListOf())
                }
                PayReport.reportPayFailed(
                    mQueryStatus,
                    PayReport.JTErrorCodeIapPayerror.toString(),
                    "googleError $errorCode",
                    "$errorCode"
                )
            }

            // Same routing as googleError, applied to a result code delivered with a purchases
            // update.
            override fun onPurchasesCode(code: Int?) {
                PayReport.report(PayReport.PURCHASES_CODE, errorCode = "$code")
                if (isBuyPolicy) {
                    onFail("$code")
                } else if (mQueryStatus == QueryStatus.ONLY_QUERY) {
                    clientCallback.onFail("0")
                } else if (mQueryStatus == QueryStatus.GETPRUDUCT) {
                    clientCallback.failedUpdateProduct(arrayListOf())
                }
                PayReport.reportPayFailed(
                    mQueryStatus,
                    PayReport.JTErrorCodeIapPayerror.toString(),
                    "onPurchasesCode $code",
                    "$code"
                )
            }

            override fun onConsumeFinished(token: String?, result: Int) {
                if (result == BillingClient.BillingResponse.OK) {
                    PayReport.report(PayReport.CONSUME_SUCCESS)
                } else {
                    PayReport.report(PayReport.CONSUME_FAILE)
                }
            }

            override fun onBillingClientSetupFinished() {
                // Qualified so it sets the manager's field rather than a member of the anonymous
                // listener.
                this@PayManager.serviceEnable = true
                PayReport.log("onBillingClientSetupFinished")
            }
        })
        // Reporting is wired to the client and activity before the onFail call below, because
        // onFail reports through PayReport.
        PayReport.clientCallback = clientCallback
        PayReport.setActivity(act)
        DeviceInfo.instance.init(act)

        // onFail only notifies the client; construction continues with the empty key.
        if (apiKey.isEmpty()) {
            onFail("apiKey error")
        }

        initBillingManager(apiKey)

        // Assigned after billingManager is built; init passes it to PayVerifier, so verification
        // results reach this object only after init has run.
        verifyCallBack = object : PayVerifier.VerifyCallback {
            override fun onPurchaseSuccess(productId: String, orderid: String) {
                state = ""
                clientCallback.paySuccessProductid(productId)
                // Only purchases stored in mInappMap can be consumed, because finishTransaction
                // looks the order id up there.
                if (enableConsume) {
                    finishTransaction(orderid)
                }
                PayReport.report(PayReport.ORDER_CALLBACK_SUCCESS, errorMsg = "productId = $orderid")
                PayReport.reportSuccessDetail("paysuccess", mQueryStatus, "productid = $productId")
            }

            override fun onSubscriptionSuccess(productId: String) {
                state = ""
                clientCallback.paySuccessProductid(productId)
                PayReport.report(PayReport.ORDER_CALLBACK_SUCCESS, errorMsg = "productId = $productId")
                PayReport.reportSuccessDetail("paysuccess", mQueryStatus, "productid = $productId")
            }

            // Only errorCode reaches the client; the other four values go to the failure report.
            override fun onVerifyFail(
                errorCode: String,
                Cerrorcode: String,
                Cerrordesc: String,
                Cresult: String,
                Cservercode: String
            ) {
                state = ""
                clientCallback.payFailedProductid(errorCode)
                PayReport.report(PayReport.ORDER_CALLBACK_FAILE, errorMsg = "errorCode = $errorCode")
                PayReport.reportVerifyFailed(
                    mQueryStatus,
                    Cerrorcode,
                    Cerrordesc,
                    Cresult,
                    Cservercode
                )
            }
        }
    }


    /**
     * A non-null empty list means nothing is owned and is sent as onFail("0"). A null list is
     * passed to updateQuery, which then does nothing.
     */
    fun updateOnlyQuery(purchases: List<Purchase>?) {
        PayReport.log(LogSeparator.instance.getSeparator())
        PayReport.report(PayReport.UPDATE_QUERY)
        if (purchases != null && purchases.size == 0) {
            clientCallback.onFail("0")
        } else {
            updateQuery(purchases)
        }
    }

    /**
     * Before buying, checks the owned purchases for the requested sku. With a null list nothing
     * happens and no purchase flow starts.
     */
    fun updateReadyToBuy(purchases: List<Purchase>?) {
        PayReport.report(PayReport.UPDATE_READY_BUY)
        if (purchases != null) {
            // 已持有的同一商品先走校验，未持有时发起购买
            purchases.forEach {
                val sku = it.sku
                val originalJsonObject = JSONObject(it.originalJson)
                // A purchase counts as a subscription when its original JSON has an autoRenewing
                // key and as in-app otherwise; for example {"productId":"a","autoRenewing":true}
                // is treated as subs.
                val billingType = if (originalJsonObject.has("autoRenewing")) "subs" else "inapp"
                if (sku == mBuyThirdId) {
                    when (billingType) {
                        "inapp" -> {
                            mQueryStatus = QueryStatus.READY_BUY_VERIFY
                            mInappMap.put(it.orderId, it)
                            PayReport.report(PayReport.PURCHASES_UPDATED_INAPP)
                            mVerifyPresent?.verifyInApp(it.sku, it.orderId, it.originalJson, state)
                            // forEach is inline, so this return leaves updateReadyToBuy itself. It
                            // stops the scan and skips gotoPayReal, so an owned copy is verified
                            // instead of being bought again.
                            return
                        }
                        "subs" -> {
                            mQueryStatus = QueryStatus.READY_BUY_VERIFY
                            mVerifyPresent?.verifySubscription(
                                it.sku,
                                it.orderId,
                                it.originalJson,
                                state
                            )
                            return
                        }
                    }
                }
            }
            // Reached only when no purchase matched mBuyThirdId; gotoPayReal switches the status
            // to BUY so the next update goes to updateBuy.
            gotoPayReal(mBuyThirdId)
        }
    }

    /**
     * Verifies each returned purchase whose sku matches the pending one. Unlike updateReadyToBuy
     * it does not stop at the first match, so each matching entry is verified.
     */
    private fun updateBuy(purchases: List<Purchase>?) {
        PayReport.report(PayReport.UPDATE_BUY)
        purchases?.forEach { i ->
            val sku = i.sku
            val originalJsonObject = JSONObject(i.originalJson)
            val billingType = if (originalJsonObject.has("autoRenewing")) "subs" else "inapp"
            if (sku == mBuyThirdId) {

                when (billingType) {

                    "inapp" -> {
                        mQueryStatus = QueryStatus.BUY_VERIFY
                        mInappMap.put(i.orderId, i)
                        PayReport.report(PayReport.PURCHASES_UPDATED_INAPP)
                        mVerifyPresent?.verifyInApp(i.sku, i.orderId, i.originalJson, state)
                    }

                    "subs" -> {
                        mQueryStatus = QueryStatus.BUY_VERIFY
                        PayReport.report(PayReport.PURCHASES_UPDATED_SUB)
                        mVerifyPresent?.verifySubscription(i.sku, i.orderId, i.originalJson, state)
                    }
                }

            }
        }
    }

    /**
     * Verifies every owned purchase whatever its sku and sets QUERY_VERIFY; a null list does
     * nothing.
     */
    fun updateQuery(purchases: List<Purchase>?) {
        PayReport.report(PayReport.UPDATE_ONLY_QUERY)
        purchases?.forEach { i ->
            val originalJsonObject = JSONObject(i.originalJson)
            val billingType = if (originalJsonObject.has("autoRenewing")) "subs" else "inapp"
            when (billingType) {
                "inapp" -> {
                    mQueryStatus = QueryStatus.QUERY_VERIFY
                    mInappMap.put(i.orderId, i)
                    PayReport.report(PayReport.PURCHASES_UPDATED_INAPP)
                    mVerifyPresent?.verifyInApp(i.sku, i.orderId, i.originalJson, state)
                }

                "subs" -> {
                    mQueryStatus = QueryStatus.QUERY_VERIFY
                    PayReport.report(PayReport.PURCHASES_UPDATED_SUB)
                    mVerifyPresent?.verifySubscription(i.sku, i.orderId, i.originalJson, state)
                }
            }
        }
    }

    /**
     * An empty key or client id is reported through onFail, but setup still runs. The order
     * matters: initVar creates the login and verifier objects that initLogin and later purchases
     * use.
     */
    fun init(rsaPublicKey: String, clientid: String, uid: String) {
        if (rsaPublicKey.isEmpty()) {
            onFail("rsaPublicKey error")
        }
        if (clientid.isEmpty()) {
            onFail("clientid error")
        }
        mQueryStatus = QueryStatus.INIT
        PayReport.reportSuccess("init", mQueryStatus)
        PayReport.log(LogSeparator.instance.getSeparator())
        PayReport.report(PayReport.PAY_INIT)
        ResponseParser.instance.setPublicKey(rsaPublicKey)
        initVar(clientid, uid)
        // Hands the client id and activity to the shared web payment object and starts its fetch,
        // which gotoPay consults through canWebPay.
        initWebPay(clientid)
        initLogin()
    }

    private fun initWebPay(clientid: String) {

        webPay = WebPay.getSingleton()
        webPay?.clientId = clientid
        webPay?.activity = act
        webPay?.fetchCMS()
    }

    private fun initVar(clientid: String, thirdId: String) {
        mThirdId = thirdId
        mClientId = clientid
        mLoginPresent = LoginManager(mClientId, clientCallback)
        mVerifyPresent = PayVerifier(mClientId, verifyCallBack)
    }

    private fun initBillingManager(key: String) {
        billingManager.BASE_64_ENCODED_PUBLIC_KEY = key
    }

    private fun initLogin() {
        if (mThirdId.isNotEmpty()) {
            // A non-empty user id selects sync login for that id; otherwise the device itself is
            // logged in.
            mLoginPresent?.requestSyncLogin(mThirdId)
        } else {
            mLoginPresent?.requestDeviceLogin()
        }
    }

    /**
     * Entry point for a purchase. When web payment is unavailable the store flow starts at once.
     * Otherwise a channel dialog opens, and only its store button continues into _gotoPay.
     */
    fun gotoPay(thridis: String, billingType: String, state: String) {
        if (WebPay.canWebPay().not()) {
            _gotoPay(thridis, billingType, state)
            return
        }
        val width = act.windowManager.defaultDisplay.width
        val dialog = Dialog(act)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = View.inflate(act, R.layout.buy_channel, null)
        dialog.setContentView(view)

        val orientation = act.resources.configuration.orientation
        // Dialog width is a fraction of the display width: 75% in landscape and 90% in portrait.
        // For example, a portrait display 1080 pixels wide gives lp.width 972.
        var widthScale = 0.75
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthScale = 0.9
            view.findViewById<TextView>(R.id.recharge).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
            view.findViewById<TextView>(R.id.joytap).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            view.findViewById<TextView>(R.id.gp_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)

            val close = view.findViewById<Button>(R.id.close)
            val params: ViewGroup.LayoutParams = close.layoutParams
            // In portrait the close button becomes a 20dp square; at a display density of 3.0 that
            // is 60 pixels on each side.
            params.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                act.resources.displayMetrics
            ).toInt()
            params.height = params.width
        }
        view.minimumHeight = 300
        val window = dialog.window!!
        val lp = window.attributes
        lp.width = (width * widthScale).toInt()
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window.attributes = lp
        dialog.show()

        PayReport.reportWebPay(PayReport.channelShow)

        view.findViewById<View>(R.id.close).setOnClickListener(DismissCancelListener(dialog))
        view.findViewById<View>(R.id.inapp).setOnClickListener(WebPayClickListener(dialog, state, thridis))
        view.findViewById<View>(R.id.gp).setOnClickListener {
            dialog.dismiss()
            _gotoPay(thridis, billingType, state)
            PayReport.reportWebPay(PayReport.channelGP)
        }
        dialog.setOnCancelListener(WebPayCancelListener)
    }

    /**
     * Checks the arguments and readiness, records the pending sku, type and state, then asks for
     * owned purchases. The answer arrives in onPurchasesUpdated while the status is READY_TO_BUY,
     * so updateReadyToBuy handles it.
     */
    fun _gotoPay(thridis: String, billingType: String, state: String) {
        PayReport.log(LogSeparator.instance.getSeparator())
        PayReport.report(
            PayReport.GOTOPAY,
            errorMsg = "thridis = $thridis billingType = $billingType"
        )
        if (thridis.isEmpty() || billingType.isEmpty()) {
            PayReport.log("thridis or billingType error")
            return
        }
        // A false result has already been reported to the client by isInited.
        if (!isInited) {
            return
        }
        mQueryStatus = QueryStatus.READY_TO_BUY
        this.state = state
        mBuyThirdId = thridis
        mBillingType = billingType
        billingManager.queryPurchases()
    }

    fun queryPurchases() {
        PayReport.log(LogSeparator.instance.getSeparator())
        PayReport.report(PayReport.QUERY_PRUCHASES)
        if (!isInited) {
            PayReport.log("service disable")
            return
        }
        // ONLY_QUERY sends the result to updateOnlyQuery, which verifies every owned purchase.
        mQueryStatus = QueryStatus.ONLY_QUERY
        billingManager.queryPurchases()
    }

    /**
     * Looks up product details and turns each one into a PayBean. A null or empty result gives
     * failedUpdateProduct with an empty list.
     */
    fun getProductsInfo(billingType: String, list: List<String>) {
        if (!isInited) {
            return
        }
        if (list.isEmpty()) {
            PayReport.log("param error")
            return
        }
        mQueryStatus = QueryStatus.GETPRUDUCT
        billingManager.querySkuDetailsAsync(
            billingType,
            list,
            SkuDetailsResponseListener { responseCode, skuDetailsList ->
                if (skuDetailsList == null || skuDetailsList.size <= 0) {
                    PayReport.report(PayReport.QUERY_FAILE, errorMsg = "query list is empty")
                    clientCallback.failedUpdateProduct(arrayListOf())
                } else {
                    PayReport.report(
                        PayReport.QUERY_SUCCESS, errorMsg = "list = ${
                            GsonBuilder().setPrettyPrinting()
                                .create().toJson(skuDetailsList)
                        }"
                    )
                    var featureData: ArrayList<PayBean> = arrayListOf()
                    skuDetailsList.forEach {
                        var bean = PayBean()
                        bean.productId = it.sku
                        bean.type = it.type
                        // Price in micros as text, so a price of 0.99 becomes "990000"; the
                        // formatted display price goes in priceTypeAndCount.
                        bean.price = it.priceAmountMicros.toString()
                        bean.currency = it.priceCurrencyCode
                        bean.priceTypeAndCount = it.price

                        featureData.add(bean)
                    }
                    clientCallback.successUpdateProducts(featureData)
                }
            })
    }

    /**
     * Consumes a verified in-app purchase by order id. The status becomes CONSUME even when the id
     * is not in the map, and in that case no consume request is sent. The map entry is left in
     * place after consuming.
     */
    fun finishTransaction(orderid: String) {
        PayReport.log(LogSeparator.instance.getSeparator())
        PayReport.report(PayReport.START_CONSUME)
        mQueryStatus = QueryStatus.CONSUME
        val purchase = mInappMap[orderid]
        purchase?.let {
            PayReport.report(PayReport.READL_CONSUME)
            billingManager.consumeAsync(it.purchaseToken)
        }
    }

    @SuppressLint("WrongConstant")
    fun gotoPayReal(thridis: String) {
        // BUY makes the next purchase update go to updateBuy.
        mQueryStatus = QueryStatus.BUY
        PayReport.report(PayReport.PURCHASES_BUY)
        PayReport.report(PayReport.GOTO_READY)
        billingManager.initiatePurchaseFlow(thridis, null, mBillingType)
    }

    /**
     * Every failure path that uses onFail ends here: the client is notified, then a FINAL_FAIL
     * report is sent with the same message.
     */
    fun onFail(message: String = "") {
        clientCallback.onFail(message)
        PayReport.report(PayReport.FINAL_FAIL, errorMsg = message)
    }

    fun onLog(message: String = "") {
        clientCallback.onLog(message)
    }
}
