/*
 * Receives the result of WebPay.checkOrder.
 */
package com.welriria.billingmodule;

public interface CheckOrderCallBack {

    void checkOrderSucc(String productId, String price);

    void checkOrderFailed(String errorCode, String msg);
}
