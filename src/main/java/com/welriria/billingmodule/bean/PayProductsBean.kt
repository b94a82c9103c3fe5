/*
 * Wraps a mutable list of PayBean product entries, empty by default.
 */
package com.welriria.billingmodule.bean

import java.util.ArrayList

data class PayProductsBean (
    var androidProducts: ArrayList<PayBean> = arrayListOf()//产品信息
)
