/*
 * Maps the activity's active network to a code. A null activity, a missing service or a
 * disconnected network gives -1; mobile gives 0, Wi-Fi gives 1, and any other connected type gives
 * 2.
 */
package com.welriria.billingmodule.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * @return 0 移动网络, 1 wifi, 2 其他, -1 无网络
     */
    fun getNetworkType(activity: Activity?): Int {
        val manager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = manager?.activeNetworkInfo
        if (info == null || !info.isConnected) return -1
        return when (info.type) {
            ConnectivityManager.TYPE_MOBILE -> 0
            ConnectivityManager.TYPE_WIFI -> 1
            else -> 2
        }
    }
}
