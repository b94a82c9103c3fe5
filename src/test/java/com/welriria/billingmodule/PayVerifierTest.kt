/*
 * Tests PayVerifier against the publisher server: how each refusal maps to status, code and
 * errorcode, and that signed replies can be read only with the right server key. The verify helper
 * returns an empty list on success and the three failure fields otherwise.
 */
package com.welriria.billingmodule

import com.welriria.billingmodule.stubs.PublisherServer
import com.welriria.billingmodule.utils.ResponseParser
import com.welriria.billingmodule.utils.verifyUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PayVerifierTest {
    private val game = Fixture()

    @After
    fun stop() = game.host.stop()

    private fun verify(clientId: String, productId: String): List<String> {
        var failure: List<String>? = null
        val verifier = PayVerifier(clientId, object : PayVerifier.VerifyCallback {
            override fun onPurchaseSuccess(productId: String, orderId: String) { failure = listOf() }
            override fun onSubscriptionSuccess(productId: String) { failure = listOf() }
            override fun onVerifyFail(status: String, code: String, errorcode: String, errormessage: String, sdkcode: String) {
                failure = listOf(status, code, errorcode)
            }
        })
        // The JSON always names SMALL and order GPA.1, so a different productId argument or client
        // id is what the server refuses.
        verifier.verifyInApp(productId, "GPA.1", """{"productId":"$SMALL","orderId":"GPA.1"}""", "")
        assertTrue(game.host.idleUntil { failure != null })
        return failure!!
    }

    @Test
    fun serverStatusesMapToTheModulesErrorCodes() {
        game.loggedIn()
        assertEquals(listOf<String>(), verify(CLIENT, SMALL))
        // A product mismatch gives 30001/1009, a foreign client gives 40001/1007, and an expired
        // token gives 21011/1010.
        assertEquals(listOf("30001", "1009", "PaySuccessVerifyFail"), verify(CLIENT, LARGE))
        assertEquals(listOf("40001", "1007", "Verifyerror"), verify("another-client", SMALL))
        LoginManager.login!!.data.access_token = "expired"
        assertEquals(listOf("21011", "1010", "AccesstokenExtire"), verify(CLIENT, SMALL))
        // verifyUrl is module-wide; the next test's Host sets it back to the server root.
        verifyUrl = game.host.server.url + "/gone"
        assertEquals(listOf("not found", "1008"), verify(CLIENT, SMALL).take(2))
    }

    @Test
    fun repliesAreReadOnlyWithTheServersPublicKey() {
        // A raw order check sent without a token. Its reply parses to the access_token error with
        // the server's key, and to null with another server's key.
        val connection = URL(game.host.server.url + "/thirdpay/order_check").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("order_code=web-1".toByteArray()) }
        val reply = connection.inputStream.use { it.readBytes().decodeToString() }
        ResponseParser.instance.setPublicKey(game.host.server.rsaPublicKey)
        assertTrue(ResponseParser.instance.parse(reply)!!.contains("access_token error"))
        val other = PublisherServer(CLIENT)
        ResponseParser.instance.setPublicKey(other.rsaPublicKey)
        assertNull(ResponseParser.instance.parse(reply))
    }
}
