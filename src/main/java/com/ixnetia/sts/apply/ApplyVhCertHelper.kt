/*
 * Drives the VH certificate application in four steps: a preprocess request, a decision on the
 * server's black, white and popup flags, an optional confirmation dialog, and then either the
 * PIN-entry screen or a direct certificate-bundle request. Control passes from applyCert through
 * showPopupDialog and its two listeners to handlePreprocessed. That step ends either in
 * ApplyNetworkCallback or in starting StsInputPinActivity. The PIN branch does not call the
 * callback itself but leaves it in the shared pendingCallback field, so a later flow on this
 * singleton replaces the earlier one.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 云端证书申请流程辅助类。
 *
 * 流程包括：预处理请求 → 根据结果决策（黑白名单、弹框确认）
 * → 可能输入 PIN → 申请证书。
 */
object ApplyVhCertHelper {

    /**
     * 保存申请回调，供输入 PIN 页面完成之后回传申请结果。
     */
    var pendingCallback: ((ApplyCertResult) -> Unit)? = null

    /**
     * 申请证书入口。
     *
     * @param activity 当前上下文
     * @param stsVHInfo 包含 userName/certO 等的信息
     * @param callback 申请完成回调
     */
    fun applyCert(
        activity: Activity,
        stsVHInfo: StsVHInfo,
        callback: (ApplyCertResult) -> Unit
    ) {
        // The preprocess request carries only the identity fields user_name and cert_o plus device
        // info, while the full certificate subject is sent later by handlePreprocessed. Each call
        // builds a fresh nonce and millisecond time.
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["cert_category"] = "VH"
        params["user_name"] = stsVHInfo.userName
        params["cert_o"] = stsVHInfo.certO
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()

        CertServiceClient.requestPreprocess(activity, params) { preprocessedResult ->
            if (preprocessedResult.resultCode == StsCodeTable.rtnCode_success) {
                val black = preprocessedResult.black
                val white = preprocessedResult.white
                val popup = preprocessedResult.popup
                val popupMsg = preprocessedResult.popupMsg
                // Black is checked before white, so black "true" fails even when white is also
                // "false". The flags are compared as exact strings, so a null or "TRUE" value
                // falls through to the next branch. Example: black "false", white "true" and popup
                // "true" open the dialog, while popup "false" goes straight to handlePreprocessed.
                if ("true" == black) {
                    callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户已被注销，无法申请证书"))
                } else if ("false" == white) {
                    callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户信息不存在，无法申请证书"))
                } else if ("true" == popup) {
                    showPopupDialog(activity, popupMsg, stsVHInfo, preprocessedResult, callback)
                } else {
                    handlePreprocessed(activity, stsVHInfo, callback, preprocessedResult)
                }
            } else {
                // A failed preprocess passes the server's own code and message back unchanged.
                callback(ApplyCertResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
            }
        }
    }

    /**
     * 显示风控弹框，等待用户确认是否继续。
     */
    private fun showPopupDialog(
        activity: Activity,
        message: String,
        info: StsVHInfo,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Reject ends the flow with rtnCode_user_refused. Agree resumes at the same
        // handlePreprocessed step that a no-popup result reaches directly.
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(message)
            .setNegativeButton("拒绝", ApplyRejectListener(callback))
            .setPositiveButton("同意", ApplyConfirmListener(activity, info, callback, result))
            .create()
            .show()
    }

    /**
     * 根据预处理结果决定是否需要输入 PIN，然后申请证书。
     */
    private fun handlePreprocessed(
        activity: Activity,
        info: StsVHInfo,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        // 保存 callback 供后续使用
        pendingCallback = callback
        // Only avci "2" or "3" leads to the PIN screen or the certificate request; any other
        // value ends the flow with a failure.
        val avci = result.avci
        val spi = result.spi
        // Example: avci "3" with spi "1" opens the PIN screen, avci "2" with spi "0" requests the
        // certificate at once, and avci "1" fails whatever spi is.
        if (avci == "2" || avci == "3") {
            if (spi == "1") {
                // 跳转到输入 PIN 页面
                val intent = Intent(activity, com.ixnetia.sts.view.StsInputPinActivity::class.java)
                // StsVHInfo goes in as an extra, so it must match an Intent.putExtra overload
                // (Serializable or Parcelable). The result of this branch can only come back
                // through pendingCallback.
                intent.putExtra("stsVHInfo", info)
                intent.putExtra("certType", StsConTable.cert_type_vh)
                activity.startActivity(intent)
            } else {
                // 无需 PIN，直接申请证书
                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(activity)
                params["secret_key"] = StsCacheUtil.getSecretKey(activity)
                params["cert_category"] = "VH"
                // 传入证书项
                params["user_name"] = info.userName
                params["cert_o"] = info.certO
                params["cert_ou"] = info.certOu
                params["cert_s"] = info.certS
                params["cert_l"] = info.certL
                params["cert_e"] = info.certE
                params["cert_ext2"] = info.certExt2
                params["cert_ext3"] = info.certExt3
                params["cert_ext4"] = info.certExt4
                params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
                params["version"] = StsConTable.sdk_version
                params["equipment_type"] = StsConTable.equipment_type
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()
                params["ci"] = "a"

                CertServiceClient.requestCertBundle(activity, params, ApplyNetworkCallback(activity, callback, info))
            }
        } else {
            callback(ApplyCertResult(StsCodeTable.rtnCode_failure, StsCodeTable.rtnMsg_failure))
        }
    }

    /**
     * 申请证书网络回调，将结果传递给上层 callback。
     */
    class ApplyNetworkCallback(
        private val activity: Activity,
        private val callback: (ApplyCertResult) -> Unit,
        private val info: StsVHInfo
    ) : NetworkCallback {
        /**
         * The certificates are read from StsCacheUtil at the moment the call succeeds, not taken
         * from resultMsg. The result holds whatever the cache contains then, together with the
         * original info.
         */
        override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
            val encCert = StsCacheUtil.getEncCert(activity)
            val signCert = StsCacheUtil.getSignCert(activity)
            val signCertInfo = StsCacheUtil.getSignCertInfo(activity)
            callback(
                ApplyCertResult(
                    resultCode,
                    resultMsg,
                    encCert,
                    signCert,
                    signCertInfo,
                    info
                )
            )
        }

        /**
         * On failure only the code and message are passed on, with no certificate data attached.
         */
        override fun onNetworkFailure(resultCode: Int, resultMsg: String) {
            callback(ApplyCertResult(resultCode, resultMsg))
        }
    }

    /**
     * 弹框拒绝监听器。
     */
    class ApplyRejectListener(private val callback: (ApplyCertResult) -> Unit) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Refusal has its own code, so callers can tell it apart from rtnCode_failure.
            callback(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
        }
    }

    /**
     * 弹框同意监听器。
     */
    class ApplyConfirmListener(
        private val activity: Activity,
        private val info: StsVHInfo,
        private val callback: (ApplyCertResult) -> Unit,
        private val result: PreprocessedResult
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Agreeing continues with the preprocess result that raised the popup, so the avci and
            // spi checks still apply.
            handlePreprocessed(activity, info, callback, result)
        }
    }
}
