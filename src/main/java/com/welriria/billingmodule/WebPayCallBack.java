/*
 * Receives web purchase outcomes forwarded by WebPay.
 */
package com.welriria.billingmodule;

public interface WebPayCallBack {

    void webPaySucc(String orderId);

    void webPayFailed(String errMsg);

    void webPayWaiting(String orderId, String state, String errorCode, String msg);
}
