/*
 * Computes HMAC-MD5 of data under key, both as UTF-8 bytes, and returns the 16-byte tag as 32
 * lowercase hex characters.
 */
package com.welriria.billingmodule.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacMd5Utils {
    fun hmacMd5(data: String, key: String): String {
        val mac = Mac.getInstance("HmacMD5")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacMD5"))
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
