package com.welriria.billingmodule.example

import android.content.Intent
import com.welriria.billingmodule.stubs.Host
import com.welriria.billingmodule.stubs.PlayStoreStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs the example game under Robolectric against the stand-ins:
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // Prices are in micros, so 990000 is 0.99 USD. The game's third sku, not_for_sale, has no
        // catalogue entry.
        val host = Host("example-client", listOf(
            PlayStoreStandIn.Item("gem_pack_small", "inapp", 990000, "USD", "$0.99"),
            PlayStoreStandIn.Item("gem_pack_large", "inapp", 4990000, "USD", "$4.99")))
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity::class.java)
            .putExtra("apiKey", host.playStore.publicKey)
            .putExtra("rsaPublicKey", host.server.rsaPublicKey)
            .putExtra("clientId", "example-client")
        // setup() drives the activity through onCreate, which starts the module.
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup().get()
        assertTrue(host.idleUntil { game.finished })
        host.stop()
    }
}
