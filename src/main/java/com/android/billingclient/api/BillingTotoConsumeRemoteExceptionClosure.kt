/*
 * Reports a consume call that failed with a RemoteException: run logs a warning that includes the
 * exception, then notifies the listener for the same purchase token.
 */
package com.android.billingclient.api

import android.os.RemoteException

import com.android.billingclient.util.BillingHelper

/**
 * Callback that notifies when a [RemoteException] occurred while consuming a purchase.
 */
internal class BillingTotoConsumeRemoteExceptionClosure(
    val exception: RemoteException,
    val listener: ConsumeResponseListener,
    val purchaseToken: String
) : Runnable {
    override fun run() {
        BillingHelper.logWarn(BillingToto.TAG, "Error consuming purchase; ex: $exception")
        // Every remote failure is reported as SERVICE_DISCONNECTED.
        listener.onConsumeResponse(BillingClient.BillingResponse.SERVICE_DISCONNECTED, purchaseToken)
    }
}
