/*
 * Stand-in for the Play Store's in-app billing service interface, the one an app
 * reaches by binding com.android.vending.billing.InAppBillingService.BIND, reduced
 * to the calls BillingToto makes. The Play Store's purchase screen is folded into
 * buy(), which answers with the purchase itself. The binder is used in-process only.
 */
package com.android.vending.billing

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException

interface IInAppBillingService : IInterface {
    @Throws(RemoteException::class)
    fun isBillingSupported(packageName: String, type: String): Int

    /** skusBundle carries ITEM_ID_LIST; the answer RESPONSE_CODE and DETAILS_LIST (JSON strings). */
    @Throws(RemoteException::class)
    fun getSkuDetails(packageName: String, type: String, skusBundle: Bundle): Bundle

    /** Answers RESPONSE_CODE and, when paid, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. */
    @Throws(RemoteException::class)
    fun buy(packageName: String, sku: String, type: String): Bundle

    /** Owned purchases: RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    @Throws(RemoteException::class)
    fun getPurchases(packageName: String, type: String): Bundle

    /** Every purchase made, consumed ones too, in the same form as getPurchases. */
    @Throws(RemoteException::class)
    fun getPurchaseHistory(packageName: String, type: String): Bundle

    @Throws(RemoteException::class)
    fun consumePurchase(packageName: String, purchaseToken: String): Int

    abstract class Stub : Binder(), IInAppBillingService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"

            fun asInterface(binder: IBinder?): IInAppBillingService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IInAppBillingService
        }
    }
}
