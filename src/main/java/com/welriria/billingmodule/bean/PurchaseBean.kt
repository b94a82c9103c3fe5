/*
 * Holds one purchase's token, ids, time and state; unset fields default to empty strings or 0.
 */
package com.welriria.billingmodule.bean

data class PurchaseBean(
    var purchaseToken: String = "",//订单token
    var productId: String = "",//商品id
    var orderId: String = "",//订单id
    var purchaseTime: Long = 0,//产品购买的时间
    var packageName: String = "",//购买产品的应用包名
    var developerPayload: String = "",
    var purchaseState: Int = 0
)
