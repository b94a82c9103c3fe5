/*
 * Logs a device in against the login server, either by device id alone or together with a
 * third-party id, and hands the outcome to a PayCallBack. Both requests build the same signed
 * form, post it with HttpRequest and parse the reply into a LoginBean. On status 1 the reply is
 * reported with its token masked, the manager is marked logged in, and the bean is stored in the
 * shared companion field and on the WebPay singleton before loginSuccess is called. Any other
 * outcome goes to loginFailerErrcode.
 */
package com.welriria.billingmodule

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welriria.billingmodule.bean.LoginBean
import com.welriria.billingmodule.utils.DeviceInfo
import com.welriria.billingmodule.utils.HmacMd5Utils
import com.welriria.billingmodule.utils.HttpRequest
import com.welriria.billingmodule.utils.LogSeparator
import com.welriria.billingmodule.utils.Md5Utils
import com.welriria.billingmodule.utils.PayReport
import com.welriria.billingmodule.utils.mLoginUrl

/**
 * clientId is posted with every login and is also the first part of the signing key.
 */
class LoginManager(private val clientId:String, val clientCallback: PayCallBack) {

    /**
     * Set true only after a successful login; nothing in this class sets it back to false.
     */
    var isLoggedIn: Boolean = false

    /**
     * Unix time in whole seconds as a decimal string; for example, 1234567 ms gives "1234".
     */
    fun timestamp(): String {
        return (System.currentTimeMillis() / 1000L).toString()
    }

    fun requestDeviceLogin() {
        PayReport.report(PayReport.DEVICE_LOGIN)
        val deviceKey = DeviceInfo.instance.getDeviceId()
        val timestamp = timestamp()
        // The signing key changes with each request: clientId "abc" and time "1234" give dkey
        // "abc1234", which is also posted in the form.
        val dkey = clientId + timestamp
        // sign is an HMAC-MD5, keyed by dkey, of the MD5 hex of device id + "android" + time; the
        // same three values are posted as did, dtype and time.
        val sign = HmacMd5Utils.hmacMd5(Md5Utils.md5Hex(deviceKey + "android" + timestamp), dkey)
        val postData = HashMap<String, String>()
        postData["client_id"] = clientId
        postData["did"] = deviceKey
        postData["time"] = timestamp
        postData["dtype"] = "android"
        postData["dkey"] = dkey
        postData["scope_login_type"] = "app"
        postData["sign"] = sign
        val url = mLoginUrl + "/1/Device/login"

        HttpRequest().setUrl(url)
                .postForm(postData,object : HttpRequest.ResponseCallback{
                    override fun onSuccess(result: String) {
                        val loginBean = Gson().fromJson(result, LoginBean::class.java)
                        if (loginBean.status == 1) {
                            PayReport.log(LogSeparator.instance.getSeparator())
                            var bean = GsonBuilder().setPrettyPrinting().create().toJson(loginBean)
                            // keep the access token out of the report
                            val token = loginBean.data?.access_token
                            // Masking runs only for a non-empty token, and it replaces every
                            // occurrence in the pretty-printed JSON.
                            if (!token.isNullOrEmpty()) {
                                bean = bean.replace(token, "***")
                            }
                            PayReport.report(PayReport.DEVICE_LOGIN_SUCCESS,null,null,null,"bean = "+bean)
                            // State is filled in before loginSuccess runs, so the callback already
                            // sees isLoggedIn, LoginManager.login and the WebPay fields.
                            isLoggedIn=true
                            LoginManager.login = loginBean
                            saveLoginInfo(loginBean)
                            clientCallback.loginSuccess(loginBean)
                        } else {
                            // Any status other than 1 is routed into this callback's own
                            // onFailure, with the status number as its text, so it is reported and
                            // forwarded like a transport failure.
                            onFailure(loginBean.status.toString())
                        }
                    }

                    override fun onFailure(result: String) {
                        PayReport.log(LogSeparator.instance.getSeparator())
                        PayReport.report(PayReport.DEVICE_LOGIN_FAILE,null,null,null,"result = "+result)
                        clientCallback.loginFailerErrcode(result)
                    }
                })
    }

    /**
     * Uses the same signed form and reply handling as requestDeviceLogin, plus the third-party id
     * under the key thrid_id. No DEVICE_LOGIN report is sent before the request, but success and
     * failure use the device-login report codes.
     */
    fun requestSyncLogin(thirdId: String) {
        val deviceKey = DeviceInfo.instance.getDeviceId()
        val timestamp = timestamp()
        val dkey = clientId + timestamp
        val sign = HmacMd5Utils.hmacMd5(Md5Utils.md5Hex(deviceKey + "android" + timestamp), dkey)
        val postData = HashMap<String,String>()
        postData["client_id"] = clientId
        postData["thrid_id"] = thirdId
        postData["did"] = deviceKey
        postData["time"] = timestamp
        postData["dtype"] = "android"
        postData["dkey"] = dkey
        postData["scope_login_type"] = "app"
        postData["sign"] = sign
        val url = mLoginUrl + "/1/Sync/login"

        HttpRequest().setUrl(url)
                .postForm(postData,object : HttpRequest.ResponseCallback{
                    override fun onSuccess(result: String) {
                        val loginBean = Gson().fromJson(result, LoginBean::class.java)
                        if (loginBean.status == 1) {
                            PayReport.log(LogSeparator.instance.getSeparator())
                            var bean = GsonBuilder().setPrettyPrinting().create().toJson(loginBean)
                            // keep the access token out of the report
                            val token = loginBean.data?.access_token
                            if (!token.isNullOrEmpty()) {
                                bean = bean.replace(token, "***")
                            }
                            PayReport.report(PayReport.DEVICE_LOGIN_SUCCESS,null,null,null,"bean = "+bean)
                            isLoggedIn=true
                            LoginManager.login = loginBean
                            saveLoginInfo(loginBean)
                            clientCallback.loginSuccess(loginBean)
                        } else {
                            onFailure(loginBean.status.toString())
                        }
                    }

                    override fun onFailure(result: String) {
                        PayReport.log(LogSeparator.instance.getSeparator())
                        PayReport.report(PayReport.DEVICE_LOGIN_FAILE,null,null,null,"result = "+result)
                        clientCallback.loginFailerErrcode(result)
                    }
                })
    }

    /**
     * Copies the access token, uid and client id from the login data onto the WebPay singleton.
     */
    private fun saveLoginInfo(loginBean: LoginBean) {
        val singleton = WebPay.getSingleton()
        singleton.token = loginBean.data.access_token
        singleton.uid = loginBean.data.uid
        singleton.clientId = loginBean.data.client_id
    }

    companion object LoginAccessor {

        /**
         * Shared by every LoginManager, and each successful login replaces it; PayVerifier reads
         * uid and access_token from here.
         */
        var login: LoginBean? = null

    }

}
