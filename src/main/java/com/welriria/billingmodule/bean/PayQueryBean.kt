/*
 * Wraps one list of strings, which has no default value.
 */
package com.welriria.billingmodule.bean

data class PayQueryBean(var list: List<String>)
