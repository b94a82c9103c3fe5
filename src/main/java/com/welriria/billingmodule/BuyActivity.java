/*
 * Hosts the web checkout page in a WebView. It hands the page a JSON description of the user and
 * device, and relays the page's payment result to the WebPay singleton. onCreate builds that JSON
 * from the launch intent's extras, configures the WebView, exposes this activity to JavaScript as
 * "android", loads the pay link and registers itself in WebPay.buyActivity. pageUrl changes on
 * every page start, and both JavaScript methods answer only while it matches the pay link's scheme
 * and authority. Leaving by the back key (once page history is exhausted) or the close button
 * reports a cancellation to WebPay.
 */
package com.welriria.billingmodule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welriria.billingmodule.utils.DeviceInfo;
import com.welriria.billingmodule.utils.PayConstanceKt;
import com.welriria.billingmodule.utils.PayReport;

import java.util.Currency;

public class BuyActivity extends Activity {

    private WebView webView;

    /**
     * JSON string built once in onCreate and handed to the page by getUserInfo.
     */
    private String userInfo;

    // 当前页面地址，JS 接口只应答支付链接同源的页面
    private volatile String pageUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        // Built before the page loads, so getUserInfo can answer from the first page's scripts
        // onward.
        userInfo = buildUserInfo();
        webView = findViewById(R.id.webview1);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With this mode, cached resources are used even when expired; the clearCache call below
        // is what keeps the pay link from being served from an earlier session's copy.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d("[Buy]", "title:" + title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("[Buy]", "errorCode:" + errorCode + ", desc:" + description + ", failingUrl:" + failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("[Buy]", "onPageStarted url:" + url);
                // Recorded at start rather than finish, so a redirect to another host blocks the
                // JavaScript calls as soon as that page begins loading.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("[Buy]", "onPageFinished url:" + url + ", userAgent:" + webView.getSettings().getUserAgentString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("[Buy]", "shouldOverrideUrlLoading url:" + url);
                // 如果是mailto协议
                if (url.startsWith("mailto:")) {
                    try {
                        // 发送邮件
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    return true;
                }
                return false;
            }
        });
        // clearCache(true) also deletes the disk cache, so the first load below goes to the
        // network despite LOAD_CACHE_ELSE_NETWORK.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();

        // Must come before loadUrl, because an added interface only appears in pages loaded after
        // the call.
        webView.addJavascriptInterface(this, "android");
        String userAgent = webSettings.getUserAgentString();
        Log.d("[Buy]", "userAgent:" + userAgent);
        // The app identifiers are wrapped around the default user agent instead of replacing it,
        // so the page still receives the normal browser string.
        webSettings.setUserAgentString(" walletapp com.example.WalletAccount WalletApp" + userAgent + "com.example.WalletAccount WalletApp");
        // 发送url请求
        webView.loadUrl(PayConstanceKt.getMPayLink());
        // Lets WebPay.closeWebPay finish this screen; notifyCancelled clears it again.
        WebPay.getSingleton().buyActivity = this;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history first; only with none left does it count as a
        // cancellation.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            notifyCancelled();
            super.onBackPressed();
        }
        Log.d("[Buy]", "onBackPressed");
    }

    /**
     * Goes through webPayResult as a failure with the cancel error code, msg "Cancel" and an empty
     * order id, so the callback's webPayFailed receives "Cancel". Clearing buyActivity stops
     * closeWebPay from finishing this screen a second time.
     */
    private void notifyCancelled() {
        WebPay.getSingleton().webPayResult(false, PayReport.INSTANCE.getWebPayErrorCodeCancel(), "Cancel", "");
        WebPay.getSingleton().buyActivity = null;
    }

    /**
     * finish() only schedules teardown, so notifyCancelled still runs while the activity exists.
     */
    public void closeBtnClick(View view) {
        finish();
        notifyCancelled();
    }

    /**
     * Called on a WebView background thread, which is why pageUrl is volatile; the text argument
     * is only logged, and pages of other origins get an empty string.
     */
    @JavascriptInterface
    public String getUserInfo(String text) {
        Log.d("[Buy]", "getUserInfo:" + text);
        return isPayPage() ? userInfo : "";
    }

    @JavascriptInterface
    public void updateUserWallet(String orderId, String state, String errorCode, String msg) {
        Log.d("[Buy]", "updateUserWallet orderId:" + orderId + ", state:" + state + ", errorCode:" + errorCode + ", msg:" + msg);
        if (!isPayPage()) {
            return;
        }
        WebPay.getSingleton().updateUserWallet(orderId, state, errorCode, msg);
    }

    /**
     * Authority covers host, port and user info. A page on the pay link's host and scheme but
     * another path passes, while a different port or scheme fails. A null pageUrl parses as an
     * empty Uri with a null scheme, so the comparison is false.
     */
    private boolean isPayPage() {
        Uri page = Uri.parse(pageUrl == null ? "" : pageUrl);
        Uri payLink = Uri.parse(PayConstanceKt.getMPayLink());
        return payLink.getScheme() != null && payLink.getScheme().equals(page.getScheme())
                && payLink.getAuthority() != null && payLink.getAuthority().equals(page.getAuthority());
    }

    /**
     * Reads the extras WebPay.showWeb puts on the intent. An absent extra is concatenated as the
     * text null inside quotes.
     */
    private String buildUserInfo() {
        Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        String token = intent.getStringExtra("token");
        String clientId = intent.getStringExtra("clientId");
        String state = intent.getStringExtra("state");
        String productId = intent.getStringExtra("product_id");
        
        String userInfo = "{\"countryCode\": \"" + getCountryCode() + "\",";
        userInfo += "\"deviceId\": \"" + getDid() + "\",";
        userInfo += "\"client_id\": \"" + clientId + "\",";
        userInfo += "\"userId\": \"" + userId + "\",";
        userInfo += "\"currencyCode\": \"" + getCurrencyCode() + "\",";
        userInfo += "\"state\": \"" + state + "\",";
        userInfo += "\"product_id\": \"" + productId + "\",";
        userInfo += "\"token\": \"" + token + "\"}";
        // userInfo carries the access token, so its content is not logged
        Log.d("[Buy]", "BuyActivity onCreate userInfo ready");
        return userInfo;
    }

    private String getDid() {
        return DeviceInfo.Companion.getDeviceId();
    }

    private String getCountryCode() {
        // An empty country from the app locale becomes the marker string, so the page never
        // receives an empty countryCode.
        String country =  getApplicationContext().getResources().getConfiguration().locale.getCountry();
        if (country.isEmpty()) {
            country = "getCountryCodeFailed";
        }
        return country;
    }

    private String getCurrencyCode() {
        String currCode;
        try {
            currCode = Currency.getInstance(getApplicationContext().getResources().getConfiguration().locale).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            // 语言区域没有国家时没有货币
            currCode = "";
        }
        // Both failure paths, the exception and an empty code, end as this marker, mirroring
        // getCountryCode.
        if (currCode.isEmpty()) {
            currCode = "getCurrencyCodeFailed";
        }
        return currCode;
    }

    /**
     * Destruction reports nothing, so a finish from WebPay.closeWebPay produces no callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("[WebBuy]", "BuyActivity onDestroy");
    }
}
