/*
 * Robolectric tests of the web pay path with the server's switch on. They cover the channel
 * dialog, BuyActivity's page bridge and wallet updates, closing the page, and order checks
 * answered from the server's record. Intents started from the game's activity are resolved to
 * confirm they open BuyActivity.
 */
package com.welriria.billingmodule

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebPayTest {
    private val game = Fixture()
    private val server = game.host.server

    @After
    fun stop() = game.host.stop()

    /**
     * Takes the next intent the game's activity started and asserts that it resolves to
     * BuyActivity.
     */
    private fun startedBuyIntent(): Intent {
        val intent = shadowOf(game.activity).nextStartedActivity
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
        assertEquals(BuyActivity::class.java.name, resolved!!.activityInfo.name)
        return intent
    }

    private fun openBuyActivity(): BuyActivity {
        WebPay.showWebPay("level-2", LARGE)
        return Robolectric.buildActivity(BuyActivity::class.java, startedBuyIntent()).setup().get()
    }

    /**
     * With web pay on, gotoPay shows a channel dialog instead of going straight to Google Play.
     */
    private fun channelDialog(): Dialog {
        game.payManager.gotoPay(SMALL, "inapp", "level-5")
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    @Test
    fun channelDialogLeadsToGooglePlayOrWebPayOrCancel() {
        game.loggedIn(webPayOn = true)
        assertTrue(WebPay.canWebPay())
        // The Google Play choice runs the store flow, which cancels here and gives onFail:1.
        channelDialog().findViewById<View>(R.id.gp).performClick()
        game.await("onFail:1")
        val dialog = channelDialog()
        // The web choice closes the dialog and starts BuyActivity carrying the state and product
        // extras.
        dialog.findViewById<View>(R.id.inapp).performClick()
        assertFalse(dialog.isShowing)
        val intent = startedBuyIntent()
        assertEquals(listOf("level-5", SMALL), listOf(intent.getStringExtra("state"), intent.getStringExtra("product_id")))
        channelDialog().findViewById<View>(R.id.close).performClick()
        channelDialog().cancel()
        // Both the close button and cancelling the dialog report ChannelCancel, giving two in
        // total.
        assertTrue(game.host.idleUntil { game.calls.count { it == "webPayFailed:ChannelCancel" } == 2 })
    }

    @Test
    fun buyActivityServesThePageAndReportsTheWalletUpdates() {
        game.loggedIn(webPayOn = true)
        val buy = openBuyActivity()
        val webView = buy.findViewById<WebView>(R.id.webview1)
        val payLink = server.url + "/webpay/dist/uspay.html"
        assertEquals(payLink, shadowOf(webView).lastLoadedUrl)
        val page = shadowOf(webView).getJavascriptInterface("android") as BuyActivity
        // The page bridge answers only after a page from payLink has started loading.
        shadowOf(webView).webViewClient.onPageStarted(webView, payLink, null)
        val info = JSONObject(page.getUserInfo(""))
        val webPay = WebPay.getSingleton()
        // Under the default locale, the country is US and the currency is USD.
        assertEquals(listOf(webPay.uid, webPay.token, CLIENT, "level-2", LARGE, "US", "USD"),
            listOf("userId", "token", "client_id", "state", "product_id", "countryCode", "currencyCode").map { info.getString(it) })
        // State "0" reports success, "2" reports failure with its message, and "1" reports
        // waiting.
        page.updateUserWallet("order-1", "0", "", "")
        page.updateUserWallet("order-2", "2", "1", "declined")
        page.updateUserWallet("order-3", "1", "", "pending")
        // Once a page from another host starts, getUserInfo returns "" and order-4's update is
        // ignored.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://elsewhere.example/webpay/dist/uspay.html", null)
        assertEquals("", page.getUserInfo(""))
        page.updateUserWallet("order-4", "0", "", "")
        // drop(1) skips the loginSuccess entry.
        assertEquals(listOf("webPaySucc:order-1", "webPayFailed:declined", "webPayWaiting:order-3:1"), game.calls.drop(1))
        // The back button and the close button each report Cancel.
        buy.onBackPressed()
        openBuyActivity().findViewById<View>(R.id.close).performClick()
        assertEquals(2, game.calls.count { it == "webPayFailed:Cancel" })
        // Under a "fr" locale with no country, the currency lookup fails and reports
        // "getCurrencyCodeFailed".
        RuntimeEnvironment.setQualifiers("fr")
        val french = openBuyActivity().findViewById<WebView>(R.id.webview1)
        shadowOf(french).webViewClient.onPageStarted(french, payLink, null)
        val frenchInfo = JSONObject((shadowOf(french).getJavascriptInterface("android") as BuyActivity).getUserInfo(""))
        assertEquals("getCurrencyCodeFailed", frenchInfo.getString("currencyCode"))
    }

    @Test
    fun closeWebPayFinishesTheOpenBuyActivity() {
        game.loggedIn(webPayOn = true)
        val buy = openBuyActivity()
        // Closing from the module finishes the open activity and clears the singleton's reference
        // to it.
        WebPay.closeWebPay()
        assertTrue(buy.isFinishing)
        assertNull(WebPay.getSingleton().buyActivity)
    }

    @Test
    fun checkOrderAnswersFromTheServersRecord() {
        game.loggedIn()
        server.markOrderPaid("web-7", LARGE, "4.99")
        WebPay.checkOrder("web-7", game)
        game.await("checkOrderSucc:$LARGE:4.99")
        WebPay.checkOrder("web-8", game)
        // An order the server has not marked paid fails with 1015 and the raw reply, which
        // includes send_status 0.
        assertTrue(game.await("checkOrderFailed:1015:").contains("\"send_status\":0"))
        WebPay.checkOrder("", game)
        // An empty order code fails locally with 1014.
        game.await("checkOrderFailed:1014:order_code missing")
        // An expired token makes the server refuse, which also gives 1015.
        WebPay.getSingleton().token = "expired"
        WebPay.checkOrder("web-7", game)
        game.await("checkOrderFailed:1015:{\"status\":0,\"msg\":\"access_token error\"")
        // The earlier successful check is also reported to the server as a webpay event.
        assertTrue(game.host.idleUntil { server.events.any { it["eventname"] == "webpay" && it["stage"] == "WebPayCheckSucc" && it["success"] == "1" } })
    }
}
