package com.android.billingclient.api

/**
 * Queries sku details and posts the result to the listener on the UI thread.
 */
internal class BillingTotoQuerySkuDetailsAsyncClosure(
    private val billingToto: BillingToto,
    val skuType: String,
    val skusList: List<String>,
    val listener: SkuDetailsResponseListener
) : Runnable {

    override fun run() {
        // Querying happens on the executing thread; only the finished result is delivered to the
        // listener on the UI thread.
        val result = billingToto.querySkuDetailsInternal(skuType, skusList)
        billingToto.postToUiThread(Runnable {
            listener.onSkuDetailsResponse(result.responseCode, result.skuDetailsList)
        })
    }
}
