/*
 * Sends a POST request to the URL given to setUrl on a shared worker pool and passes the response
 * text to a ResponseCallback. postForm packs device and build details into a map that postAsync
 * places in the URL query, while the caller's map becomes the form body; buildQuery encodes both.
 * A 200 status goes to onSuccess, and any other status or exception goes to onFailure.
 */
package com.welriria.billingmodule.utils

import android.content.ContentValues.TAG
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpRequest {

  private var url: String = ""

  /**
   * Returns this, so setUrl can be chained before postForm; url must be set before the task runs,
   * or the request fails.
   */
  fun setUrl(url: String) = apply {
    this.url = url
  }

  interface ResponseCallback {
    fun onSuccess(result: String)
    fun onFailure(result: String)
  }

  fun postForm(paramsMap: HashMap<String, String>, callback: ResponseCallback) {
    val formHeaders = hashMapOf<String, String>()
    formHeaders["Content-Type"] = "application/json"
    formHeaders["mcc"] = DeviceInfo.mcc
    formHeaders["mnc"] = DeviceInfo.mnc
    formHeaders["brand"] = Build.BRAND
    formHeaders["model"] = Build.MODEL
    formHeaders["cl"] = DeviceInfo.cl
    formHeaders["apilevel"] = Build.VERSION.SDK_INT.toString()
    formHeaders["ver"] = DeviceInfo.ver
    formHeaders["sdkver"] = DeviceInfo.sdkver
    // These header entries end up in the URL query string, not as HTTP headers.
    postAsync(formHeaders, paramsMap, callback)
  }

  /**
   * @param data 拼接到url上的参数
   * @param paramsMap 请求体参数(格式:key1=value1&key2=value2)
   * @param callback 请求结果回调
   */
  fun postAsync(data: HashMap<String, String>, paramsMap: HashMap<String, String>, callback: HttpRequest.ResponseCallback) {
    // Callbacks run on this pool thread, not the main thread.
    ThreadPools.getFixedThreadPool().execute {
      try {
        if (url.isEmpty()) {
          throw RuntimeException("unitysdk url is empty , please call setUrl() first")
        }

        val query = buildQuery(data)

        val openConn = URL("$url?$query").openConnection() as HttpURLConnection
        openConn.connectTimeout = 30000
        openConn.readTimeout = 30000
        openConn.doOutput = true
        openConn.doInput = true
        openConn.useCaches = false
        openConn.requestMethod = "POST"
        openConn.instanceFollowRedirects = true
        openConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        openConn.connect()

        val stream = DataOutputStream(openConn.outputStream)
        val param = buildQuery(paramsMap)
        stream.write(param.toByteArray())
        stream.flush()
        stream.close()

        // A null errorStream gives an empty string from readStream.
        val responseText = readStream(if (openConn.responseCode == HttpURLConnection.HTTP_OK) openConn.inputStream else openConn.errorStream)

        // Only exactly 200 counts as success; for example, 201 or 204 goes to onFailure.
        if (openConn.responseCode == HttpURLConnection.HTTP_OK) {
          callback.onSuccess(responseText);
          Log.e(TAG, "Post方式请求成功，result--->$responseText")
        } else {
          callback.onFailure(responseText)
          Log.e(TAG, "Post方式请求失败")
        }
        openConn.disconnect()
      } catch (e: Exception) {
        Log.e(TAG, e.toString())
        callback.onFailure(e.toString())
      }
    }
  }

  /**
   * Joins entries as key=value with &, URL-encoding only the values in UTF-8, in HashMap iteration
   * order; for example, a mapped to "x y" gives a=x+y, and an empty map gives an empty string.
   */
  fun buildQuery(data: HashMap<String, String>): String {
    val query = StringBuilder()
    var index = 0
    data.keys.forEach { key ->
      if (index > 0) {
        query.append("&")
      }
      query.append(
          String.format("%s=%s", key, URLEncoder.encode(data[key], "utf-8"))
      )
      index++
    }
    return query.toString()
  }

  fun readStream(input: InputStream?): String {
    val out = ByteArrayOutputStream()
    try {
      input?.use { i ->
        out.use { o ->
          while (true) {
            val input = i.read()
            if (input == -1) break
            o.write(input)
          }
        }
      }
    } catch (e: Throwable) {
      e.printStackTrace()
      // Any read error reaches the caller as an IOException; in postAsync it lands in the catch
      // block and goes to onFailure.
      throw IOException("read failed", e)
    }
    return String(out.toByteArray())
  }
}
