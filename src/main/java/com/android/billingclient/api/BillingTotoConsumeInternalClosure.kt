package com.android.billingclient.api

/**
 * Callback that notifies when a consumption operation related to a purchase has completed.
 */
internal class BillingTotoConsumeInternalClosure(
    val listener: ConsumeResponseListener,
    val responseCode: Int,
    val purchaseToken: String
) : Runnable {
    /**
     * Calls the listener on whatever thread runs this; nothing is posted.
     */
    override fun run() = listener.onConsumeResponse(responseCode, purchaseToken)
}
