/*
 * Parses a pkcache reply into a PKCacheResult, applies the same 323/392/451 cache reset as the
 * other result callbacks, and reads the token from the key token. After parsing, onSuccess turns
 * off the PK-cache dialog hint flag before invoking the lambda, whether parsing worked or hit a
 * JSONException.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * pkcache
 */
class PKCacheResultCallback(
    private val activity: Activity,
    private val callback: (PKCacheResult) -> Unit
) : HttpCallback {

    /**
     * The dialog hint flag is left untouched on a network failure; only onSuccess clears it.
     */
    override fun onFailure(msg: String) {
        // 网络异常
        callback.invoke(PKCacheResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onSuccess(json: String) {
        val result = PKCacheResult()
        try {
            val jsonObject = JSONObject(json)
            result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else
                StsCodeTable.rtnCode_error
            result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else
                "服务返回参数为空"
            // The key here is token, while CertSignResultCallback reads token2; a missing key
            // gives an empty token.
            result.token = if (jsonObject.has("token")) jsonObject.getString("token") else ""

            // Example: rtnCode 323 clears the cache and returns rtnCode_cert_not_exist; the token
            // read just before is kept in the result.
            if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                // 清除所有缓存
                StsCacheUtil.clearCache(activity)

                // 要求重新申请证书
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            // Execution continues past this block, so the hint flag is still cleared and the
            // lambda still receives the service error.
            e.printStackTrace()
            CertServiceClient.logError(activity, "JSONException e：${e.message}")

            // 解析异常
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"
        }

        // 取消彈框
        StsCacheUtil.setPKCacheDialogHintFlag(activity, false)

        // 回调客户端
        callback.invoke(result)
    }
}
