/*
 * Takes a scanned-code signing request from its preprocessed routing flags, through an optional
 * identity check and an optional PK token step, to a final server request. startScanSign stores
 * the callback, scan info and kii/kit codes in companion fields. It then calls
 * dispatchPreprocessed (whose result returns through onFlowResult), startPkFlow (which ends in
 * proceedWithToken) or proceedWithToken directly. The companion fields are shared by all
 * instances, and proceedWithToken and onFlowResult read them instead of parameters. So
 * startScanSign must run before either of those.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 扫码签名验证流转。
 *
 * 实现 startScanSign 业务方法的后续分发逻辑。
 */
class ScanVerifyFlow : PkDialogFlow() {

    companion object {
        private var pendingCallback: ((CommonResult) -> Unit)? = null
        private var scanInfo: StsScanInfo? = null
        private var kiiCode: String = ""
        private var kitCode: String = ""

        @JvmStatic
        val instance = ScanVerifyFlow()
    }

    fun startScanSign(
        activity: Activity,
        scanInfo: StsScanInfo,
        callback: (CommonResult) -> Unit,
        result: PreprocessedResult
    ) {
        pendingCallback = callback
        Companion.scanInfo = scanInfo

        // A reviewed reset status stops signing at once: the caller gets rtnCode_reviewing and no
        // routing happens. The callback and scan info have already been stored by then.
        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback(CommonResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        // Any exception while reading the preprocessed fields or starting a branch is reported to
        // the caller as rtnCode_no_data.
        try {
            val vpl = result.vpl
            kiiCode = result.kii
            kitCode = result.kit
            val ksit = result.ksit

            // Routing: kii "1", ksit "0", vpl "1" runs the identity check and then the PK flow via
            // onFlowResult. kii "1", ksit "0", any other vpl runs the PK flow only. kii "1" with
            // ksit not "0" sends the request with token "-1". Any other kii runs the identity
            // check when vpl is "1", else sends the request directly.
            if ("1" == kiiCode) {
                if ("0" == ksit) {
                    if ("1" == vpl) {
                        dispatchPreprocessed(activity, result)
                    } else {
                        startPkFlow(activity, kitCode)
                    }
                } else {
                    proceedWithToken(activity, "-1", false)
                }
            } else {
                if ("1" == vpl) {
                    dispatchPreprocessed(activity, result)
                } else {
                    proceedWithToken(activity, "-1", false)
                }
            }
        } catch (e: Exception) {
            callback(CommonResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
        }
    }

    override fun proceedWithToken(activity: Activity, tokenTime: String, tokenAttach: Boolean) {
        // Without a stored callback there is no one to report to, so no request is sent.
        val cb = pendingCallback ?: return
        val paramMap = java.util.HashMap<String, String>()
        paramMap["app_key"] = StsCacheUtil.getAppKey(activity)
        paramMap["secret_key"] = StsCacheUtil.getSecretKey(activity)
        paramMap["qcid"] = scanInfo?.qcid ?: ""
        paramMap["type"] = scanInfo?.type ?: ""
        paramMap["flag"] = scanInfo?.flag ?: ""
        paramMap["pn"] = scanInfo?.pn ?: ""
        paramMap["nonce"] = StsBaseUtil.getRandomNumber()
        paramMap["time"] = System.currentTimeMillis().toString()
        paramMap["version"] = StsConTable.sdk_version
        paramMap["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        paramMap["equipment_type"] = StsConTable.equipment_type
        paramMap["unique_id"] = StsCacheUtil.getUniqueId(activity)
        paramMap["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
        paramMap["token_time"] = tokenTime
        // The first part is fixed: tokenAttach true gives "false|true", false gives "false|false".
        paramMap["token_attach"] = String.format("false|%s", if (tokenAttach) "true" else "false")
        // Missing scan fields become empty strings, and the server result goes straight to the
        // caller's callback.
        CertServiceClient.requestUrlPlain(activity, paramMap, scanInfo?.url ?: "", cb)
    }

    override fun onFlowResult(activity: Activity, result: CommonResult) {
        // 1 成功继续，其他则错误，不继续后续流程，返回错误结果
        if (result.resultCode == StsCodeTable.rtnCode_success) {
            // After a successful check, the stored kii code decides whether the PK step follows;
            // kitCode is the value saved in startScanSign.
            if ("1" == kiiCode) {
                startPkFlow(activity, kitCode)
            } else {
                proceedWithToken(activity, "-1", false)
            }
        } else {
            // A failed check ends the flow, and its result is handed back unchanged.
            pendingCallback?.invoke(result)
        }
    }
}
