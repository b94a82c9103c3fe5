/*
 * Shared test harness: the client id, three catalogue items and a Fixture that plays the game.
 * Fixture implements all three game callbacks and records each call as "name:argument" in calls,
 * and log messages in logs. Both lists are synchronized, because replies are delivered from other
 * threads while the test idles the main looper. Tests call start or loggedIn, trigger an action on
 * the returned PayManager, then await the prefix of the callback they expect.
 */
package com.welriria.billingmodule

import android.app.Activity
import com.welriria.billingmodule.bean.LoginBean
import com.welriria.billingmodule.bean.PayBean
import com.welriria.billingmodule.stubs.Host
import com.welriria.billingmodule.stubs.PlayStoreStandIn
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.Collections

const val CLIENT = "game-client"
const val SMALL = "gem_pack_small"
const val LARGE = "gem_pack_large"
const val VIP = "vip_month"
/**
 * Prices are in micros: 990000 is 0.99 USD, shown as "$0.99".
 */
val CATALOGUE = listOf(
    PlayStoreStandIn.Item(SMALL, "inapp", 990000, "USD", "$0.99"),
    PlayStoreStandIn.Item(LARGE, "inapp", 4990000, "USD", "$4.99"),
    PlayStoreStandIn.Item(VIP, "subs", 2990000, "USD", "$2.99"))

/** The game's side: the stand-ins, an Activity and a callback that records each call as "name:argument". */
class Fixture(val host: Host = Host(CLIENT, CATALOGUE)) : PayCallBack, WebPayCallBack, CheckOrderCallBack {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val logs: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val packageName: String = RuntimeEnvironment.getApplication().packageName
    var products = ArrayList<PayBean>()
    lateinit var payManager: PayManager
    var onLoginSuccess: () -> Unit = {}

    init {
        // Every new Fixture takes over the WebPay singleton's callback, so each test receives only
        // its own web pay results.
        WebPay.getSingleton().webPayCallBack = this
    }

    /** Creates PayManager and calls init, as a game does. */
    fun start(apiKey: String = host.playStore.publicKey, rsaPublicKey: String = host.server.rsaPublicKey,
              clientId: String = CLIENT, uid: String = "", enableConsume: Boolean = false): PayManager {
        // PayManager is constructed first and init is called right after; both use the Host's keys
        // unless a test overrides them.
        payManager = PayManager(activity, apiKey, enableConsume, this)
        payManager.init(rsaPublicKey, clientId, uid)
        return payManager
    }

    /** start(), then waits for the login, billing setup and web pay switch. */
    fun loggedIn(webPayOn: Boolean = false, enableConsume: Boolean = false): PayManager {
        // Set before start(), so the switch is already in place when the module asks the server
        // for it.
        host.server.webPayOn = webPayOn
        start(enableConsume = enableConsume)
        await("loginSuccess:")
        // Also waits for the "FetchCMS" log under the "[WebBuy]" tag, so tests do not race the web
        // pay switch.
        assertTrue(host.idleUntil { ShadowLog.getLogsForTag("[WebBuy]").any { it.msg.startsWith("FetchCMS") } })
        return payManager
    }

    /** The purchases the Play Store stand-in lists as owned. */
    fun owned(type: String = "inapp") =
        host.playStore.getPurchases(packageName, type).getStringArrayList("INAPP_PURCHASE_DATA_LIST")!!

    /** Waits for a recorded call that starts with the prefix and gives it. */
    fun await(prefix: String): String {
        // Each check copies the list first, so the scan never iterates it while a callback is
        // adding to it.
        assertTrue("no $prefix in $calls", host.idleUntil { calls.toList().any { it.startsWith(prefix) } })
        return calls.toList().first { it.startsWith(prefix) }
    }

    override fun loginSuccess(bean: LoginBean?) {
        // The hook runs before the call is recorded, so it sees the module's state before await
        // can return.
        onLoginSuccess()
        // Records "null" if the bean or its data is missing.
        calls += "loginSuccess:${bean?.data?.uid}"
    }
    override fun loginFailerErrcode(message: String) { calls += "loginFailerErrcode:$message" }
    override fun failedUpdateProduct(skuDetailsList: ArrayList<PayBean>) { calls += "failedUpdateProduct:${skuDetailsList.size}" }
    override fun successUpdateProducts(skuDetailsList: ArrayList<PayBean>) {
        products = skuDetailsList
        calls += "successUpdateProducts:${skuDetailsList.size}"
    }
    override fun onLog(message: String) { logs += message }
    override fun onFail(message: String) { calls += "onFail:$message" }
    override fun paySuccessProductid(productId: String) { calls += "paySuccess:$productId" }
    override fun payFailedProductid(errorCode: String) { calls += "payFailed:$errorCode" }
    override fun webPaySucc(orderId: String) { calls += "webPaySucc:$orderId" }
    override fun webPayFailed(errMsg: String) { calls += "webPayFailed:$errMsg" }
    override fun webPayWaiting(orderId: String, state: String, errorCode: String, msg: String) { calls += "webPayWaiting:$orderId:$state" }
    override fun checkOrderSucc(productId: String, price: String) { calls += "checkOrderSucc:$productId:$price" }
    override fun checkOrderFailed(errorCode: String, msg: String) { calls += "checkOrderFailed:$errorCode:$msg" }
}
