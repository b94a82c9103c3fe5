/*
 * A single shared cancel listener: when a dialog is cancelled, it logs and reports a failed,
 * cancelled result to the WebPay singleton.
 */
package com.welriria.billingmodule

import android.content.DialogInterface
import android.util.Log

import com.welriria.billingmodule.utils.PayReport

internal object WebPayCancelListener : DialogInterface.OnCancelListener {

    override fun onCancel(di: DialogInterface?) {
        Log.d("[WebBuy]", "Dialog dismiss")
        WebPay.getSingleton().webPayResult(false, PayReport.channelCancelCode, PayReport.channelCancel, "")
    }
}
