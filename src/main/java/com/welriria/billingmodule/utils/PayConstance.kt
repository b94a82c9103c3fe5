package com.welriria.billingmodule.utils

/**
 * @param 是否是开发环境
 */
var payDebugEnv = false

/**
 * @param 线上客户管理系统地址
 */
var cmsURL = "http://game.publisher.example"

/**
 * @param 测试环境客户管理系统地址
 */
var qaCmsURL = "http://qagame.publisher.example"

/**
 * @param 测试环境登录链接
 */
var qaLoginUrl = "http://203.0.113.10:8018"

/**
 * @param 测试环境上报链接地址
 */
var qaVerifyUrl = "http://203.0.113.10:8019"

/**
 * @param 测试环境支付链接地址
 */
var qaPayLink = "http://qa.www.partner.example/webpay/dist/uspay.html"

/**
 * @param 线上登录链接
 */
var loginUrl = "https://open.publisher.example"

/**
 * @param 线上支付链接地址
 */
var payLink = "https://www.storefront.example/webpay/dist/uspay.html"

/**
 * @param 线上上报链接地址
 */
var verifyUrl = "https://pay.publisher.example"

/**
 * @param 获取客户管理系统地址
 */
var mCmsURL: String = ""
    get() = if (payDebugEnv) qaCmsURL else cmsURL

/**
 * @param 获取登录地址
 */
var mLoginUrl: String = ""
    get() = if (payDebugEnv) qaLoginUrl else loginUrl

/**
 * @param 获取支付地址
 */
var mPayLink: String = ""
    get() = if (payDebugEnv) qaPayLink else payLink

/**
 * @param 服务器地址
 */
var mVerifyServer: String = ""
    get() = if (payDebugEnv) qaVerifyUrl else verifyUrl
