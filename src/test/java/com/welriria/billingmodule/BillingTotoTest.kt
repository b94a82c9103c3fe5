package com.welriria.billingmodule

import android.os.RemoteException
import com.android.billingclient.api.BillingToto
import com.welriria.billingmodule.stubs.Host
import com.welriria.billingmodule.stubs.PlayStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingTotoTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun connect(host: Host): BillingToto {
        var setup = -99
        val toto = BillingToto(app) { _, _ -> }
        toto.startConnection { setup = it }
        assertTrue(host.idleUntil { setup == 0 })
        return toto
    }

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
        assertEquals(0 to token, consume(host, toto, token))
        assertTrue(toto.queryPurchases("inapp").purchasesList!!.isEmpty())
        var history: List<String>? = null
        toto.queryPurchaseHistoryAsync("inapp") { _, purchases -> history = purchases?.map { it.sku } }
        assertTrue(host.idleUntil { history != null })
        assertEquals(listOf(SMALL), history)
        assertEquals(8 to token, consume(host, toto, token))
        host.stop()
    }

    @Test
    fun consumeGivesMinusOneWhenTheServiceThrows() {
        val failing = object : PlayStoreStandIn(app.packageName, CATALOGUE) {
            override fun consumePurchase(packageName: String, purchaseToken: String): Int = throw RemoteException("service died")
        }
        val host = Host(CLIENT, CATALOGUE, failing)
        assertEquals(-1 to "token-1", consume(host, connect(host), "token-1"))
        host.stop()
    }
}
