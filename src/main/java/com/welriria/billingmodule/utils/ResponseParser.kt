/*
 * Decrypts server replies with an RSA public key. setPublicKey stores the Base64 key on an
 * instance. decrypt always reads it from the shared instance, so the key must be set there first.
 * parse wraps decrypt, reports any exception and returns null instead.
 */
package com.welriria.billingmodule.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * 服务器用私钥加密返回数据，这里用 init 传入的 RSA 公钥解密
 */
class ResponseParser private constructor() {
    private var publicKey = ""

    fun setPublicKey(key: String) {
        publicKey = key
    }

    /**
     * @return 解密后的 json，解密失败返回 null
     */
    fun parse(result: String): String? = try {
        decrypt(result)
    } catch (e: Exception) {
        // Any failure, such as a bad key, bad Base64 or a padding error, is reported with its
        // exception text here.
        PayReport.log("parse error", e.toString())
        null
    }

    companion object {
        val instance = ResponseParser()

        fun decrypt(data: String): String {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(instance.publicKey, Base64.DEFAULT))) as RSAPublicKey
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, key)
            // trim drops surrounding whitespace and newlines before Base64 decoding.
            val encrypted = Base64.decode(data.trim(), Base64.DEFAULT)
            // One RSA block is the modulus length in bytes; a 2048-bit key gives 256, so 512 bytes
            // of ciphertext decrypt as two blocks joined in order.
            val block = (key.modulus.bitLength() + 7) / 8
            val out = ByteArrayOutputStream()
            for (offset in encrypted.indices step block) {
                // minOf lets a shorter final block through rather than reading past the array.
                out.write(cipher.doFinal(encrypted, offset, minOf(block, encrypted.size - offset)))
            }
            // The plaintext bytes are read as UTF-8, Kotlin's default for String(ByteArray).
            return String(out.toByteArray())
        }
    }
}
