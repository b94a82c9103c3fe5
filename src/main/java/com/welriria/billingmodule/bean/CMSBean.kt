/*
 * Plain holder pairing an integer status with an optional data string, both exposed as Java
 * fields.
 */
package com.welriria.billingmodule.bean

class CMSBean(@JvmField var status: Int = 0, @JvmField var data: String? = null)
