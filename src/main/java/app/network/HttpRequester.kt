/*
 * Posts a string map as a form body to a given address and hands the raw reply text back on the
 * main thread. post checks the network, builds the request, writes its line, headers and body to
 * the file log, then queues it on the shared client. ResponseCallback logs the reply and posts
 * either onSuccess or onError through the main-thread handler.
 */
package app.network

import android.os.Handler
import android.os.Looper
import app.cert.FileLogger
import app.cert.HashUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object HttpRequester {

    /**
     * Bound to the main looper so that ResultCallback methods run on the UI thread, where the
     * UserApi callbacks show dialogs and toasts.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only the most recently queued call is kept, because each post overwrites it.
     */
    private var currentCall: Call? = null

    private fun log(msg: String) {
        FileLogger.log(msg)
    }

    fun post(params: Map<String, String>, url: String, listener: app.network.ResultCallback) {
        log(" ")
        log(" ")
        log(" 发起请求 : ")
        // With no connection, onError runs at once on the caller's thread rather than through
        // mainHandler, and nothing is sent.
        if (!HashUtils.isNetworkConnected) {
            listener.onError("网络连接异常，请检查移动数据或WIFI连接等")
            return
        }
        val formBody = FormBody.Builder()
        // A null value becomes an empty string, and each pair, including the signature, is written
        // to the log as sent.
        params.keys.forEach { k ->
            val value = params.get(k).orEmpty()
            formBody.add(k, value)
            log(" \t\t$k = $value")
        }
        val request = Request.Builder().apply {
            url(url)
            headers(Headers.Builder().build())
            post(formBody.build())
        }.build()
        log(" 请求行 : ")
        log(" \t\tmethod : ${request.method()}")
        log(" \t\turl : ${request.url()}")
        log(" 请求头 : ")
        val header = request.headers()
        header.names().forEach {
            log(" \t\t$it = ${header.get(it)}")
        }
        log(" 请求体 : ")
        log(" \t\t${request.body()}")
        currentCall = ApiEndpoints.client.newCall(request)
        log(" ")
        log(" 响应结果 : ")
        currentCall?.enqueue(ResponseCallback(listener))
    }

    // 请求结果经主线程Handler回调给调用方
    private class ResponseCallback(private val listener: ResultCallback) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            log(" \t\te : ${e.message}")
            mainHandler.post {
                listener.onError("服务异常：${e.message}")
            }
        }

        override fun onResponse(call: Call, response: Response) {
            log(" 响应行 : ")
            log(" \t\tcode : ${response.code()}")
            log(" \t\tmessage : ${response.message()}")
            log(" 响应头 : ")
            val responseHeaders = response.headers()
            responseHeaders.names().forEach {
                log(" \t\t$it = ${responseHeaders.get(it)}")
            }
            log(" 响应体 : ")
            // A body that breaks off while it is read is reported like a failed call.
            val respStr = try { response.body()!!.string() } catch (e: IOException) { return onFailure(call, e) }
            log(" \t\t$respStr")
            mainHandler.post {
                listener.onSuccess(respStr)
            }
            log(" ")
            log(" ")
        }
    }

}
