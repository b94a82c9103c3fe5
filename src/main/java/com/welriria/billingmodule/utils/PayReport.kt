/*
 * Records and reports the payment flow. It holds event names and error codes, writes short log
 * lines to a debug logger and to a client callback, and posts event records as form data to a
 * "/feed/infoc" path. The reportSuccess, reportSuccessDetail, reportPayFailed and
 * reportVerifyFailed wrappers all pass through reportService, which adds device, network and
 * session fields to each record. reportWebPay builds the same fields, but it maps its arguments to
 * them in another way. mActivity, set through setActivity, is used for the network lookup, and
 * setCallback sets where log text goes.
 */
package com.welriria.billingmodule.utils

import android.app.Activity
import com.welriria.billingmodule.PayCallBack
import com.welriria.billingmodule.PayManager
import com.welriria.billingmodule.logger.Logger

object  PayReport{
    /**
     * Stays null until setActivity runs. Both reporting methods pass it as it is to the
     * network-type lookup.
     */
    var mActivity: Activity?=null
    var clientCallback: PayCallBack?=null

    fun setActivity(activity: Activity){
        mActivity=activity
    }
    /**
     * Passing null turns off all client log output, because every onLog call uses a safe call.
     */
    fun setCallback(payCallBack:PayCallBack?){
        clientCallback=payCallBack
    }
    //启动事件
    val START_PROCESSER="start_processer"
    //billing异常，一般billing导致的错误返回，设置错误码
    val BILLING_ERROR="billing_error"
    //点击事件
    val GOTOPAY="gotopay"
    //开始购买
    val UPDATE_BUY="update_buy"
    //开始查询购买
    val UPDATE_READY_BUY="update_ready_buy"
    //进入查询订单
    val UPDATE_QUERY="update_query"
    //启动时查询订单
    val UPDATE_ONLY_QUERY="update_only_query"
    //支付回调在这里
    val PURCHASES_UPDATED="purchases_updated"
    //inapp支付成功
    val PURCHASES_UPDATED_INAPP="purchases_updated_inapp"
    //sub支付成功
    val PURCHASES_UPDATED_SUB="purchases_updated_sub"
    //进入购买状态
    val PURCHASES_BUY="purchases_buy"
    //准备购买完成
    val GOTO_READY="goto_ready"
    //订单查询接口调用完成
    val ORDER_DONE_SUCCESS="order_done_success"
    //inapp订单查询接口调用完成
    val ANDROID_INAPP_VERIFY="android_inapp_verify"
    //订单查询调用服务器订单查询接口完成
    val ANDROID_ORDER_VERIFY="android_order_verify"
    //订单查询接口调用完成
    val ORDER_CALLBACK_SUCCESS="order_callback_success"
    //订单查询接口调用失败
    val ORDER_CALLBACK_FAILE="order_callback_faile"
    //开始查询订单
    val QUERY_PRUCHASES="query_pruchases"
    //订单查询成功
    val QUERY_SUCCESS="query_success"
    //订单查询失败
    val QUERY_FAILE="query_faile"
    //初始化信息准备完毕
    val PAY_INIT="pay_init"
    //调用开始消耗
    val START_CONSUME="start_cosume"
    //消耗订单开始处理
    val READL_CONSUME="readl_consume"
    //消耗成功
    val CONSUME_SUCCESS="consume_success"
    //消耗失败
    val CONSUME_FAILE="consume_faile"
    //调用支付返回码
    val PURCHASES_CODE="purchases_code"

    //全部完成成功
    val FINAL_SUCCESS="final_success"
    //支付完成成功
    val FINAL_BUY_SUCCESS="final_buy_success"
    //全部过程中失败了
    val FINAL_FAIL="final_erroe"
    //支付过程中失败了
    val FINAL_BUY_FAIL="final_buy_fail"

    var session="";
    fun generateBuySession(){

    }
    val DEVICE_LOGIN="device_login"
    val DEVICE_LOGIN_SUCCESS="device_login_success"
    val DEVICE_LOGIN_FAILE="device_login_faile"

    /**
     * Numbered codes 1000 to 1012. The web-pay and channel codes further down continue the
     * sequence as strings, "1013" to "1016".
     */
    var JTErrorCodeNone = 1000// Success
    var JTErrorCodeLoginFailed = 1001// Login failure class
    var JTErrorCodeNeedProductid = 1002// Type error, need to pass productID
    var JTErrorCodeNeedRegister = 1003//Please register
    var JTErrorCodeNeedlogin = 1004//Please  login
    var JTErrorCodeNoReceipt = 1005//Need google receipt info
    var JTErrorCodeIapPayerror = 1006//Google IAP pay error
    var JTErrorCodeVerifyerror = 1007//Google receipt verify error
    var JTErrorCodeVerifyseviceerror = 1008//Google receipt send to our sevice error
    var JTErrorCodePaySuccessVerifyFail = 1009//Google pay successfully,verify failure
    var JTErrorCodeAccesstokenExtire = 1010//Account expired
    var JTErrorCodeNeedPublickey = 1011//Please set google ID public key
    var JTErrorCodePublickeyDecryptError = 1012
    fun report(action:String,json:String?="",goodsId:String?="",errorCode:String?="",errorMsg:String="",phase:String=""){
        // "%-25s" left-pads the action to 25 characters so messages line up. For example,
        // "gotopay" (7 characters) gets 18 spaces, then one more space and the message. Longer
        // actions are not cut.
        val consoleString=String.format("%-25s %s",action,errorMsg)
        // With detail on, the action and message go to both the "welriRia" logger and the client.
        // With detail off, only the padded action goes to them.
        if(isOpenDetail){
            Logger.tag("welriRia").d(consoleString)
            clientCallback?.onLog(consoleString)

        }else{
            val shortConsole=String.format("%-25s",action)
            Logger.tag("welriRia").d(shortConsole)
            clientCallback?.onLog(shortConsole)
        }
    }
    /**
     * Same formatting as report, but the output goes only to the client callback and never to
     * Logger.
     */
    fun log(action:String,message: String=""){
        val consoleString=String.format("%-25s %s",action,message)
        if(isOpenDetail){

            clientCallback?.onLog(consoleString)

        }else{
            val shortConsole=String.format("%-25s",action)

            clientCallback?.onLog(shortConsole)
        }
    }
    /**
     * Starts true, so full detail is shown until changeLogDetail is first called.
     */
    var isOpenDetail=true
    /**
     * Each call flips the flag and tells the client the new state. The first call sends "log
     * detail close".
     */
    fun changeLogDetail(){
        isOpenDetail=!isOpenDetail
        var consoleString="log detail "
        if(isOpenDetail){
            consoleString+="open"
        }else{
            consoleString+="close"
        }
        clientCallback?.onLog(consoleString)
    }

    /**
     * Stage names that reportWebPay writes into the "stage" field. WebPaySucc and WebPayCheckSucc
     * also decide its success flag.
     */
    var WebPayReady="WebPayReady"
    var WebPayNotReady="WebPayNotReady"
    var WebPayCMSError="WebPayCMSError"
    var WebPayShow="WebPayShow"
    var WebPayCheck="WebPayCheck"
    var WebPayCheckSucc="WebPayCheckSucc"
    var WebPayCheckFailed="WebPayCheckFailed"
    var WebPaySucc="WebPaySucc"
    var WebPayWaiting="WebPayWaiting"
    var WebPayFailed="WebPayFailed"
    var WebPayErrorCodeCancel="1013"
    var WebPayErrorCodeCheckError="1014"
    var WebPayErrorCodeCheckNotSend="1015"
    var channelCancelCode="1016"
    var channelShow="ChannelShow"
    var channelGP="ChannelGP"
    var channelWeb="ChannelWeb"
    var channelCancel="ChannelCancel"
    /**
     * Any optional field that is left out is sent as "-1".
     */
    fun reportService(eventName:String,state:PayManager.QueryStatus ,success:String,errorcode:String="-1",errorDes:String="-1",result:String="-1",servercode:String="-1"){
        val netType=NetworkUtils.getNetworkType(mActivity)
        var netTypeString="-1"
        // Network type 0 becomes "4g", 1 becomes "wifi" and -1 becomes "no". Any other value stays
        // "-1".
        if (netType == 0) {
            netTypeString ="4g"
        } else if (netType == 1) {
            netTypeString = "wifi"
        } else if (netType == -1) {
            netTypeString ="no"
        }
        var stageString="-1"
       // Groups the query states into four stages. States not listed leave "-1".
       when(state){
           PayManager.QueryStatus.INIT,PayManager.QueryStatus.DEFAULT->{
                stageString="init"
            }
           PayManager.QueryStatus.READY_TO_BUY,PayManager.QueryStatus.BUY->{
                stageString="pay"
            }
            PayManager.QueryStatus.READY_BUY_VERIFY,PayManager.QueryStatus.BUY_VERIFY,PayManager.QueryStatus.QUERY_VERIFY->{
                stageString="verify"
            }
            PayManager.QueryStatus.CONSUME->{
                stageString="consume"
            }
            else->{}
        }
        var mcc="-1"
        val cMMC=DeviceInfo.instance.getMcc()
        // An MCC of "0" or an empty one is sent as "-1". Any other value, such as "460", is passed
        // through.
        if(cMMC!="0"){
            mcc=cMMC
            if(cMMC.isEmpty()){
                mcc="-1"
            }
        }
        // Each server report, whatever its eventName, first logs a separator and the
        // ANDROID_INAPP_VERIFY action.
        log(LogSeparator.instance.getSeparator())
        report(ANDROID_INAPP_VERIFY)
        val map = HashMap<String, String>()
        // Whole seconds since the epoch, as text.
        map["custumc"] = gettimestamp()
        // The same session value goes with every report for the life of this object.
        map["session"] = sessionString
        map["platform"] = "android"
        map["osver"] = android.os.Build.VERSION.SDK_INT.toString()//osver
        map["brand"] = android.os.Build.BRAND
        map["appid"] = DeviceInfo.instance.getAppId()
        map["appver"] = DeviceInfo.instance.getAppVersion()//appver

        map["did"] = DeviceInfo.instance.getDid()
        map["mcc"] = mcc
        map["nettype"] = netTypeString
        map["appstate"] ="-1"
        map["modelname"] = "pay"
        map["eventname"] = eventName
        map["stage"] = stageString
        map["success"] = success
        map["errorcode"] = errorcode
        map["errordesc"] = errorDes
        map["servercode"] =servercode
        map["result"] = result
        // The URL is mVerifyServer with "/feed/infoc" appended. Results go to LogCallback.
        HttpRequest().setUrl(mVerifyServer+"/feed/infoc").postForm(map,LogCallback())
    }
    /**
     * Uses the same device fields as reportService, but the event fields are filled as follows:
     * eventname is always "webpay", action goes to stage, json to servercode, goodsId to result
     * and message to errordesc. It does not log a separator, and the result goes to
     * ConsoleCallback.
     */
    fun reportWebPay(action:String,json:String="",goodsId:String="",errorcode:String="",message:String=""){
        val netType=NetworkUtils.getNetworkType(mActivity)
        var netTypeString="-1"
        if (netType == 0) {
            netTypeString ="4g"
        } else if (netType == 1) {
            netTypeString = "wifi"
        } else if (netType == -1) {
            netTypeString ="no"
        }
        var mcc="-1"

        val cMMC=DeviceInfo.instance.getMcc()
        if(cMMC!="0"){
            mcc=cMMC
            if(cMMC.isEmpty()){
                mcc="-1"
            }
        }
        val map = HashMap<String, String>()
        map["custumc"] = gettimestamp()
        map["session"] = sessionString
        map["platform"] = "android"
        map["osver"] = android.os.Build.VERSION.SDK_INT.toString()//osver
        map["brand"] = android.os.Build.BRAND
        map["appid"] = DeviceInfo.instance.getAppId()
        map["appver"] = DeviceInfo.instance.getAppVersion()//appver

        map["did"] = DeviceInfo.instance.getDid()
        map["mcc"] = mcc
        map["nettype"] = netTypeString
        map["appstate"] ="-1"
        map["modelname"] = "pay"
        // Success is "1" only when the action equals the current value of WebPaySucc or
        // WebPayCheckSucc. Every other action sends "0".
        var eventStatus="0"
        if(action==WebPaySucc){
            eventStatus="1"
        }else if(action==WebPayCheckSucc){
            eventStatus="1"
        }
        map["eventname"] = "webpay"
        map["stage"] = action
        map["success"] = eventStatus
        map["errorcode"] = errorcode
        map["errordesc"] = message
        map["servercode"] =json
        map["result"] = goodsId
        HttpRequest().setUrl(mVerifyServer+"/feed/infoc").postForm(map,ConsoleCallback())
    }
    fun gettimestamp():String {
        // Dividing by 1000 drops the milliseconds, so calls within the same second return the same
        // value.
        val time = System.currentTimeMillis() / 1000
        return time.toString()
    }
    /**
     * The MD5 hex of the device id followed directly by the seconds digits, with no separator.
     */
    fun getsession():String {

        val time = System.currentTimeMillis() / 1000
        val timestamp= time.toString()
        val did= DeviceInfo.instance.getDid()
        val session= Md5Utils.md5Hex("$did$timestamp")
        return session
    }
    /**
     * Computed once, when the object is first set up. This calls DeviceInfo at that moment.
     */
    var sessionString=getsession();
    /**
     * Sends success "1" and leaves the error, result and server-code fields at "-1".
     */
    public fun reportSuccess(eventname:String,state:PayManager.QueryStatus){
        reportService(eventname,state,"1")
    }

    /**
     * Like reportSuccess, but also fills the "result" field.
     */
    public fun reportSuccessDetail(eventname:String,state:PayManager.QueryStatus,result:String){
        reportService(eventname,state,"1","-1","-1",result)
    }
    /**
     * Sends eventname "payfailed" with success "0". The server code stays "-1".
     */
    public fun reportPayFailed(state:PayManager.QueryStatus,errorcode:String,errorDes:String="-1",result:String="-1"){
        reportService("payfailed",state,"0",errorcode,errorDes,result)
    }
    /**
     * Also sends eventname "payfailed", as reportPayFailed does. The only difference is that a
     * server code can be passed.
     */
    public fun reportVerifyFailed(state:PayManager.QueryStatus,errorcode:String,errorDes:String="-1",result:String="-1",servercode:String="-1"){
        reportService("payfailed",state,"0",errorcode,errorDes,result,servercode)
    }


}
