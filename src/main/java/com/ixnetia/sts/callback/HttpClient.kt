/*
 * Sends a URL-encoded form POST that carries an MD5 signature and hands the outcome to an
 * HttpCallback. The network check and loading dialog run on the caller's thread. Signing, the
 * connection, the upload and the read then run on a new thread. Every result that comes from that
 * thread is posted through a main-looper Handler, which first dismisses the shared loading dialog
 * and then calls the listener. So listeners run on the main thread with no dialog showing.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.util.StsLogUtil
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

internal object HttpClient {
    /**
     * Created on first use of this object and bound to the main looper, so posted results always
     * reach the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * postParams is changed in place on the background thread: secret_key is removed and signature
     * is added. Callers should not read or reuse the map while the request is running.
     */
    fun post(
        activity: Activity,
        postParams: MutableMap<String, String>,
        url: String,
        listener: HttpCallback
    ) {
        val isNetworkConnected = StsBaseUtil.isNetworkConnected(activity)
        // With no network, the listener gets onFailure synchronously on the caller's thread and no
        // dialog is shown.
        if (!isNetworkConnected) {
            logError(activity, "网络连接异常")
            listener.onFailure("网络连接异常")
            return
        }

        // Any dialog already showing is dismissed first, so only one is open at a time.
        StsLoadingDialogUtil.dismissDialog()
        StsLoadingDialogUtil.showDialog(activity, "", false, null)

        thread {
            val builder = StringBuilder()
            // The secret is taken out so that it is used in the signature but never sent. If the
            // key is absent, Kotlin's nullable string concatenation puts the text "null" into the
            // signed string.
            val appSecretKey: String? = postParams["secret_key"]
            postParams.remove("secret_key")
            for (key in postParams.keys) {
                val value = postParams[key]
                postParams[key] = value ?: ""
            }
            // The signature is computed before it is added to the map, so it never signs itself.
            postParams["signature"] =
                StsBaseUtil.getMd5Str(appSecretKey + StsBaseUtil.sortList(postParams))
            logInfo(" ")
            logInfo("发送 \r\n")
            logInfo(url)
            var reader: BufferedReader? = null
            var connection: HttpURLConnection? = null

            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Connect timeout is 5 s. Read timeout is 60 s for any URL containing "certApply",
                // such as ApiUrls.certApplyUrl, and 30 s for all others.
                connection.connectTimeout = 5000
                if (url.contains("certApply")) {
                    connection.readTimeout = 60000 //60秒
                } else {
                    connection.readTimeout = 30000
                }
                connection.doOutput = true
                connection.doInput = true
                connection.useCaches = false
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val out = DataOutputStream(connection.outputStream)
                val buffer = StringBuilder()
                // Builds a body like "a=1&b=x%20y&signature=...&". Only values are encoded, keys
                // are sent raw, and the trailing '&' is left in place.
                for (key in postParams.keys) {
                    val value = postParams[key]
                    logInfo("$key = $value")
                    buffer.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"))
                        .append("&")
                }
                // writeBytes keeps only the low byte of each char. Encoded values are ASCII, so
                // this is exact only while the keys are ASCII too.
                out.writeBytes(buffer.toString())
                out.flush()
                out.close()
                val responseCode = connection.responseCode
                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // goes to onFailure with the code and the server's message.
                if (responseCode == 200) {
                    reader = BufferedReader(InputStreamReader(connection.inputStream))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        builder.append(line)
                    }
                    logInfo("接收 \r\n")
                    val resultJson = builder.toString()
                    logInfo("resultJson = $resultJson")
                    postSuccess(listener, resultJson)
                } else {
                    logError(
                        activity,
                        "服务连接异常：" + responseCode
                    )
                    logError(
                        activity,
                        "错误信息：" + connection.responseMessage
                    )
                    postFailure(
                        listener,
                        "服务连接异常：" + responseCode + connection.responseMessage
                    )
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                logError(
                    activity,
                    "UnsupportedEncodingException : " + e.message
                )
                postFailure(listener, "编码异常：" + e.message)
            } catch (e: ProtocolException) {
                e.printStackTrace()
                logError(
                    activity,
                    "ProtocolException : " + e.message
                )
                postFailure(listener, "协议异常：" + e.message)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                logError(
                    activity,
                    "MalformedURLException : " + e.message
                )
                postFailure(listener, "URL异常：" + e.message)
            } catch (e: IOException) {
                e.printStackTrace()
                logError(activity, "IOException : " + e.message)
                // Only an exception whose message is exactly "timeout" is reported as a timeout.
                // Every other IOException message is passed through.
                if ("timeout" == e.message) {
                    postFailure(listener, "连接超时")
                } else {
                    postFailure(listener, "IO异常：" + e.message)
                }
            } finally {
                // Runs on both success and failure. A failure to close is only logged and never
                // reaches the listener.
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    logError(
                        activity,
                        "IOException_Close : " + e.message
                    )
                }
                connection?.disconnect()
            }
        }
    }

    private fun logInfo(message: String) {
        StsLogUtil.logI(message)
    }

    private fun logError(ctx: Context, message: String) {
        StsLogUtil.logE(ctx, message)
    }

    private fun postSuccess(listener: HttpCallback, jsonString: String) {
        // Dismissing before the listener runs lets the listener show its own dialog without it
        // being closed straight away.
        mainHandler.post {
            StsLoadingDialogUtil.dismissDialog()
            listener.onSuccess(jsonString)
        }
    }

    private fun postFailure(listener: HttpCallback, msg: String) {
        // Mirrors postSuccess, so the dialog is closed on every background outcome.
        mainHandler.post {
            StsLoadingDialogUtil.dismissDialog()
            listener.onFailure(msg)
        }
    }
}
