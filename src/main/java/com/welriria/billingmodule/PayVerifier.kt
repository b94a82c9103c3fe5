/*
 * Posts a purchase receipt, the stored login and the device id to the verify server, then turns
 * the reply into calls on a VerifyCallback. verifyInApp and verifySubscription send the same form
 * to different paths and share one status mapping. "1" means success, 30001 and 21011 each get
 * their own error code, and any other status gets the generic verify error. Transport failures map
 * to the verify-service error, with "-1" as the last argument.
 */
package com.welriria.billingmodule

import com.google.gson.Gson
import com.welriria.billingmodule.bean.VerifyBean
import com.welriria.billingmodule.utils.DeviceInfo
import com.welriria.billingmodule.utils.HttpRequest
import com.welriria.billingmodule.utils.LogSeparator
import com.welriria.billingmodule.utils.PayReport
import com.welriria.billingmodule.utils.ResponseParser
import com.welriria.billingmodule.utils.mVerifyServer

/**
 * Verifies purchases with the verify server and forwards the outcome to a
 * [VerifyCallback].
 */
class PayVerifier(private val clientId:String, val callback: VerifyCallback){
    /**
     * onVerifyFail receives, in order: the server status, a mapped error code, a short reason
     * text, error detail, and the raw status or "-1".
     */
    interface VerifyCallback {
        fun onPurchaseSuccess(productId: String,orderId: String)
        fun onSubscriptionSuccess(productId: String)
        fun onVerifyFail(status: String, code: String, errorcode: String, errormessage: String, sdkcode: String)
    }

    /**
     * originjson is sent as receipt_data and orderId as third_trade_no; state is passed through
     * unchanged.
     */
    fun verifyInApp(productId: String,orderId:String,originjson:String,state: String){
        PayReport.log(LogSeparator.instance.getSeparator())
        PayReport.report(PayReport.ANDROID_INAPP_VERIFY)
        val accessParam = HashMap<String, String>()
        // With no stored login, uid and access_token are sent as empty strings rather than left
        // out of the form.
        accessParam["uid"] = LoginManager.login?.data?.uid ?: ""
        accessParam["access_token"] = LoginManager.login?.data?.access_token ?: ""
        accessParam["did"] = DeviceInfo.instance.getDeviceId()
        accessParam["client_id"] =clientId
        accessParam["product_id"] = productId
        accessParam["third_trade_no"] = orderId
        accessParam["receipt_data"] = originjson
        accessParam["pay_type"] = "2"
        accessParam["state"] = state
        HttpRequest().setUrl(mVerifyServer + "/pay/androidverify")
            .postForm(accessParam, object : HttpRequest.ResponseCallback{
                override fun onSuccess(result: String) {
                    // The body goes through ResponseParser before Gson, so the status checked
                    // below comes from the parsed text.
                    val json = ResponseParser.instance.parse(result)
                    val verifyBean = Gson().fromJson(json,VerifyBean::class.java)
                    if(verifyBean.status=="1"){
                        callback.onPurchaseSuccess(productId,orderId)
                    }else {
                        // In-app failures pass the parsed JSON as detail, or an empty string when
                        // the parser returned null.
                        var error = json ?: ""
                        var oringinal = verifyBean.status
                        var errorcode: String
                        var errorreason: String
                        // For example, status "21011" yields JTErrorCodeAccesstokenExtire with
                        // reason AccesstokenExtire, while status "500" falls through to
                        // JTErrorCodeVerifyerror with reason Verifyerror.
                        when {
                            verifyBean.status == "30001" -> {
                                errorcode = PayReport.JTErrorCodePaySuccessVerifyFail.toString()
                                errorreason = "PaySuccessVerifyFail"
                            }
                            verifyBean.status == "21011" -> {
                                errorcode = PayReport.JTErrorCodeAccesstokenExtire.toString()
                                errorreason = "AccesstokenExtire"
                            }
                            else -> {
                                errorcode = PayReport.JTErrorCodeVerifyerror.toString()
                                errorreason = "Verifyerror"
                            }
                        }
                        callback.onVerifyFail(verifyBean.status,errorcode,errorreason,error,oringinal)
                    }
                }

                override fun onFailure(result: String) {
                    var errorcode = PayReport.JTErrorCodeVerifyseviceerror.toString()
                    // For example, product "p1" and order "o9" give "Verifyseviceerror
                    // productid=p1orderid=o9".
                    var errorreason = "Verifyseviceerror " + "productid="+productId+"orderid="+orderId
                    // On transport failure the failure text fills both the status and detail
                    // slots, and "-1" stands in the raw-status slot because no server reply was
                    // parsed.
                    callback.onVerifyFail(result,errorcode,errorreason,result,"-1")
                }

            })
    }

    /**
     * Differs from verifyInApp in its path and its report codes, and it passes "-1" instead of the
     * JSON as failure detail. Success reports only the product id.
     */
    fun verifySubscription(productId: String,
                           orderId: String,
                           originjson: String,
                           state: String){
        PayReport.log(LogSeparator.instance.getSeparator())
        PayReport.report(PayReport.ANDROID_ORDER_VERIFY)
        val accessParam = HashMap<String, String>()
        accessParam["uid"] = LoginManager.login?.data?.uid ?: ""
        accessParam["access_token"] = LoginManager.login?.data?.access_token ?: ""
        accessParam["did"] = DeviceInfo.instance.getDeviceId()
        accessParam["client_id"] = clientId
        accessParam["product_id"] = productId
        accessParam["third_trade_no"] = orderId
        accessParam["receipt_data"] = originjson
        accessParam["pay_type"] = "2"
        accessParam["state"] = state

        HttpRequest().setUrl(mVerifyServer + "/pay/androidsubverify")
            .postForm(accessParam, object : HttpRequest.ResponseCallback{
                override fun onSuccess(result: String) {
                    val json = ResponseParser.instance.parse(result)
                    val verifyBean = Gson().fromJson(json,VerifyBean::class.java)
                    if(verifyBean.status=="1"){
                        // Only this subscription path sends ORDER_CALLBACK_SUCCESS or
                        // ORDER_CALLBACK_FAILE; verifyInApp sends no callback report.
                        PayReport.report(PayReport.ORDER_CALLBACK_SUCCESS)
                        callback.onSubscriptionSuccess(productId)
                    }else {
                        var errorcode: String
                        var errorreason: String
                        var oringinal = verifyBean.status
                        when {
                            verifyBean.status == "30001" -> {
                                errorcode = PayReport.JTErrorCodePaySuccessVerifyFail.toString()
                                errorreason = "PaySuccessVerifyFail"
                            }
                            verifyBean.status == "21011" -> {
                                errorcode = PayReport.JTErrorCodeAccesstokenExtire.toString()
                                errorreason = "AccesstokenExtire"
                            }
                            else -> {
                                errorcode = PayReport.JTErrorCodeVerifyerror.toString()
                                errorreason = "Verifyerror"
                            }
                        }
                        callback.onVerifyFail(verifyBean.status,errorcode,errorreason,"-1",oringinal)
                    }
                }

                override fun onFailure(result: String) {
                    PayReport.report(PayReport.ORDER_CALLBACK_FAILE)
                    var errorcode = PayReport.JTErrorCodeVerifyseviceerror.toString()
                    var errorreason = "Verifyseviceerror " + "productid="+productId+"orderid="+orderId
                    callback.onVerifyFail(result,errorcode,errorreason,result,"-1")
                }
            })
    }
}
