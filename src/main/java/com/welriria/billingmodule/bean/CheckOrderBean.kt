/*
 * Models an order-check reply: an integer status plus nested product id, send status and price,
 * all defaulted.
 */
package com.welriria.billingmodule.bean

class CheckOrderBean(@JvmField var status: Int = 0, @JvmField var data: Data = Data()) {
    class Data(
        @JvmField var product_id: String? = null,
        @JvmField var send_status: Int = 0,
        @JvmField var price: String? = null
    )
}
