/*
 * On click, reports a cancelled payment to the WebPay singleton as a failed result, then dismisses
 * its dialog.
 */
package com.welriria.billingmodule

import android.app.Dialog
import android.view.View

import com.welriria.billingmodule.utils.PayReport

internal class DismissCancelListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        WebPay.getSingleton().webPayResult(false, PayReport.channelCancelCode, PayReport.channelCancel, "")
        dialog.dismiss()
    }
}
