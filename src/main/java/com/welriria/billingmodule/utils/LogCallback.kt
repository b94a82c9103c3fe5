/*
 * Callback that passes a successful response to Logger.log and prints a failed one with println.
 */
package com.welriria.billingmodule.utils

import com.welriria.billingmodule.logger.Logger

internal class LogCallback : HttpRequest.ResponseCallback {

  override fun onSuccess(result: String) {
    Logger.log(result)
  }

  override fun onFailure(result: String) {
    println(result)
  }
}
