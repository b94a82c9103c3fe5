/*
 * Wraps a BillingToto client for the Google Play purchase flow and passes each outcome to one
 * BillingUpdatesListener. The connection is started in the constructor, and its result arrives as
 * either onBillingClientSetupFinished or googleError. Purchase lists reach the listener from two
 * paths: the purchase-flow callback and queryPurchases. Both paths first pass through
 * validPurchases, which drops any purchase whose signature does not verify against
 * BASE_64_ENCODED_PUBLIC_KEY, so that key must be set before any list arrives. Consumption is
 * tracked by token in a shared set, so one token is never sent twice while a consume is pending or
 * after one has succeeded.
 */
package com.welriria.billingmodule.billing

import android.app.Activity
import android.util.Base64

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingToto
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsResponseListener
import com.welriria.billingmodule.utils.PayReport

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Google Play 结算：连接、查询已购商品、查询商品信息、发起购买与消耗，结果交给 [BillingUpdatesListener]
 */
class BillingManager(activity: Activity, private val listener: BillingUpdatesListener) : PurchasesUpdatedListener {

    /**
     * Receives every result this class produces: filtered purchase lists, non-OK codes from setup
     * and queries, non-OK purchase-flow codes, and consume outcomes.
     */
    interface BillingUpdatesListener {
        fun onPurchasesUpdated(purchases: List<Purchase>?)
        fun googleError(errorCode: Int)
        fun onPurchasesCode(code: Int?)
        fun onConsumeFinished(token: String?, result: Int)
        fun onBillingClientSetupFinished()
    }

    //应用在 Google Play 的许可密钥 (base64 RSA 公钥)，用于校验购买签名
    var BASE_64_ENCODED_PUBLIC_KEY = ""

    /**
     * This object is passed in as the PurchasesUpdatedListener, so purchase-flow results come back
     * through onPurchasesUpdated below.
     */
    private val billingClient = BillingToto(activity, this)
    /**
     * Holds tokens whose consume is pending or has succeeded; a token is removed only when its
     * consume fails, which lets a later call try it again.
     */
    private val tokensToBeConsumed = HashSet<String>()

    init {
        billingClient.startConnection { code ->
            if (code == BillingClient.BillingResponse.OK) {
                listener.onBillingClientSetupFinished()
            } else {
                listener.googleError(code)
            }
        }
    }

    //购买流程的结果
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // On OK, the list is signature-filtered before it is handed on, and a null list becomes an
        // empty one. Any other code, such as a user cancel, goes to onPurchasesCode with no list.
        if (responseCode == BillingClient.BillingResponse.OK) {
            listener.onPurchasesUpdated(validPurchases(purchases))
        } else {
            listener.onPurchasesCode(responseCode)
        }
    }

    //已持有的 inapp 与 subs 商品
    fun queryPurchases() {
        // The in-app query runs first. If it fails, the call ends with googleError and no list is
        // reported at all.
        val inapp = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (inapp.responseCode != BillingClient.BillingResponse.OK) {
            listener.googleError(inapp.responseCode)
            return
        }
        val subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        // The in-app and subscription purchases are merged into one list, with orEmpty turning a
        // null list into nothing. The listener gets a single call for the whole merged list.
        listener.onPurchasesUpdated(validPurchases(inapp.purchasesList.orEmpty() + subs.purchasesList.orEmpty()))
    }

    fun querySkuDetailsAsync(itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener) {
        billingClient.querySkuDetailsAsync(itemType, skuList, listener)
    }

    fun initiatePurchaseFlow(skuId: String, oldSkus: ArrayList<String>?, billingType: String) {
        billingClient.launchBillingFlow(skuId, billingType)
    }

    fun consumeAsync(purchaseToken: String) {
        // add returns false when the token is already in the set. The call then returns without
        // calling consumeAsync or the listener.
        if (!tokensToBeConsumed.add(purchaseToken)) {
            return
        }
        billingClient.consumeAsync(purchaseToken) { code, token ->
            //失败的 token 可以再次消耗
            if (code != BillingClient.BillingResponse.OK) tokensToBeConsumed.remove(purchaseToken)
            // The listener hears both outcomes, with the token echoed back by the client.
            listener.onConsumeFinished(token, code)
        }
    }

    /**
     * Keeps only purchases whose originalJson verifies against the signature. Each rejected
     * purchase is logged with its order id and does not reach the listener.
     */
    private fun validPurchases(purchases: List<Purchase>?): List<Purchase> =
        purchases.orEmpty().filter {
            val valid = verifyValidSignature(it.originalJson, it.signature)
            if (!valid) PayReport.log("purchase signature invalid", it.orderId)
            valid
        }

    /**
     * Decodes the base64 X.509 key, then checks a SHA1withRSA signature over the bytes of the
     * signed JSON. Any exception, such as a malformed key or malformed base64, counts as a failed
     * check rather than propagating.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean = try {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA1withRSA")
        verifier.initVerify(key)
        verifier.update(signedData.toByteArray())
        verifier.verify(Base64.decode(signature, Base64.DEFAULT))
    } catch (e: Exception) {
        false
    }
}
