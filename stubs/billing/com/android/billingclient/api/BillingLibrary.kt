/*
 * Stand-in for the part of Google's Play Billing library that this module uses
 * (the library is not served by any registry): response codes, sku types,
 * Purchase, SkuDetails and the listener interfaces.
 */
package com.android.billingclient.api

import org.json.JSONObject

object BillingClient {
    object BillingResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }
}

/** A purchase as the Play Store hands it out: its JSON and the signature over it. */
class Purchase(val originalJson: String, val signature: String) {
    val sku: String
    val orderId: String
    val purchaseToken: String

    init {
        val json = JSONObject(originalJson)
        sku = json.optString("productId")
        orderId = json.optString("orderId")
        purchaseToken = json.optString("purchaseToken")
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}

class SkuDetails(originalJson: String) {
    val sku: String
    val type: String
    val price: String
    val priceAmountMicros: Long
    val priceCurrencyCode: String

    init {
        val json = JSONObject(originalJson)
        sku = json.optString("productId")
        type = json.optString("type")
        price = json.optString("price")
        priceAmountMicros = json.optLong("price_amount_micros")
        priceCurrencyCode = json.optString("price_currency_code")
    }

    class SkuDetailsResult(val responseCode: Int, val skuDetailsList: List<SkuDetails>?)
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(responseCode: Int, purchasesList: List<Purchase>?)
}
