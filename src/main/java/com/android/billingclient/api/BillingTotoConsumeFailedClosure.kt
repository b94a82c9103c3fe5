package com.android.billingclient.api

import com.android.billingclient.util.BillingHelper

/**
 * Callback that notifies when a consumption operation related to a purchase has failed.
 */
internal class BillingTotoConsumeFailedClosure(
    val listener: ConsumeResponseListener,
    val responseCode: Int,
    val purchaseToken: String
) : Runnable {
    /**
     * Runs on the UI thread and passes the store's own failure code through with the token.
     */
    override fun run() {
        BillingHelper.logWarn(BillingToto.TAG, "Error consuming purchase.")
        listener.onConsumeResponse(responseCode, purchaseToken)
    }
}
