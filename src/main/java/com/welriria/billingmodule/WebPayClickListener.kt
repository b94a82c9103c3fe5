/*
 * On click, closes its dialog, opens the web payment for the stored state and product, then
 * reports the web channel.
 */
package com.welriria.billingmodule

import android.app.Dialog
import android.view.View

import com.welriria.billingmodule.utils.PayReport

internal class WebPayClickListener(private val dialog: Dialog, private val state: String, private val productId: String) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
        WebPay.showWebPay(state, productId)
        PayReport.reportWebPay(PayReport.channelWeb)
    }
}
