/*
 * Writes debug messages to android.util.Log, either under the fixed tag from log() or under a
 * caller's tag through the wrapper tag() returns.
 */
package com.welriria.billingmodule.logger

import android.util.Log

/**
 * 日志输出，写入 android.util.Log
 */
object Logger {
    private const val TAG = "welriRia"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun tag(tag: String) = Tagged(tag)

    class Tagged(private val tag: String) {
        fun d(message: String) {
            Log.d(tag, message)
        }
    }
}
