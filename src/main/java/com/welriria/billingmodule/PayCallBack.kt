/*
 * Callbacks through which the billing module reports login, product-list, log and payment
 * outcomes; LoginManager calls loginSuccess on a status-1 login and loginFailerErrcode otherwise.
 */
package com.welriria.billingmodule

import com.welriria.billingmodule.bean.LoginBean
import com.welriria.billingmodule.bean.PayBean

import java.util.ArrayList

interface PayCallBack {
    fun loginSuccess(bean: LoginBean?)

    fun loginFailerErrcode(message: String)

    fun failedUpdateProduct(skuDetailsList: ArrayList<PayBean>)

    fun successUpdateProducts(skuDetailsList: ArrayList<PayBean>)

    fun onLog(message: String)
    fun onFail(message: String)

    fun paySuccessProductid(productId: String)

    fun payFailedProductid(errorCode: String)
}
