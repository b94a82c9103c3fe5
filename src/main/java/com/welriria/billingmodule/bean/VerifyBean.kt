/*
 * Holds a verification reply: a status, a message and order details in Data.
 */
package com.welriria.billingmodule.bean

data class VerifyBean (
    var status: String,
    var msg: String,
    var data: Data
) {
    data class Data(
        var order_id: String,
        var send_status: String,
        var need_send: String
    )
}
