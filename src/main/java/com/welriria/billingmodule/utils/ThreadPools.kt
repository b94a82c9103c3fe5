/*
 * Holds executors created once; getFixedThreadPool exposes a three-thread pool, so at most three
 * tasks submitted to it run at once.
 */
package com.welriria.billingmodule.utils

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ThreadPools {
    private var singleThreadExecutor: Executor = Executors.newSingleThreadExecutor()
    private var fixedThreadPool: Executor = Executors.newFixedThreadPool(3)
    private var mainThreadExecutor: Executor = MainThreadExecutor()

    fun getFixedThreadPool() = fixedThreadPool
}
