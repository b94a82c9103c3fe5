package com.android.billingclient.api

/**
 * Queries purchase history for [BillingToto.queryPurchaseHistoryAsync] and posts the
 * result to the listener on the UI thread.
 */
internal class BillingTotoQueryPurchaseHistoryAsyncClosure(
    private val billingToto: BillingToto,
    val skuType: String,
    val listener: PurchaseHistoryResponseListener
) : Runnable {

    override fun run() {
        // The query runs on the thread executing this Runnable; only the listener call below moves
        // to the UI thread.
        val result = billingToto.queryPurchasesInternal(skuType, true)
        billingToto.postToUiThread(Runnable {
            listener.onPurchaseHistoryResponse(result.responseCode, result.purchasesList)
        })
    }
}
