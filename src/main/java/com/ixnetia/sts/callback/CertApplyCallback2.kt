/*
 * Turns the JSON reply to a certificate application into a CommonResult and passes it to the given
 * callback. On a success code with all required fields present, it stores the returned certificate
 * data in StsCacheUtil for the activity. Three specific error codes clear that cache instead. As
 * the listener of HttpClient.post, both methods run on the main thread after the loading dialog
 * has been dismissed.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CertApplyCallback2(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : HttpCallback {

    /**
     * The callback runs exactly once here, on every path, including the parse-error path.
     */
    override fun onSuccess(json: String) {
        val commonResult = CommonResult()
        try {
            val jsonObject = JSONObject(json)
            // A missing rtnCode becomes rtnCode_error. A rtnCode that is not an int makes getInt
            // throw, which leads to the JSONException branch.
            commonResult.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            commonResult.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"

            if (commonResult.resultCode == StsCodeTable.rtnCode_success) {
                // Absent fields become "", so the empty check below treats missing and empty
                // values the same way.
                val uniqueId = if (jsonObject.has("uniqueId")) jsonObject.getString("uniqueId") else ""
                val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                val signPrivateKey = if (jsonObject.has("signPrivateKey")) jsonObject.getString("signPrivateKey") else ""

                // signPrivateKey is read but deliberately left out of these log lines.
                CertServiceClient.logInfo("uniqueId = $uniqueId")
                CertServiceClient.logInfo("encCert = $encCert")
                CertServiceClient.logInfo("encCertInfo = $encCertInfo")
                CertServiceClient.logInfo("signCert = $signCert")
                CertServiceClient.logInfo("signCertInfo = $signCertInfo")

                // Only these four fields are required. encCert and encCertInfo may be empty and
                // are then cached as "".
                if (CertServiceClient.hasEmptyArg(uniqueId, signCert, signCertInfo, signPrivateKey)) {
                    commonResult.resultCode = StsCodeTable.rtnCode_service_data_empty
                    commonResult.resultMsg = "服务返回数据为空"
                } else {
                    // Nothing is written to the cache unless all required fields are present.
                    StsCacheUtil.setEncCert(activity, encCert)
                    StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                    StsCacheUtil.setUniqueId(activity, uniqueId)
                    StsCacheUtil.setSignCert(activity, signCert)
                    StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                    StsCacheUtil.setSignPrivateKey(activity, signPrivateKey)
                }
            } else if (commonResult.resultCode == 323
                || commonResult.resultCode == 392
                || commonResult.resultCode == 451
            ) {
                // For these three codes the cache is wiped and the code is replaced with
                // rtnCode_cert_not_exist, so callers handle a single code. Any other failure code
                // and message pass through unchanged.
                StsCacheUtil.clearCache(activity)
                commonResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                commonResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertServiceClient.logError(activity, "JSONException e：" + e.message)
            // Overwrites any code or message already parsed, so a partly parsed reply still
            // reports rtnCode_service.
            commonResult.resultCode = StsCodeTable.rtnCode_service
            commonResult.resultMsg = "服务异常"
        }

        callback.invoke(commonResult)
    }

    override fun onFailure(msg: String) {
        // Transport failures keep HttpClient's message and always use rtnCode_network.
        callback.invoke(CommonResult(StsCodeTable.rtnCode_network, msg))
    }
}
