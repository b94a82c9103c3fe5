/*
 * Executor that posts each command to a Handler on the main looper, so it runs on the UI thread.
 */
package com.welriria.billingmodule.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

internal class MainThreadExecutor : Executor {
    private val mainHandler = Handler(Looper.getMainLooper())
    override fun execute(command: Runnable) {
        mainHandler.post(command)
    }
}
