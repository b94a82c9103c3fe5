/*
 * Holds one nullable extjson string, exposed as a plain Java field through @JvmField.
 */
package com.welriria.billingmodule.bean

class CMSBeanData(@JvmField var extjson: String? = null)
