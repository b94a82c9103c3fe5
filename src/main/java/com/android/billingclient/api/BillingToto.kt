package com.android.billingclient.api

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException

import com.android.billingclient.util.BillingHelper
import com.android.vending.billing.IInAppBillingService

import java.util.concurrent.Executors

/**
 * The module's own billing client: binds the Play Store's in-app billing service and
 * answers on the UI thread through the listeners.
 */
class BillingToto(context: Context, private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    /**
     * The application context is held so the long-lived service binding does not keep an Activity
     * alive. The given context is the fallback when it has none.
     */
    private val context = context.applicationContext ?: context
    /**
     * Async queries, purchase flows and consumes run on at most two worker threads, never on the
     * caller's thread.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Results of async calls are posted here, so listeners always run on the main thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private var service: IInAppBillingService? = null

    // null once the service has disconnected: calls then fail as a RemoteException does
    private val connectedService: IInAppBillingService
        get() = service ?: throw RemoteException("billing service disconnected")

    /**
     * The listener gets the support-check code once bound. If the bind is refused outright, it
     * gets BILLING_UNAVAILABLE at once.
     */
    fun startConnection(listener: BillingClientStateListener) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // asInterface gives null for a null binder. That case reports BILLING_UNAVAILABLE
                // below.
                val connected = IInAppBillingService.Stub.asInterface(binder)
                // The service is stored before the support check, so calls made from the setup
                // listener find it.
                service = connected
                val code = try {
                    connected?.isBillingSupported(context.packageName, BillingClient.SkuType.INAPP)
                        ?: BillingClient.BillingResponse.BILLING_UNAVAILABLE
                } catch (e: RemoteException) {
                    // The service stays set here. Only onServiceDisconnected clears it.
                    BillingClient.BillingResponse.SERVICE_DISCONNECTED
                }
                listener.onBillingSetupFinished(code)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Later calls then throw through connectedService and report SERVICE_DISCONNECTED.
                service = null
            }
        }
        // setPackage makes the intent explicit, so only the Play Store package can take the bind.
        val intent = Intent(BIND_ACTION).setPackage(VENDING_PACKAGE)
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onBillingSetupFinished(BillingClient.BillingResponse.BILLING_UNAVAILABLE)
        }
    }

    /**
     * This is synchronous: the binder call runs on the calling thread.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult = queryPurchasesInternal(skuType, false)

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        executor.execute(BillingTotoQueryPurchaseHistoryAsyncClosure(this, skuType, listener))
    }

    fun querySkuDetailsAsync(skuType: String, skusList: List<String>, listener: SkuDetailsResponseListener) {
        executor.execute(BillingTotoQuerySkuDetailsAsyncClosure(this, skuType, skusList, listener))
    }

    fun launchBillingFlow(skuId: String, skuType: String) {
        executor.execute {
            // It stays null unless the store answers OK with purchase data. A missing signature
            // becomes an empty string.
            var purchases: List<Purchase>? = null
            val code = try {
                val bundle = connectedService.buy(context.packageName, skuId, skuType)
                val data = bundle.getString(BillingHelper.INAPP_PURCHASE_DATA)
                bundle.getInt(BillingHelper.RESPONSE_CODE).also {
                    if (it == BillingClient.BillingResponse.OK && data != null) {
                        purchases = listOf(Purchase(data, bundle.getString(BillingHelper.INAPP_DATA_SIGNATURE) ?: ""))
                    }
                }
            } catch (e: RemoteException) {
                BillingHelper.logWarn(TAG, "Error launching the purchase flow; ex: $e")
                BillingClient.BillingResponse.SERVICE_DISCONNECTED
            }
            // Every outcome, the disconnected one included, reaches the purchases listener on the
            // UI thread.
            postToUiThread(Runnable { purchasesUpdatedListener.onPurchasesUpdated(code, purchases) })
        }
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        executor.execute {
            // Three outcomes, each posted to the UI thread: OK, another store code, or
            // SERVICE_DISCONNECTED on a RemoteException.
            try {
                val code = connectedService.consumePurchase(context.packageName, purchaseToken)
                if (code == BillingClient.BillingResponse.OK) {
                    postToUiThread(BillingTotoConsumeInternalClosure(listener, code, purchaseToken))
                } else {
                    postToUiThread(BillingTotoConsumeFailedClosure(listener, code, purchaseToken))
                }
            } catch (e: RemoteException) {
                postToUiThread(BillingTotoConsumeRemoteExceptionClosure(e, listener, purchaseToken))
            }
        }
    }

    /**
     * queryHistory picks getPurchaseHistory over getPurchases. A RemoteException, a disconnected
     * service included, gives SERVICE_DISCONNECTED with a null list.
     */
    internal fun queryPurchasesInternal(skuType: String, queryHistory: Boolean): Purchase.PurchasesResult {
        val bundle = try {
            if (queryHistory) connectedService.getPurchaseHistory(context.packageName, skuType)
            else connectedService.getPurchases(context.packageName, skuType)
        } catch (e: RemoteException) {
            BillingHelper.logWarn(TAG, "Error querying purchases; ex: $e")
            return Purchase.PurchasesResult(BillingClient.BillingResponse.SERVICE_DISCONNECTED, null)
        }
        val code = bundle.getInt(BillingHelper.RESPONSE_CODE)
        if (code != BillingClient.BillingResponse.OK) {
            // Non-OK codes carry a null list, not an empty one.
            return Purchase.PurchasesResult(code, null)
        }
        val data = bundle.getStringArrayList(BillingHelper.INAPP_PURCHASE_DATA_LIST) ?: arrayListOf()
        val signatures = bundle.getStringArrayList(BillingHelper.INAPP_DATA_SIGNATURE_LIST) ?: arrayListOf()
        // Data and signatures pair by index, and missing lists count as empty. For example, 2 data
        // entries with 1 signature give 2 purchases, the second signed "".
        return Purchase.PurchasesResult(code, data.indices.map { Purchase(data[it], signatures.getOrElse(it) { "" }) })
    }

    internal fun querySkuDetailsInternal(skuType: String, skus: List<String>): SkuDetails.SkuDetailsResult {
        val query = Bundle()
        // The list is copied because the Bundle takes only an ArrayList.
        query.putStringArrayList(BillingHelper.ITEM_ID_LIST, ArrayList(skus))
        val bundle = try {
            connectedService.getSkuDetails(context.packageName, skuType, query)
        } catch (e: RemoteException) {
            BillingHelper.logWarn(TAG, "Error querying sku details; ex: $e")
            return SkuDetails.SkuDetailsResult(BillingClient.BillingResponse.SERVICE_DISCONNECTED, null)
        }
        val code = bundle.getInt(BillingHelper.RESPONSE_CODE)
        val details = bundle.getStringArrayList(BillingHelper.DETAILS_LIST)
        // details is null when the store leaves out DETAILS_LIST, even with OK.
        return SkuDetails.SkuDetailsResult(code, details?.map { SkuDetails(it) })
    }

    internal fun postToUiThread(runnable: Runnable) {
        uiHandler.post(runnable)
    }

    companion object {
        const val TAG = "BillingToto"
        private const val BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND"
        private const val VENDING_PACKAGE = "com.android.vending"
    }
}
