package app.network

import android.os.Handler
import android.os.Looper
import app.cert.FileLogger
import app.cert.HashUtils
import g.a0
import g.e_2
import g.f_2
import g.p
import g.r
import g.y
import java.io.IOException

object HttpRequester {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentCall: e_2? = null

    private fun log(msg: String) {
        FileLogger.instance.logInfo(msg)
    }

    fun post(params: Map<String, String>, url: String, listener: app.network.ResultCallback) {
        log(" ")
        log(" ")
        log(" 发起请求 : ")
        if (!HashUtils.getInstance().isNetworkConnected()) {
            listener.onError("网络连接异常，请检查移动数据或WIFI连接等")
            return
        }
        val formBody = p.b_2()
        params.keys.forEach { k ->
            val value = params.get(k).orEmpty()
            formBody.a(k, value)
            log(" \t\t$k = $value")
        }
        val request = y.b_2().apply {
            b(url)
            a(r.b_2().a())
            a(formBody.a())
        }.a()
        log(" 请求行 : ")
        log(" \t\tmethod : ${request.e()}")
        log(" \t\turl : ${request.g()}")
        log(" 请求头 : ")
        val header = request.c()
        header.a().forEach {
            log(" \t\t$it = ${header.a(it)}")
        }
        log(" 请求体 : ")
        log(" \t\t${request.a()}")
        currentCall = ApiEndpoints.client.a(request)
        log(" ")
        log(" 响应结果 : ")
        currentCall?.a(ResponseCallback(listener))
    }

    // 请求结果经主线程Handler回调给调用方
    private class ResponseCallback(private val listener: ResultCallback) : f_2 {
        override fun a(call: e_2, e: IOException) {
            log(" \t\te : ${e.message}")
            mainHandler.post {
                listener.onError("服务异常：${e.message}")
            }
        }

        override fun a(call: e_2, response: a0) {
            log(" 响应行 : ")
            log(" \t\tcode : ${response.c()}")
            log(" \t\tmessage : ${response.f()}")
            log(" 响应头 : ")
            val responseHeaders = response.e()
            responseHeaders.a().forEach {
                log(" \t\t$it = ${responseHeaders.a(it)}")
            }
            log(" 响应体 : ")
            val respStr = response.a().s()
            log(" \t\t$respStr")
            mainHandler.post {
                listener.onSuccess(respStr)
            }
            log(" ")
            log(" ")
        }
    }

}
