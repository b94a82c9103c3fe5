/*
 * The Android host's part, under Robolectric: starts the publisher server and Play
 * Store stand-ins, registers the Play Store stand-in for the billing bind intent, gives
 * the device an ANDROID_ID and points the module's URL settings at the publisher server.
 */
package com.welriria.billingmodule.stubs

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.welriria.billingmodule.utils.cmsURL
import com.welriria.billingmodule.utils.loginUrl
import com.welriria.billingmodule.utils.payDebugEnv
import com.welriria.billingmodule.utils.payLink
import com.welriria.billingmodule.utils.verifyUrl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Host(clientId: String, catalogue: List<PlayStoreStandIn.Item>,
           val playStore: PlayStoreStandIn = PlayStoreStandIn(RuntimeEnvironment.getApplication().packageName, catalogue)) {
    val server = PublisherServer(clientId).start()

    init {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), playStore)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        payDebugEnv = false
        loginUrl = server.url
        verifyUrl = server.url
        cmsURL = server.url
        payLink = server.url + "/webpay/dist/uspay.html"
    }

    /** Runs the main looper until the condition holds, while replies arrive on other threads. */
    fun idleUntil(timeoutMillis: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    fun stop() = server.stop()
}
