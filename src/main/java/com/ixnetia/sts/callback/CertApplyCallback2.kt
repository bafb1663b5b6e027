package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CertApplyCallback2(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : HttpCallback {

    override fun onSuccess(json: String) {
        val commonResult = CommonResult()
        try {
            val o = JSONObject(json)
            commonResult.resultCode = if (o.has("rtnCode")) o.getInt("rtnCode") else 10203
            commonResult.resultMsg = if (o.has("rtnMsg")) o.getString("rtnMsg") else "服务返回参数为空"

            if (commonResult.resultCode == 1) {
                val uniqueId = if (o.has("uniqueId")) o.getString("uniqueId") else ""
                val encCert = if (o.has("encCert")) o.getString("encCert") else ""
                val encCertInfo = if (o.has("encCertInfo")) o.getString("encCertInfo") else ""
                val signCert = if (o.has("signCert")) o.getString("signCert") else ""
                val signCertInfo = if (o.has("signCertInfo")) o.getString("signCertInfo") else ""
                val signPrivateKey = if (o.has("signPrivateKey")) o.getString("signPrivateKey") else ""

                CertServiceClient.logInfo("uniqueId = $uniqueId")
                CertServiceClient.logInfo("encCert = $encCert")
                CertServiceClient.logInfo("encCertInfo = $encCertInfo")
                CertServiceClient.logInfo("signCert = $signCert")
                CertServiceClient.logInfo("signCertInfo = $signCertInfo")

                val strings = arrayOf(uniqueId, signCert, signCertInfo, signPrivateKey)
                if (CertServiceClient.hasEmptyArg(*strings)) {
                    commonResult.resultCode = 10204
                    commonResult.resultMsg = "服务返回数据为空"
                } else {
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
                StsCacheUtil.clearCache(activity)
                commonResult.resultCode = 10502
                commonResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertServiceClient.logError(activity, "JSONException e：" + e.message)
            commonResult.resultCode = 10201
            commonResult.resultMsg = "服务异常"
        }

        callback.invoke(commonResult)
    }

    override fun onFailure(msg: String) {
        callback.invoke(CommonResult(10202, msg))
    }
}
