/*
 * Runs a signature request shaped like CertLoginHelper, but keyed on vps instead of vpl and with a
 * stricter input check. startSign stores data, format, type, pn and the callback in singleton
 * fields. From kii, ksit and vps it then chooses dispatchPreprocessed, startPkFlow or an immediate
 * proceedWithToken. onFlowResult resumes after verification using the saved kiiFlag and tokenTime.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 签名认证模块辅助类。
 */
object CertSignHelper : PkDialogFlow() {
    var signCallback: ((CertSignResult) -> Unit)? = null
    var dataStr: String = ""
    var dataFormat: String = ""
    var dataType: String = ""
    var pn: String = ""
    var kiiFlag: String = ""
    var tokenTime: String = ""

    fun startSign(
        activity: Activity,
        dataStr: String,
        dataFormatStr: String,
        dataTypeStr: String,
        pn: String,
        callback: (CertSignResult) -> Unit,
        result: PreprocessedResult
    ) {
        this.dataStr = dataStr
        this.dataFormat = dataFormatStr
        this.dataType = dataTypeStr
        this.pn = pn
        signCallback = callback

        // Data, format and type must all be non-empty; any empty one returns rtnCode_no_data.
        if (dataStr.isEmpty() || dataFormat.isEmpty() || dataType.isEmpty()) {
            callback(CertSignResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
            return
        }

        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback(CertSignResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        val vps = result.vps
        kiiFlag = result.kii
        tokenTime = result.kit
        val ksit = result.ksit

        // Example: kii "1", ksit "0", vps "0" starts the PK flow with tokenTime. Kii "0" with vps
        // "1" runs the verification flow, whose success then sends with token time "-1".
        if (kiiFlag == "1") {
            if (ksit == "0") {
                if (vps == "1") {
                    dispatchPreprocessed(activity, result)
                } else {
                    startPkFlow(activity, tokenTime)
                }
            } else {
                proceedWithToken(activity, "-1", false)
            }
        } else {
            if (vps == "1") {
                dispatchPreprocessed(activity, result)
            } else {
                proceedWithToken(activity, "-1", false)
            }
        }
    }

    /**
     * Builds the same request as login but omits version and equipment_type, and sends it through
     * requestSign.
     */
    override fun proceedWithToken(activity: Activity, time: String, attach: Boolean) {
        val callback = signCallback ?: return
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["unique_id"] = StsCacheUtil.getUniqueId(activity)
        params["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
        params["data"] = dataStr.replace("\n", "").replace("\r", "")
        params["data_format"] = dataFormat
        params["data_type"] = dataType
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["token_time"] = time
        params["pn"] = pn
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // Example: attach false yields "false|false".
        val tokenAttach = "false|" + (if (attach) "true" else "false")
        params["token_attach"] = tokenAttach
        CertServiceClient.requestSign(activity, params, callback)
    }

    override fun onFlowResult(activity: Activity, result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_success) {
            // A successful verification with kii "1" still goes through the PK flow before
            // signing.
            if (kiiFlag == "1") {
                startPkFlow(activity, tokenTime)
            } else {
                proceedWithToken(activity, "-1", false)
            }
        } else {
            signCallback?.invoke(CertSignResult(result.resultCode, result.resultMsg))
        }
    }
}
