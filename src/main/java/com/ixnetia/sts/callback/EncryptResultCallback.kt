/*
 * Turns the reply of an encryption request into a CertEncryptResult that carries encData. One
 * result object is filled, possibly overwritten, and passed to the callback once. Three server
 * codes clear the local cache and become rtnCode_cert_not_exist, and malformed JSON becomes
 * rtnCode_service.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient.logError
import android.text.TextUtils
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * <pre>
 *     desc    : 加密结果回调
 *
 * </pre>
 */

internal class EncryptResultCallback(private val activity: Activity, private val callback: (CertEncryptResult) -> Unit) :
    HttpCallback {

    override fun onFailure(msg: String) {
        // On a network failure the encrypted data is "".
        callback(CertEncryptResult(StsCodeTable.rtnCode_network, msg, ""))
    }

    override fun onSuccess(json: String) {
        val result = CertEncryptResult()
        try {
            val jsonObject = JSONObject(json)
            val rtnCode =
                if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg =
                if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            val encData =
                if (jsonObject.has("encData")) jsonObject.getString("encData") else ""
            result.resultCode = rtnCode
            result.resultMsg = rtnMsg
            // encData is copied before the code is checked, so a failure reply that still includes
            // encData passes it on to the caller.
            result.encryptData = encData
            if (rtnCode == StsCodeTable.rtnCode_success) {
                // A success with an empty or missing encData is downgraded to
                // rtnCode_service_data_empty, and encryptData stays "".
                if (TextUtils.isEmpty(encData)) {
                    result.resultCode = StsCodeTable.rtnCode_service_data_empty
                    result.resultMsg = "服务返回数据为空"
                }
            } else if (rtnCode == 323 ||  rtnCode == 392 ||  rtnCode == 451) {
                // 证书异常：清除本地缓存
                StsCacheUtil.clearCache(activity)
                // The result reports rtnCode_cert_not_exist, while encryptData keeps whatever the
                // reply held.
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            logError(activity, "JSONException e：" + e.message)
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"
        }
        callback(result)
    }
}
