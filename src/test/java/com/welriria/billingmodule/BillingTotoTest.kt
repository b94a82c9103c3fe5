/*
 * Robolectric tests that drive BillingToto against the Play Store service bound by Host. They
 * cover consuming, a service that throws, a dropped connection, and a consume retried through
 * PayManager. Each test connects first, then idles the main looper until the asynchronous answer
 * lands.
 */
package com.welriria.billingmodule

import android.os.RemoteException
import com.android.billingclient.api.BillingToto
import com.android.billingclient.api.PurchasesUpdatedListener
import com.welriria.billingmodule.stubs.Host
import com.welriria.billingmodule.stubs.PlayStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTotoTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun connect(host: Host, listener: PurchasesUpdatedListener = PurchasesUpdatedListener { _, _ -> }): BillingToto {
        // -99 marks "no answer yet", so the wait below can tell it apart from every real response
        // code.
        var setup = -99
        val toto = BillingToto(app, listener)
        toto.startConnection { setup = it }
        assertTrue(host.idleUntil { setup == 0 })
        return toto
    }

    /**
     * Starts one consume and blocks until its callback fires, returning the code and the token it
     * echoed.
     */
    private fun consume(host: Host, toto: BillingToto, token: String): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        toto.consumeAsync(token) { code, consumed -> result = code to consumed }
        assertTrue(host.idleUntil { result != null })
        return result!!
    }

    @Test
    fun consumeRemovesThePurchaseButKeepsItInTheHistory() {
        val host = Host(CLIENT, CATALOGUE)
        val toto = connect(host)
        host.playStore.grantOwned(SMALL)
        val token = toto.queryPurchases("inapp").purchasesList!!.single().purchaseToken
        // 0 is OK. After this, the active purchases list is empty, but the history query still
        // reports the SKU.
        assertEquals(0 to token, consume(host, toto, token))
        assertTrue(toto.queryPurchases("inapp").purchasesList!!.isEmpty())
        var history: List<String>? = null
        toto.queryPurchaseHistoryAsync("inapp") { _, purchases -> history = purchases?.map { it.sku } }
        assertTrue(host.idleUntil { history != null })
        assertEquals(listOf(SMALL), history)
        // Consuming the same token again answers 8, ITEM_NOT_OWNED.
        assertEquals(8 to token, consume(host, toto, token))
        host.stop()
    }

    @Test
    fun consumeGivesMinusOneWhenTheServiceThrows() {
        val failing = object : PlayStoreStandIn(app.packageName, CATALOGUE) {
            override fun consumePurchase(packageName: String, purchaseToken: String): Int = throw RemoteException("service died")
        }
        val host = Host(CLIENT, CATALOGUE, failing)
        // A RemoteException from the service comes back as code -1 with the token unchanged.
        assertEquals(-1 to "token-1", consume(host, connect(host), "token-1"))
        host.stop()
    }

    @Test
    fun disconnectedServiceGivesMinusOne() {
        val host = Host(CLIENT, CATALOGUE)
        var flow: Int? = null
        val toto = connect(host) { code, _ -> flow = code }
        // Simulates the service dropping through the connection Robolectric recorded. After that,
        // both the synchronous query and the purchase flow answer -1, SERVICE_DISCONNECTED.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(null)
        assertEquals(-1, toto.queryPurchases("inapp").responseCode)
        toto.launchBillingFlow(SMALL, "inapp")
        assertTrue(host.idleUntil { flow != null })
        assertEquals(-1, flow)
        host.stop()
    }

    @Test
    fun restoredPurchaseIsConsumedAndAFailedConsumeIsTriedAgain() {
        val store = object : PlayStoreStandIn(app.packageName, CATALOGUE) {
            var failNext = true
            // Only the first consume fails, with code 6; every later one goes through to the
            // normal store.
            override fun consumePurchase(packageName: String, purchaseToken: String): Int =
                if (failNext) 6.also { failNext = false } else super.consumePurchase(packageName, purchaseToken)
        }
        val game = Fixture(Host(CLIENT, CATALOGUE, store))
        store.grantOwned(SMALL)
        val pay = game.loggedIn(enableConsume = true)
        // The first query finds the owned purchase and its consume fails. The second query must
        // retry the same token, which works only because failed tokens leave BillingManager's set.
        pay.queryPurchases()
        assertTrue(game.host.idleUntil { game.logs.any { it.startsWith("consume_faile") } })
        pay.queryPurchases()
        assertTrue(game.host.idleUntil { game.logs.any { it.startsWith("consume_success") } })
        assertTrue(game.owned().isEmpty())
        game.host.stop()
    }
}
