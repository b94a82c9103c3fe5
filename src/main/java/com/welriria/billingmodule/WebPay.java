/*
 * Process-wide singleton that starts the web purchase screen, turns its results into
 * WebPayCallBack calls and PayReport events, and queries two servers. The host assigns clientId,
 * uid, token, activity and webPayCallBack, while fetchCMS sets _canWebPay from remote config.
 * canWebPay needs all of these, so showWebPay does nothing until the config response enables it.
 * showWeb passes the credentials and state to BuyActivity through intent extras, and BuyActivity
 * calls back into updateUserWallet or webPayResult. checkOrder posts an order code with the same
 * credentials and the stored state, answering through a CheckOrderCallBack from the HttpRequest
 * callback.
 */
package com.welriria.billingmodule;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.welriria.billingmodule.bean.CMSBean;
import com.welriria.billingmodule.bean.CMSBeanData;
import com.welriria.billingmodule.bean.CMSExtension;
import com.welriria.billingmodule.bean.CheckOrderBean;
import com.welriria.billingmodule.utils.DeviceInfo;
import com.welriria.billingmodule.utils.HttpRequest;
import com.welriria.billingmodule.utils.PayConstanceKt;
import com.welriria.billingmodule.utils.PayReport;
import com.welriria.billingmodule.utils.ResponseParser;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class WebPay {

    public String clientId = "";
    public String uid = "";
    public String token = "";
    /**
     * Last state given to showWeb; checkOrder sends it back to the server.
     */
    private String _state = "";
    /**
     * Product for the next launch; the one-argument showWebPay resets it so an earlier product
     * does not carry over.
     */
    private String _product_id = "";
    public Activity activity;
    public WebPayCallBack webPayCallBack;

    /**
     * The open purchase screen, set by BuyActivity.onCreate and cleared on cancel or closeWebPay.
     */
    public Activity buyActivity;

    /**
     * Starts false and is set only by a successful fetchCMS response, so until then canWebPay is
     * false.
     */
    private boolean _canWebPay;

    /**
     * volatile is required for the double-checked locking in getSingleton, so no thread sees a
     * partly built instance.
     */
    private static volatile WebPay singleton;

    private WebPay() {}

    public static WebPay getSingleton() {
        if (singleton == null) {
            synchronized (WebPay.class) {
                if (singleton == null) {
                    singleton = new WebPay();
                }
            }
        }
        return singleton;
    }

    public static void showWebPay(String state) {
        if (WebPay.canWebPay()) {
            WebPay.getSingleton()._product_id = "";
            WebPay.getSingleton().showWeb(state);
        } else {
            Log.d("[WebPay]", "showWebPay is not ready");
        }
    }

    public static void showWebPay(String state, String product_id) {
        if (WebPay.canWebPay()) {
            WebPay.getSingleton()._product_id = product_id;
            WebPay.getSingleton().showWeb(state);
        } else {
            Log.d("[WebPay]", "showWebPay is not ready");
        }
    }

    public static boolean canWebPay() {
        return WebPay.getSingleton().canWeb();
    }

    public static void checkOrder(String orderId, CheckOrderCallBack callBack) {
        WebPay.getSingleton()._checkOrder(orderId, callBack);
    }

    /**
     * When canWebPay is false an open screen is left alone; when it closes one, no cancellation is
     * reported.
     */
    public static void closeWebPay() {
        if (!canWebPay()) {
            return;
        }
        WebPay webPay = WebPay.getSingleton();
        if (null != webPay.buyActivity) {
            webPay.buyActivity.finish();
            webPay.buyActivity = null;
            Log.d("[WebBuy]", "closeWebPay 执行了");
        }
    }

    private void showWeb(String state) {
        Log.d("[WebPay]", "showWebPay");
        // A null state becomes empty so the extra and _state are always non-null.
        if (state == null) {
            state = "";
        }
        _state = state;
        Intent intent = new Intent();
        intent.putExtra("userId", uid);
        intent.putExtra("token", token);
        intent.putExtra("clientId", clientId);
        intent.putExtra("state", state);
        intent.putExtra("product_id", _product_id);
        intent.setAction("android.intent.action.Buy");
        // The action string is resolved against the app's intent filters, so the host activity
        // must already be set; canWeb checks this first.
        activity.startActivityForResult(intent, 0);
        PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPayShow(), "", "", "", "");
    }

    private boolean canWeb() {
        // Example: clientId and uid set, token empty gives false even with _canWebPay true.
        return _canWebPay && activity != null && !clientId.isEmpty() && !uid.isEmpty() && !token.isEmpty();
    }

    /**
     * Without a callback nothing is reported either. Success reports the order id; failure reports
     * the error code and passes msg to webPayFailed.
     */
    public void webPayResult(boolean isSucc, String errorCode, String msg, String orderId) {
        if (webPayCallBack == null) {
            return;
        }
        if (isSucc) {
            webPayCallBack.webPaySucc(orderId);
            PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPaySucc(), "", "", "", orderId);
        } else {
            webPayCallBack.webPayFailed(msg);
            PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPayFailed(), "", "", errorCode, msg);
        }
    }

    public void updateUserWallet(String orderId, String state, String errorCode, String msg) {
        // Nulls from JavaScript become empty strings so equalsIgnoreCase and the reports never see
        // null.
        if (orderId == null) { orderId = ""; }
        if (state == null) { state = ""; }
        if (errorCode == null) { errorCode = ""; }
        if (msg == null) { msg = ""; }

        if (state.equalsIgnoreCase("0")) { // 成功
            webPayResult(true, errorCode, msg, orderId);
        } else if (state.equalsIgnoreCase("2")) { // 失败
            webPayResult(false, errorCode, msg, orderId);
        } else {
            if (webPayCallBack == null) {
                return;
            }
            webPayCallBack.webPayWaiting(orderId, state, errorCode, msg);
            PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPayWaiting(), msg, "", errorCode, orderId);
        }
    }

    private void _checkOrder(String orderId, CheckOrderCallBack callBack) {
        // A null callback returns before the check report, so no request is sent.
        if (callBack == null) {
            return;
        }
        PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPayCheck(), "", "", "", orderId);
        String finalUrl = PayConstanceKt.getMVerifyServer() + "/thirdpay/order_check";
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(finalUrl);
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("access_token", token);
        params.put("client_id", clientId);
        params.put("order_code", orderId);
        params.put("state", _state);
        httpRequest.postForm(params, new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(@NotNull String response) {
                // The body is decrypted before parsing, and the decrypted text is what the failure
                // paths pass on.
                String decryptStr = ResponseParser.Companion.decrypt(response);
                Log.d("[WebPay]", "checkout order result:" + decryptStr);
                CheckOrderBean bean = new Gson().fromJson(decryptStr, CheckOrderBean.class);
                // Defaulted separately so the reports below get a non-null product id.
                String productId = bean.data == null || bean.data.product_id == null ? "" : bean.data.product_id;
                // Success needs both status 1 and send_status 1; for example, status 1 with
                // send_status 0 takes the not-sent failure branch.
                if (bean.status == 1 && bean.data.send_status == 1) {
                    String price = bean.data.price == null ? "" : bean.data.price;
                    callBack.checkOrderSucc(bean.data.product_id, price);
                    PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPayCheckSucc(), "", productId, "", orderId);
                } else {
                    callBack.checkOrderFailed(PayReport.INSTANCE.getWebPayErrorCodeCheckNotSend(), decryptStr);
                    PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPayCheckFailed(), decryptStr, productId, PayReport.INSTANCE.getWebPayErrorCodeCheckNotSend(), orderId);
                }
            }

            @Override
            public void onFailure(@NotNull String err) {
                // A transport failure uses the check-error code, distinct from the not-sent code
                // above.
                callBack.checkOrderFailed(PayReport.INSTANCE.getWebPayErrorCodeCheckError(), err);
                PayReport.INSTANCE.reportWebPay(PayReport.INSTANCE.getWebPayCheckFailed(), err, "", PayReport.INSTANCE.getWebPayErrorCodeCheckError(), orderId);
            }
        });
    }
    
    /**
     * Returns early while activity is unset, so the host must assign it before calling. The outer
     * response is plain JSON, its data field is decrypted, and extjson inside that is parsed
     * again; only then is kg read.
     */
    public void fetchCMS() {
        if (this.activity == null) {
            return;
        }
        String cmsURl = PayConstanceKt.getMCmsURL() + "/conf/conflist";

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(cmsURl);
        String version = DeviceInfo.Companion.getVersion();
        String country = DeviceInfo.Companion.getCountry();
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("version", version);
        params.put("country", country);
        httpRequest.postForm(params, new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(@NotNull String response) {
                Gson gson = new Gson();
                CMSBean json = gson.fromJson(response, CMSBean.class);
                if (json.status == 1 && json.data != null) {
                    String realExt = ResponseParser.Companion.decrypt(json.data);
                    CMSBeanData event = gson.fromJson(realExt, CMSBeanData.class);
                    if (event != null && event.extjson != null) {
                        CMSExtension ext = gson.fromJson(event.extjson, CMSExtension.class);
                        // kg 0 turns web pay off and any other value turns it on; a failed request
                        // or a status other than 1 leaves the flag unchanged.
                        _canWebPay = (ext.kg != 0);
                        Log.d("[WebBuy]", "FetchCMS can webPay:" + _canWebPay);
                    }
                } else {
                    Log.d("[WebBuy]", "FetchCMS can not webPay:" + response);
                }
            }

            @Override
            public void onFailure(@NotNull String responseStr) {
                Log.d("[WebBuy]", "FetchCMSFailed:" + responseStr);
            }
        });
    }
}
