/*
 * Stand-in for the publisher's server: device and sync login, receipt verification,
 * the web storefront's order check, the CMS web pay switch and the event feed, on
 * 127.0.0.1 with the JDK's HTTP server. It holds one RSA key pair; its verify and
 * order-check replies and the CMS data are encrypted with the private key, and
 * rsaPublicKey is what a game hands PayManager.init.
 */
package com.welriria.billingmodule.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PublisherServer(private val clientId: String) {
    private val gson = Gson()
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = ConcurrentHashMap<String, String>()
    private val paidOrders = ConcurrentHashMap<String, Pair<String, String>>()

    val rsaPublicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** The CMS switch for web pay (kg). */
    @Volatile var webPayOn = false

    /** Issued uids by login id: the device id, or the game's own id for a sync login. */
    val accounts = ConcurrentHashMap<String, String>()

    /** The events posted to /feed/infoc. */
    val events = CopyOnWriteArrayList<Map<String, String>>()

    init {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The web storefront took the payment for this order. */
    fun markOrderPaid(orderId: String, productId: String, price: String) {
        paidOrders[orderId] = productId to price
    }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "utf-8") to URLDecoder.decode(it.substringAfter("="), "utf-8") }
        val (code, body) = when (exchange.requestURI.path) {
            "/1/Device/login" -> 200 to login(form, form["did"].orEmpty())
            "/1/Sync/login" -> 200 to login(form, form["thrid_id"].orEmpty())
            "/pay/androidverify", "/pay/androidsubverify" -> 200 to encrypt(verify(form))
            "/thirdpay/order_check" -> orderCheck(form["order_code"].orEmpty(), form["access_token"].orEmpty())
            "/conf/conflist" -> 200 to gson.toJson(mapOf("status" to 1,
                "data" to encrypt(gson.toJson(mapOf("extjson" to gson.toJson(mapOf("kg" to if (webPayOn) 1 else 0)))))))
            "/feed/infoc" -> {
                events += form
                200 to """{"status":1}"""
            }
            else -> 404 to "not found"
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun login(form: Map<String, String>, account: String): String {
        val time = form["time"].orEmpty()
        val digest = hex(MessageDigest.getInstance("MD5").digest((form["did"].orEmpty() + "android" + time).toByteArray()))
        val mac = Mac.getInstance("HmacMD5").apply { init(SecretKeySpec((clientId + time).toByteArray(), "HmacMD5")) }
        val sign = hex(mac.doFinal(digest.toByteArray()))
        if (account.isEmpty() || form["client_id"] != clientId || form["dkey"] != clientId + time || form["sign"] != sign) {
            return gson.toJson(mapOf("status" to 0, "msg" to "client_id or sign error"))
        }
        val uid = accounts.computeIfAbsent(account) { (100001 + accounts.size).toString() }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = uid
        return gson.toJson(mapOf("status" to 1, "msg" to "ok", "data" to mapOf("uid" to uid, "client_id" to clientId,
            "access_token" to token, "expires" to "7200", "scope" to "app", "access_lifetime" to "7200")))
    }

    private fun verify(form: Map<String, String>): String {
        val status = when {
            form["client_id"] != clientId -> "40001"
            tokens[form["access_token"]] == null -> "21011"
            else -> {
                val receipt = runCatching { JsonParser.parseString(form["receipt_data"]).asJsonObject }.getOrNull()
                if (receipt?.get("productId")?.asString == form["product_id"] && receipt?.get("orderId")?.asString == form["third_trade_no"]) "1"
                else "30001"
            }
        }
        return gson.toJson(mapOf("status" to status, "msg" to if (status == "1") "ok" else "verify failed",
            "data" to mapOf("order_id" to form["third_trade_no"].orEmpty(), "send_status" to status, "need_send" to "0")))
    }

    private fun orderCheck(orderId: String, token: String): Pair<Int, String> {
        if (orderId.isEmpty()) return 400 to "order_code missing"
        if (tokens[token] == null) return 200 to encrypt("""{"status":0,"msg":"access_token error","data":null}""")
        val paid = paidOrders[orderId]
        return 200 to encrypt(gson.toJson(mapOf("status" to 1, "data" to mapOf("product_id" to paid?.first.orEmpty(),
            "send_status" to if (paid != null) 1 else 0, "price" to paid?.second.orEmpty()))))
    }

    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, keys.private) }
        val plain = text.toByteArray()
        val out = ByteArrayOutputStream()
        for (offset in plain.indices step 245) {
            out.write(cipher.doFinal(plain, offset, minOf(245, plain.size - offset)))
        }
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
