/*
 * Builds a CertSignResult from a signing reply and hands it to the caller's lambda, from onFailure
 * with the network code or once at the end of onSuccess. onSuccess copies rtnCode, rtnMsg,
 * signData, signCert and token2 into the result, then may rewrite the code. A success with nothing
 * signed becomes a data-empty error, and codes 323, 392 or 451 wipe the cache and become
 * cert-not-exist.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * signData && signCert 结果回调
 */
class CertSignResultCallback(
    private val activity: Activity,
    private val callback: (CertSignResult) -> Unit
) : HttpCallback {

    override fun onFailure(msg: String) {
        // 网络异常
        callback.invoke(CertSignResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onSuccess(json: String) {
        // Created before the try so that the catch block can fill in the service error and the
        // single invoke at the end still runs.
        val result = CertSignResult()
        try {
            val jsonObject = JSONObject(json)
            result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else
                StsCodeTable.rtnCode_error
            result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else
                "服务返回参数为空"
            result.signData = if (jsonObject.has("signData")) jsonObject.getString("signData") else ""
            result.signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
            // The token is read from the key token2, not token; any absent key leaves an empty
            // string.
            result.token = if (jsonObject.has("token2")) jsonObject.getString("token2") else ""

            // Success is downgraded only when both fields are empty; one non-empty field is
            // enough, e.g. signData "abc" with signCert "" stays successful.
            if (result.resultCode == StsCodeTable.rtnCode_success && TextUtils.isEmpty(result.signData) && TextUtils.isEmpty(result.signCert)) {
                // signData 与 signCert 均为空
                result.resultCode = StsCodeTable.rtnCode_service_data_empty
                result.resultMsg = "服务返回数据为空"
            } else {
                // These three server codes clear every cached value via clearCache and are
                // replaced by rtnCode_cert_not_exist, so the caller never sees the raw code.
                if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                    // 清除所有缓存
                    StsCacheUtil.clearCache(activity)

                    // 要求重新申请证书
                    result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    result.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            }
        } catch (e: JSONException) {
            // Fields copied before the failure stay in result, but the code and message are
            // overwritten with the service error.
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
