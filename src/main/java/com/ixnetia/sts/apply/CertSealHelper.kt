/*
 * Runs an electronic-seal request, optionally after the verification flow inherited from AuthFlow
 * when the preprocess flag vps is "1". startSeal stores pn and the callback in singleton fields.
 * sendSealRequest then builds the request, either at once or from onFlowResult once the flow
 * reports success.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 电子签章模块辅助类。
 */
object CertSealHelper : AuthFlow() {
    var sealCallback: ((CertSealResult) -> Unit)? = null
    var pn: String = ""

    fun startSeal(
        activity: Activity,
        pn: String,
        callback: (CertSealResult) -> Unit,
        result: PreprocessedResult
    ) {
        this.pn = pn
        sealCallback = callback

        // There is no data check here; only the PIN reset status can stop the call before routing.
        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback(CertSealResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        if ("1" == result.vps) {
            dispatchPreprocessed(activity, result)
        } else {
            sendSealRequest(activity)
        }
    }

    private fun sendSealRequest(activity: Activity) {
        val callback = sealCallback ?: return
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["pn"] = pn
        // type is fixed at "1". data_id and data_base64 take the cached unique id and sign private
        // key rather than any caller data.
        params["type"] = "1"
        params["data_id"] = StsCacheUtil.getUniqueId(activity)
        params["data_base64"] = StsCacheUtil.getSignPrivateKey(activity)
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        CertServiceClient.requestSeal(activity, params, callback)
    }

    override fun onFlowResult(activity: Activity, result: CommonResult) {
        // On failure the flow's code and message are reported and no seal request is made.
        if (result.resultCode == StsCodeTable.rtnCode_success) sendSealRequest(activity) else sealCallback?.invoke(CertSealResult(result.resultCode, result.resultMsg))
    }
}
