/*
 * Stand-in for the Play Billing library's BillingHelper: logging and the bundle
 * keys of the Play Store's billing service.
 */
package com.android.billingclient.util

import android.util.Log

object BillingHelper {
    const val RESPONSE_CODE = "RESPONSE_CODE"
    const val ITEM_ID_LIST = "ITEM_ID_LIST"
    const val DETAILS_LIST = "DETAILS_LIST"
    const val INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
    const val INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE"
    const val INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
    const val INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"

    fun logWarn(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}
