/*
 * Turns the JSON reply of a certificate issuing request into a CommonResult and, on success,
 * stores the returned certificate fields through StsCacheUtil for the given Activity. onFailure
 * maps a transport error to rtnCode_network. onSuccess fills one result object step by step, lets
 * later steps overwrite its code and message, and hands it to the callback once at the end. Three
 * server codes clear the cache instead of storing anything, and a malformed reply becomes
 * rtnCode_service.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient.hasEmptyArg
import com.ixnetia.sts.callback.CertServiceClient.logError
import com.ixnetia.sts.callback.CertServiceClient.logInfo
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * <pre>
 *     desc    : 证书下发结果
 *
 * </pre>
 */

internal class CertInstallCallback(private val activity: Activity, private val callback: (CommonResult) -> Unit) :
    HttpCallback {

    /**
     * A transport failure passes its message through unchanged with the network code; nothing is
     * cached or cleared.
     */
    override fun onFailure(msg: String) {
        callback(CommonResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onSuccess(json: String) {
        // Every branch below edits this shared result, and the single callback at the end reports
        // whatever state it is left in.
        val result = CommonResult()
        try {
            val jsonObject = JSONObject(json)
            // A missing rtnCode becomes rtnCode_error, which matches neither branch below, so the
            // result keeps that code with the default message.
            val rtnCode =
                if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg =
                if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            result.resultCode = rtnCode
            result.resultMsg = rtnMsg
            if (rtnCode == StsCodeTable.rtnCode_success) {
                // Missing fields default to "", and that is the value the hasEmptyArg check
                // below receives.
                var uniqueId = if (jsonObject.has("uniqueId")) jsonObject.getString("uniqueId") else ""
                var encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                var encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                var signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                var signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                logInfo("uniqueId = $uniqueId")
                logInfo("encCert = $encCert")
                logInfo("encCertInfo = $encCertInfo")
                logInfo("signCert = $signCert")
                logInfo("signCertInfo = $signCertInfo")

                // Only uniqueId, signCert and signCertInfo go to hasEmptyArg. encCert and
                // encCertInfo are stored below even if they are "".
                if (hasEmptyArg(uniqueId, signCert, signCertInfo)) {
                    result.resultCode = StsCodeTable.rtnCode_service_data_empty
                    result.resultMsg = "服务返回数据为空"
                } else {
                    // The five values are written only when the check passes, so a rejected reply
                    // leaves the earlier cached values untouched.
                    StsCacheUtil.setEncCert(activity, encCert)
                    StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                    StsCacheUtil.setUniqueId(activity, uniqueId)
                    StsCacheUtil.setSignCert(activity, signCert)
                    StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                }
            } else if ( rtnCode == 323 ||  rtnCode == 392 ||  rtnCode == 451) {
                // 证书异常：清除本地缓存
                StsCacheUtil.clearCache(activity)
                // The server's code and message are replaced after the cache has already been
                // cleared; for example, {"rtnCode":451} ends here with rtnCode_cert_not_exist.
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            logError(activity, "JSONException e：" + e.message)
            // A JSONException from a malformed body, or from a field of the wrong type such as a
            // non-numeric rtnCode, overwrites any code already set.
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"
        }
        // This runs on every path that ends normally, the catch included, so the callback fires
        // once per reply.
        callback(result)
    }
}
