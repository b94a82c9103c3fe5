/*
 * Collects device and app details in one shared instance. init stores the application context and
 * fills the companion's mcc, mnc, cl and ver from the network operator, default locale and package
 * info. The instance getters read the stored context on each call and return "" before init.
 */
package com.welriria.billingmodule.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * 设备与应用信息，由 PayManager 初始化
 */
class DeviceInfo private constructor() {
    private var context: Context? = null

    fun init(context: Context) {
        val app = context.applicationContext ?: context
        this.context = app
        val operator = (app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator ?: ""
        // networkOperator is MCC then MNC, so "310260" gives mcc "310" and mnc "260"; an absent
        // operator leaves both empty.
        mcc = operator.take(3)
        mnc = operator.drop(3)
        cl = Locale.getDefault().toString()
        // Must follow the assignment of context above, or getAppVersion returns "".
        ver = getAppVersion()
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String =
        context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""

    fun getDid(): String = getDeviceId()

    fun getMcc(): String = mcc

    fun getAppId(): String = context?.packageName ?: ""

    /**
     * Gives "" when the package lookup throws or versionName is null.
     */
    fun getAppVersion(): String = try {
        context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } ?: ""
    } catch (e: Exception) {
        ""
    }

    companion object {
        val instance = DeviceInfo()
        var mcc = ""
        var mnc = ""
        var cl = ""
        var ver = ""
        var sdkver = "1.0.0"

        fun getDeviceId(): String = instance.getDeviceId()

        fun getVersion(): String = ver

        /**
         * Read live from the locale on each call, unlike cl, which is captured at init.
         */
        fun getCountry(): String = Locale.getDefault().country
    }
}
