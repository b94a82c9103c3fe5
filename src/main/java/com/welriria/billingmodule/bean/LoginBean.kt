/*
 * Holds a login reply: a status, a message and a nested Data with the access token details.
 */
package com.welriria.billingmodule.bean

class LoginBean(var status: Int, var msg: String, var data: Data) {
    class Data(
        var uid: String,
        var client_id: String, var access_token: String,
        var expires: String, var scope: String, var access_lifetime: String
    )
}
