/*
 * Runs a login-signing request for the data passed to startLogin, possibly after a verification
 * flow and a PK flow inherited from PkDialogFlow. startLogin stores its inputs in singleton
 * fields, validates them and picks a path from the preprocess flags kii, ksit and vpl.
 * proceedWithToken builds and sends the request. onFlowResult resumes after verification. kiiFlag
 * and tokenTime are kept in fields because onFlowResult needs them after startLogin has returned.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 登录签名模块辅助类。
 */
object CertLoginHelper : PkDialogFlow() {
    /**
     * Overwritten by each startLogin and read by proceedWithToken.
     */
    var loginCallback: ((CertLoginResult) -> Unit)? = null
    var dataStr: String = ""
    var dataFormat: String = ""
    var dataType: String = ""
    var pn: String = ""
    var kiiFlag: String = ""
    var tokenTime: String = ""

    fun startLogin(
        activity: Activity,
        dataStr: String,
        dataFormatStr: String,
        dataTypeStr: String,
        pn: String,
        callback: (CertLoginResult) -> Unit,
        result: PreprocessedResult
    ) {
        this.dataStr = dataStr
        this.dataFormat = dataFormatStr
        this.dataType = dataTypeStr
        this.pn = pn
        loginCallback = callback

        // Unlike CertSignHelper, this check allows an empty dataFormat.
        if (dataStr.isEmpty() || dataType.isEmpty()) {
            callback(CertLoginResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
            return
        }

        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback(CertLoginResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        val vpl = result.vpl
        kiiFlag = result.kii
        tokenTime = result.kit
        val ksit = result.ksit

        // Example: kii "1", ksit "0", vpl "1" runs dispatchPreprocessed and then, on success,
        // startPkFlow. Kii "1", ksit "0", vpl "0" starts the PK flow at once. Kii "1" with any
        // ksit other than "0" ignores vpl and sends with token time "-1". Any other kii is decided
        // by vpl alone.
        if (kiiFlag == "1") {
            if (ksit == "0") {
                if (vpl == "1") {
                    dispatchPreprocessed(activity, result)
                } else {
                    startPkFlow(activity, tokenTime)
                }
            } else {
                proceedWithToken(activity, "-1", false)
            }
        } else {
            if (vpl == "1") {
                dispatchPreprocessed(activity, result)
            } else {
                proceedWithToken(activity, "-1", false)
            }
        }
    }

    override fun proceedWithToken(activity: Activity, time: String, attach: Boolean) {
        // Without a stored callback nothing is sent.
        val callback = loginCallback ?: return
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["unique_id"] = StsCacheUtil.getUniqueId(activity)
        params["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
        params["data"] = dataStr.replace("\n", "").replace("\r", "")
        params["data_format"] = dataFormat
        params["data_type"] = dataType
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["version"] = StsConTable.sdk_version
        params["equipment_type"] = StsConTable.equipment_type
        params["token_time"] = time
        params["pn"] = pn
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // token_attach always starts with "false|", so attach true gives "false|true" and attach
        // false gives "false|false".
        val tokenAttach = "false|" + (if (attach) "true" else "false")
        params["token_attach"] = tokenAttach
        CertServiceClient.requestLogin(activity, params, callback)
    }

    override fun onFlowResult(activity: Activity, result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_success) {
            // kiiFlag, saved by startLogin, decides whether a successful verification still has to
            // pass through the PK flow before the request.
            if (kiiFlag == "1") {
                startPkFlow(activity, tokenTime)
            } else {
                proceedWithToken(activity, "-1", false)
            }
        } else {
            loginCallback?.invoke(CertLoginResult(result.resultCode, result.resultMsg))
        }
    }
}
