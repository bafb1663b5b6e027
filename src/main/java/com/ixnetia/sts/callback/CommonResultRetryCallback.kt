/*
 * Produces a CommonResult from a server reply with the same code mapping as CommonResultCallback
 * and hands it to the caller's lambda. Network failures carry rtnCode_network. Codes 323, 392 and
 * 451 clear all cached data before being reported as rtnCode_cert_not_exist.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * 通用结果回调
 */
class CommonResultRetryCallback(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : HttpCallback {

    override fun onFailure(msg: String) {
        // 网络异常
        val result = CommonResult()
        result.resultCode = StsCodeTable.rtnCode_network
        result.resultMsg = msg
        callback.invoke(result)
    }

    override fun onSuccess(json: String) {
        val result = CommonResult()
        try {
            val jsonObject = JSONObject(json)
            // A missing rtnCode yields rtnCode_error; a present but non-numeric one throws
            // JSONException and ends in the catch block.
            result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else
                StsCodeTable.rtnCode_error
            result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else
                "服务返回参数为空"

            // Example: rtnCode 451 triggers clearCache, and the result leaves with
            // rtnCode_cert_not_exist and the re-apply message.
            if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                // 清除所有缓存
                StsCacheUtil.clearCache(activity)

                // 要求重新申请证书
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            // Any message already read from rtnMsg is replaced by the fixed service-error text.
            e.printStackTrace()
            CertServiceClient.logError(activity, "JSONException e：${e.message}")

            // 解析异常
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"
        }

        // 回调客户端
        callback.invoke(result)
    }
}
