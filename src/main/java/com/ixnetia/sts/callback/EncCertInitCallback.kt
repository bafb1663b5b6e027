/*
 * Stores the encryption and signing certificate material returned by the server, then reports
 * success or failure to the NetworkCallback. Only on rtnCode_success does onSuccess read uniqueId,
 * the two certificates, their info strings and their private keys. The seven values are written
 * through StsCacheUtil before onNetworkSuccess, so a caller reacting to success finds them cached.
 * A failing rtnCode, missing required fields and parse errors each end in onNetworkFailure without
 * any cache writes.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * 证书信息（encCert、signCert 等）回调
 */
class EncCertInitCallback(
    private val activity: Activity,
    private val callback: NetworkCallback
) : HttpCallback {

    override fun onFailure(msg: String) {
        // 网络异常
        callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
    }

    override fun onSuccess(json: String) {
        try {
            val jsonObject = JSONObject(json)
            // A missing rtnCode gives rtnCode_error and skips the certificate fields entirely.
            val resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode")
                    else StsCodeTable.rtnCode_error
            val resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg")
                    else "服务返回参数为空"

            if (resultCode == StsCodeTable.rtnCode_success) {
                // 获取返回的证书信息
                val uniqueId = if (jsonObject.has("uniqueId")) jsonObject.getString("uniqueId") else ""
                val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                val encPrivateKey = if (jsonObject.has("encPrivateKey")) jsonObject.getString("encPrivateKey") else ""
                val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                val signPrivateKey = if (jsonObject.has("signPrivateKey")) jsonObject.getString("signPrivateKey") else ""
                // uniqueId, both certificates and both info strings are logged; neither private
                // key is passed to logInfo.
                CertServiceClient.logInfo("uniqueId = $uniqueId")
                CertServiceClient.logInfo("encCert = $encCert")
                CertServiceClient.logInfo("encCertInfo = $encCertInfo")
                CertServiceClient.logInfo("signCert = $signCert")
                CertServiceClient.logInfo("signCertInfo = $signCertInfo")

                // Only uniqueId, signCert, signCertInfo and signPrivateKey go to hasEmptyArg and
                // the enc fields do not, so a reply lacking encCert still stores an empty encCert
                // and reports success.
                if (!CertServiceClient.hasEmptyArg(uniqueId, signCert, signCertInfo, signPrivateKey)) {
                    StsCacheUtil.setEncCert(activity, encCert)
                    StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                    StsCacheUtil.setEncPrivateKey(activity, encPrivateKey)
                    StsCacheUtil.setUniqueId(activity, uniqueId)
                    StsCacheUtil.setSignCert(activity, signCert)
                    StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                    StsCacheUtil.setSignPrivateKey(activity, signPrivateKey)

                    // 获取成功，回调客户端
                    callback.onNetworkSuccess(resultCode, resultMsg)
                } else {
                    // 缺失必要信息
                    callback.onNetworkFailure(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                }
            } else {
                // 返回失败
                callback.onNetworkFailure(resultCode, resultMsg)
            }
        } catch (e: JSONException) {
            // Reached on malformed JSON or a non-numeric rtnCode; the reply's own message is
            // dropped and the caller gets rtnCode_service.
            e.printStackTrace()
            CertServiceClient.logError(activity, "JSONException e：${e.message}")

            // 解析异常
            callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
        }
    }
}
