/*
 * Holds a purchase attempt's outcome, receipt and product list; every field has a default, so it
 * can be built empty.
 */
package com.welriria.billingmodule.bean

import java.util.ArrayList

data class PayBuyBean(
    var isSucc: Boolean = false,//是否支付成功
    var message: String = "",// 消息
    var type: Int = 0,//支付类型
    var productId: String = "", // 商品id
    var transactionId: String = "",
    var receipt: String = "",//支付凭证
    var androidProducts: ArrayList<PayBean> = arrayListOf()//产品信息
)
