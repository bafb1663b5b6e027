/*
 * Runs an info-decryption request, with an optional verification flow inherited from AuthFlow when
 * the preprocess result asks for one. startDecrypt stores the data, format, type and callback in
 * the singleton's fields, then either calls dispatchPreprocessed or goes straight to
 * sendDecryptRequest. onFlowResult later resumes from those stored fields. A second startDecrypt
 * before the first finishes replaces them.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 信息解密模块辅助类。
 */
object CertDecryptHelper : AuthFlow() {
    /**
     * Singleton state: each startDecrypt replaces the data and callback used by sendDecryptRequest.
     */
    var decryptCallback: ((CertDecryptResult) -> Unit)? = null
    var dataStr: String = ""
    var dataFormat: String = ""
    var dataType: String = ""

    fun startDecrypt(
        activity: Activity,
        dataStr: String,
        dataFormatStr: String,
        dataTypeStr: String,
        callback: (CertDecryptResult) -> Unit,
        result: PreprocessedResult
    ) {
        // The fields are written before validation, so even a call rejected below leaves its
        // values and callback as the current state.
        this.dataStr = dataStr
        this.dataFormat = dataFormatStr
        this.dataType = dataTypeStr
        decryptCallback = callback

        // dataFormat is not checked, so an empty format still proceeds, while an empty data or
        // type returns rtnCode_no_data.
        if (dataStr.isEmpty() || dataType.isEmpty()) {
            callback(CertDecryptResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
            return
        }

        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback(CertDecryptResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        // Only vpd "1" routes through the inherited flow; any other value sends the request now.
        if ("1" == result.vpd) {
            dispatchPreprocessed(activity, result)
        } else {
            sendDecryptRequest(activity)
        }
    }

    private fun sendDecryptRequest(activity: Activity) {
        // If no callback is stored, the request is skipped without any report.
        val callback = decryptCallback ?: return
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["unique_id"] = StsCacheUtil.getUniqueId(activity)
        params["enc_private_key"] = StsCacheUtil.getEncPrivateKey(activity)
        // Line breaks are stripped, so data wrapped with CR or LF is sent as a single line.
        params["data"] = dataStr.replace("\n", "").replace("\r", "")
        params["data_format"] = dataFormat
        params["data_type"] = dataType
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        CertServiceClient.requestDecrypt(activity, params, callback)
    }

    override fun onFlowResult(activity: Activity, result: CommonResult) {
        // A non-success flow result is reported with the flow's code and message, and no decrypt
        // request is sent.
        if (result.resultCode == StsCodeTable.rtnCode_success) sendDecryptRequest(activity) else decryptCallback?.invoke(CertDecryptResult(result.resultCode, result.resultMsg))
    }
}
