/*
 * Robolectric tests of PayManager as a game uses it. They cover login, product info, Google Play
 * purchases with server verification, restored purchases, dropped signatures, consumption and step
 * reporting. Each test reads outcomes only through Fixture's recorded calls and logs, plus the
 * server's recorded events and the store's owned list.
 */
package com.welriria.billingmodule

import com.welriria.billingmodule.utils.DeviceInfo
import com.welriria.billingmodule.utils.PayReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayManagerTest {
    private val game = Fixture()
    private val store = game.host.playStore
    private val server = game.host.server

    @After
    fun stop() = game.host.stop()

    @Test
    fun deviceLoginGivesTheIssuedUidToTheGameAndWebPay() {
        var tokenAtLogin: String? = null
        // The token is read inside the login callback, proving WebPay already holds it when the
        // game hears of the login.
        game.onLoginSuccess = { tokenAtLogin = WebPay.getSingleton().token }
        game.loggedIn()
        // A device login is keyed by the device id in the server's accounts.
        val uid = server.accounts[DeviceInfo.instance.getDeviceId()]
        assertEquals("loginSuccess:$uid", game.await("loginSuccess:"))
        val webPay = WebPay.getSingleton()
        assertEquals(uid, webPay.uid)
        assertEquals(CLIENT, webPay.clientId)
        assertTrue(webPay.token.isNotEmpty())
        assertEquals(webPay.token, tokenAtLogin)
    }

    @Test
    fun syncLoginUsesTheGamesOwnUid() {
        game.start(uid = "player-42")
        val login = game.await("loginSuccess:")
        assertEquals("loginSuccess:${server.accounts["player-42"]}", login)
    }

    @Test
    fun refusedLoginAndEmptyKeysAreReported() {
        // All three keys are empty. Each gives its own onFail in this order, and the refused login
        // reports code 0.
        game.start(apiKey = "", rsaPublicKey = "", clientId = "")
        game.await("loginFailerErrcode:0")
        assertEquals(listOf("onFail:apiKey error", "onFail:rsaPublicKey error", "onFail:clientid error"),
            game.calls.filter { it.startsWith("onFail") })
    }

    @Test
    fun productInfoListsTheCatalogueItemsFound() {
        val pay = game.start()
        // Asking for products before login finishes fails with an "initFaile" message.
        pay.getProductsInfo("inapp", listOf(SMALL))
        assertTrue(game.await("onFail:").startsWith("onFail:initFaile"))
        game.await("loginSuccess:")
        // Unknown SKUs are left out, so two of the three requested are found.
        pay.getProductsInfo("inapp", listOf(SMALL, LARGE, "unknown"))
        game.await("successUpdateProducts:2")
        val small = game.products.first { it.productId == SMALL }
        // price carries the micros as a string, while priceTypeAndCount carries the formatted
        // price.
        assertEquals(listOf("inapp", "990000", "USD", "$0.99"), listOf(small.type, small.price, small.currency, small.priceTypeAndCount))
        pay.getProductsInfo("inapp", listOf("unknown"))
        // When nothing is found, failedUpdateProduct is called with an empty list.
        game.await("failedUpdateProduct:0")
        // An empty list is only logged as "param error" and gives no callback.
        pay.getProductsInfo("inapp", listOf())
        assertTrue(game.logs.any { it.startsWith("param error") })
    }

    @Test
    fun googlePlayPurchaseIsVerifiedOnlyWhenPaid() {
        val pay = game.loggedIn()
        pay.gotoPay(SMALL, "inapp", "level-1")
        // Without grantNextPurchase the store answers as a cancel, which reaches the game as
        // onFail:1.
        game.await("onFail:1")
        store.grantNextPurchase()
        pay.gotoPay(SMALL, "inapp", "level-1")
        game.await("paySuccess:$SMALL")
        assertEquals(1, game.owned().size)
        store.grantNextPurchase()
        pay.gotoPay(VIP, "subs", "level-1")
        game.await("paySuccess:$VIP")
        // An empty product id is rejected with only a log line.
        pay.gotoPay("", "inapp", "level-1")
        assertTrue(game.logs.any { it.startsWith("thridis or billingType error") })
    }

    @Test
    fun ownedItemGoesToVerificationAndRefusalReachesTheGame() {
        store.grantOwned(LARGE)
        store.grantOwned(VIP)
        val pay = game.loggedIn()
        // The VIP item is already owned, so gotoPay sends that purchase to verification and
        // succeeds without an onFail within 500 ms.
        pay.gotoPay(VIP, "subs", "")
        game.await("paySuccess:$VIP")
        assertFalse(game.host.idleUntil(500) { game.calls.any { it.startsWith("onFail") } })
        // The server refuses an expired token. The game gets payFailed:21011, the server logs
        // errorcode 1010, and the large pack stays owned.
        LoginManager.login!!.data.access_token = "expired"
        pay.gotoPay(LARGE, "inapp", "")
        game.await("payFailed:21011")
        assertTrue(game.host.idleUntil { server.events.any { it["eventname"] == "payfailed" && it["errorcode"] == "1010" } })
        assertEquals(1, game.owned().size)
    }

    @Test
    fun queryPurchasesVerifiesEachOwnedPurchase() {
        val pay = game.loggedIn()
        pay.queryPurchases()
        // With nothing owned, the query ends in onFail:0.
        game.await("onFail:0")
        store.grantOwned(SMALL)
        store.grantOwned(VIP)
        pay.queryPurchases()
        game.await("paySuccess:$SMALL")
        game.await("paySuccess:$VIP")
    }

    @Test
    fun purchaseWithAForeignSignatureIsDropped() {
        store.grantOwned(SMALL)
        // The server's key cannot verify the store's signatures, so the owned purchase is filtered
        // out and the query ends as if nothing were owned.
        game.start(apiKey = server.rsaPublicKey)
        game.await("loginSuccess:")
        game.payManager.queryPurchases()
        game.await("onFail:0")
        assertFalse(game.calls.any { it.startsWith("paySuccess") })
    }

    @Test
    fun verifiedPurchaseIsConsumed() {
        store.grantNextPurchase()
        // With consumption enabled, a verified in-app purchase is consumed afterwards, leaving
        // nothing owned.
        game.loggedIn(enableConsume = true).gotoPay(SMALL, "inapp", "")
        game.await("paySuccess:$SMALL")
        assertTrue(game.host.idleUntil { game.logs.any { it.startsWith("consume_success") } })
        assertTrue(game.owned().isEmpty())
    }

    @Test
    fun stepsAreLoggedToTheGameAndReportedToTheServer() {
        game.loggedIn()
        assertTrue(game.logs.any { it.startsWith("pay_init") })
        assertTrue(game.host.idleUntil { server.events.any { it["eventname"] == "init" && it["stage"] == "init" && it["success"] == "1" } })
        try {
            // The toggle is turned back in finally, so later tests keep detailed logs. With detail
            // off, a step is logged only as its name padded to 25 characters, without the error
            // message.
            PayReport.changeLogDetail()
            assertEquals("log detail close", game.logs.last())
            PayReport.report("short_line", errorMsg = "hidden")
            assertEquals("short_line".padEnd(25), game.logs.last())
        } finally {
            PayReport.changeLogDetail()
        }
    }
}
