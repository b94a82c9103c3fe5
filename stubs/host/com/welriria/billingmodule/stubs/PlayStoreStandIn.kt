/*
 * Stand-in for the Play Store's in-app billing service, bound by BillingToto. It sells
 * the catalogue handed to it and answers unpaid: a purchase flow ends with
 * USER_CANCELED unless a test's own call grants the next purchase or an owned one.
 * Purchases are signed (SHA1withRSA) with its own key pair; publicKey is the apiKey a
 * game hands PayManager.
 */
package com.welriria.billingmodule.stubs

import android.os.Bundle
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.util.BillingHelper
import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

open class PlayStoreStandIn(private val packageName: String, private val catalogue: List<Item>) : IInAppBillingService.Stub() {

    class Item(val id: String, val type: String, val priceMicros: Long, val currency: String, val price: String)

    private class Record(val sku: String, val type: String, val token: String, val json: String, val signature: String)

    /**
     * A fresh key pair is made for each instance, so publicKey changes every run, whereas the Play
     * Store signs with one fixed key per app.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val owned = mutableListOf<Record>()
    private val history = mutableListOf<Record>()
    private var grantNext = false

    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    /** The next purchase flow is paid. */
    @Synchronized fun grantNextPurchase() {
        grantNext = true
    }

    /** The user already owns this item, bought earlier. */
    @Synchronized fun grantOwned(sku: String) {
        record(catalogue.first { it.id == sku })
    }

    override fun isBillingSupported(packageName: String, type: String) =
        if (type == SkuType.INAPP || type == SkuType.SUBS) BillingResponse.OK else BillingResponse.BILLING_UNAVAILABLE

    override fun getSkuDetails(packageName: String, type: String, skusBundle: Bundle): Bundle {
        val ids = skusBundle.getStringArrayList(BillingHelper.ITEM_ID_LIST).orEmpty()
        val details = catalogue.filter { it.type == type && it.id in ids }.map {
            Gson().toJson(mapOf("productId" to it.id, "type" to it.type, "price" to it.price,
                "price_amount_micros" to it.priceMicros, "price_currency_code" to it.currency))
        }
        return answer(BillingResponse.OK).apply { putStringArrayList(BillingHelper.DETAILS_LIST, ArrayList(details)) }
    }

    @Synchronized override fun buy(packageName: String, sku: String, type: String): Bundle {
        val item = catalogue.find { it.id == sku && it.type == type } ?: return answer(BillingResponse.ITEM_UNAVAILABLE)
        if (owned.any { it.sku == sku }) return answer(BillingResponse.ITEM_ALREADY_OWNED)
        if (!grantNext) return answer(BillingResponse.USER_CANCELED)
        grantNext = false
        val record = record(item)
        return answer(BillingResponse.OK).apply {
            putString(BillingHelper.INAPP_PURCHASE_DATA, record.json)
            putString(BillingHelper.INAPP_DATA_SIGNATURE, record.signature)
        }
    }

    @Synchronized override fun getPurchases(packageName: String, type: String) = list(owned.filter { it.type == type })

    /**
     * Returns every recorded purchase, repeated buys of a sku included, whereas the Play Store's
     * purchase history gives only the most recent purchase per sku.
     */
    @Synchronized override fun getPurchaseHistory(packageName: String, type: String) = list(history.filter { it.type == type })

    @Synchronized override fun consumePurchase(packageName: String, purchaseToken: String) =
        if (owned.removeIf { it.token == purchaseToken }) BillingResponse.OK else BillingResponse.ITEM_NOT_OWNED

    private fun record(item: Item): Record {
        val number = history.size + 1
        val fields = mutableMapOf<String, Any>("productId" to item.id, "orderId" to "GPA.0000-0000-0000-%05d".format(number),
            "purchaseToken" to "token-$number-${System.nanoTime()}", "packageName" to packageName,
            "purchaseTime" to System.currentTimeMillis(), "purchaseState" to 0)
        if (item.type == SkuType.SUBS) fields["autoRenewing"] = true
        val json = Gson().toJson(fields)
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }
        val record = Record(item.id, item.type, fields["purchaseToken"] as String, json,
            Base64.getEncoder().encodeToString(signer.sign()))
        owned += record
        history += record
        return record
    }

    private fun answer(code: Int) = Bundle().apply { putInt(BillingHelper.RESPONSE_CODE, code) }

    private fun list(records: List<Record>) = answer(BillingResponse.OK).apply {
        putStringArrayList(BillingHelper.INAPP_PURCHASE_DATA_LIST, ArrayList(records.map { it.json }))
        putStringArrayList(BillingHelper.INAPP_DATA_SIGNATURE_LIST, ArrayList(records.map { it.signature }))
    }
}
