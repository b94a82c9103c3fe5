package com.welriria.billingmodule.bean

/**
 * Price and count are kept as strings, empty by default, never parsed here.
 */
class PayBean {
    var productId = ""//商品id
    var price = ""//商品价格
    var currency = ""//商品货币类型
    var priceTypeAndCount = ""// 商品数量 priceTypeAndCount
    var type = ""//付费类型
}
