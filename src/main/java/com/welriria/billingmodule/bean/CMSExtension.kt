package com.welriria.billingmodule.bean

class CMSExtension(@JvmField var kg: Int = 0)//网页支付开关, 0 关闭
