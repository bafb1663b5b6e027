/*
 * Drives a user-certificate application: a preprocess request to CertServiceClient decides whether
 * the user is refused, must first confirm a server-supplied message in a dialog, or goes straight
 * to dispatch. Dispatch reads the auci and spi fields of the preprocessed result and either
 * requests the certificate bundle at once or hands off to StsInputPinActivity or
 * PersonalAuthActivity through intent extras. There are two parallel paths: preprocessCert for
 * callers without a PIN, and preprocessCertWithPin for callers that already hold one, whose
 * dispatch caches the PIN hash and biometric flag instead of opening the PIN screen. Both dispatch
 * paths store the caller's callback in the shared field before branching.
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
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.PersonalAuthActivity
import com.ixnetia.sts.view.StsInputPinActivity

/**
 * A singleton, so the callback field is process-wide state shared by every flow started through
 * it.
 */
object ApplyCertFlow {
    /**
     * Only the two dispatch methods write this, and each overwrites the previous value. Flows that
     * end before dispatch (blacklisted, not whitelisted, request error, refused dialog) leave it
     * unchanged, and if two applications overlap, the later dispatch wins.
     */
    var callback: ((ApplyCertResult) -> Unit)? = null

    /**
     * 显示提示弹框
     * @param Activity activity -当前Activity
     * @param String strMessage -提示内容
     * @param StsUserInfo userInfo -用户信息
     */
    private fun showConfirmDialog(
        activity: Activity,
        strMessage: String?,
        userInfo: StsUserInfo,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Agreeing continues to dispatch with the same preprocessed result, so no second
        // preprocess request is sent; refusing reports rtnCode_user_refused. The dialog keeps the
        // default cancelable setting, and cancelling it fires neither listener, so the callback is
        // then never invoked.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(strMessage)
            .setNegativeButton("拒绝", ApplyRejectListener(callback))
            .setPositiveButton("同意", ApplyAgreeListener(activity, userInfo, callback, result))
            .create()
        dialog.show()
    }

    private fun showPinConfirmDialog(
        activity: Activity,
        strPIN: String,
        bFlag: Boolean,
        strMessage: String?,
        userInfo: StsUserInfo,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Same as showConfirmDialog, except that the agree button carries the PIN and biometric
        // flag on to dispatchPinPreprocessResult.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(strMessage)
            .setNegativeButton("拒绝", PinRejectListener(callback))
            .setPositiveButton("同意", PinAgreeListener(activity, strPIN, bFlag, userInfo, callback, result))
            .create()
        dialog.show()
    }

    /**
     * 申请证书预处理
     * @param activity 当前上下文
     * @param userInfo 用户信息
     * @param callback 回调函数，返回申请证书结果
     */
    fun preprocessCert(activity: Activity, userInfo: StsUserInfo, callback: (ApplyCertResult) -> Unit) {
        // Only identity fields go to preprocessing; the fuller profile (department, phone, city,
        // email, extension fields) is sent later with the bundle request.
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["cert_category"] = "USER"
        params["user_name"] = userInfo.userName
        params["card_num"] = userInfo.cardNum
        params["card_type"] = userInfo.cardType
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        // A fresh nonce and millisecond timestamp are generated on each call, so every request
        // carries its own pair.
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()

        CertServiceClient.requestPreprocess(activity, params) { result ->
            if (result.resultCode == StsCodeTable.rtnCode_success) {
                val black = result.black
                val white = result.white
                val popup = result.popup
                val popupMsg = result.popupMsg

                // Branch order decides the message: a result with black "true" and white "false"
                // reports the cancelled-user failure, not the missing-user one. The fields are
                // compared as strings, so null or any other value falls through to the next
                // branch, and popup only matters once both list checks pass.
                when {
                    black == "true" -> callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户已被注销，无法申请证书"))
                    white == "false" -> callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户信息不存在，无法申请证书"))
                    popup == "true" -> showConfirmDialog(activity, popupMsg, userInfo, result, callback)
                    else -> dispatchPreprocessResult(activity, userInfo, callback, result)
                }
            } else {
                // A non-success preprocess code is passed on unchanged, together with the server's
                // message.
                callback(ApplyCertResult(result.resultCode, result.resultMsg))
            }
        }
    }

    private fun dispatchPreprocessResult(
        activity: Activity,
        userInfo: StsUserInfo,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        // Stored before branching, because the activity branches below pass no callback through
        // their intents.
        this.callback = callback
        // The two checks below are separate ifs, but one string matches at most one group. Any
        // auci outside "2" to "6", null included, starts nothing, and the callback is not invoked.
        val auci = result.auci
        val spi = result.spi

        // auci "2"/"3": apply directly (or ask for a PIN first when spi is "1")
        if ("2" == auci || "3" == auci) {
            // Without a PIN yet, the application is deferred to the PIN entry screen with the user
            // and the user cert type, and no request is made here.
            if ("1" == spi) {
                val intent = Intent(activity, StsInputPinActivity::class.java)
                intent.putExtra("stsUserInfo", userInfo)
                intent.putExtra("certType", StsConTable.cert_type_user)
                activity.startActivity(intent)
            } else {
                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(activity)
                params["secret_key"] = StsCacheUtil.getSecretKey(activity)
                params["cert_category"] = "USER"
                params["dept_no"] = userInfo.departmentNo
                params["user_name"] = userInfo.userName
                params["card_type"] = userInfo.cardType
                params["card_num"] = userInfo.cardNum
                params["phone_num"] = userInfo.phoneNum
                params["user_city"] = userInfo.userCity
                params["user_email"] = userInfo.userEmail
                params["cert_ext2"] = userInfo.certExt2
                params["cert_ext3"] = userInfo.certExt3
                params["cert_ext4"] = userInfo.certExt4
                params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
                params["version"] = StsConTable.sdk_version
                params["equipment_type"] = StsConTable.equipment_type
                params["unique_mark"] = ""
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()
                params["ci"] = "a"

                CertServiceClient.requestCertBundle(activity, params, object : NetworkCallback {
                    override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
                        // The certificates are read back from StsCacheUtil rather than from the
                        // callback arguments. The result therefore carries whatever the cache
                        // holds when success fires, paired with the caller's userInfo.
                        val encCert = StsCacheUtil.getEncCert(activity)
                        val signCert = StsCacheUtil.getSignCert(activity)
                        val signCertInfo = StsCacheUtil.getSignCertInfo(activity)
                        callback(ApplyCertResult(resultCode, resultMsg, encCert, signCert, signCertInfo, userInfo))
                    }

                    // On failure only the code and message are returned, with no certificate
                    // fields.
                    override fun onNetworkFailure(resultCode: Int, resultMsg: String) {
                        callback(ApplyCertResult(resultCode, resultMsg))
                    }
                })
            }
        }

        // auci "4"/"5"/"6": personal authentication is required first
        if ("4" == auci || "5" == auci || "6" == auci) {
            // at is taken from the preprocessed result and forwarded together with spi.
            val at = result.at
            val intent = Intent(activity, PersonalAuthActivity::class.java)
            intent.putExtra("stsUserInfo", userInfo)
            intent.putExtra("spi", spi)
            intent.putExtra("at", at)
            // Only auci "6" adds bothAuth; for "4" and "5" the same screen is launched and the
            // extra is absent rather than false.
            if ("6" == auci) {
                intent.putExtra("bothAuth", true)
            }
            activity.startActivity(intent)
        }
    }

    /**
     * Variant for callers that already collected a PIN and a biometric choice. The preprocess
     * request and the black/white/popup checks are identical to preprocessCert, and only the
     * dialog and dispatch carry the extra values.
     */
    fun preprocessCertWithPin(activity: Activity, strPin: String, bBiometric: Boolean, userInfo: StsUserInfo, callback: (ApplyCertResult) -> Unit) {
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["cert_category"] = "USER"
        params["user_name"] = userInfo.userName
        params["card_num"] = userInfo.cardNum
        params["card_type"] = userInfo.cardType
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()

        CertServiceClient.requestPreprocess(activity, params) { result ->
            if (result.resultCode == StsCodeTable.rtnCode_success) {
                val black = result.black
                val white = result.white
                val popup = result.popup
                val popupMsg = result.popupMsg

                when {
                    black == "true" -> callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户已被注销，无法申请证书"))
                    white == "false" -> callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户信息不存在，无法申请证书"))
                    popup == "true" -> showPinConfirmDialog(activity, strPin, bBiometric, popupMsg, userInfo, result, callback)
                    else -> dispatchPinPreprocessResult(activity, strPin, bBiometric, userInfo, callback, result)
                }
            } else {
                callback(ApplyCertResult(result.resultCode, result.resultMsg))
            }
        }
    }

    private fun dispatchPinPreprocessResult(
        activity: Activity,
        strPin: String,
        bBiometricFlag: Boolean,
        userInfo: StsUserInfo,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        this.callback = callback
        val auci = result.auci
        val spi = result.spi

        // Unlike the non-PIN path, spi "1" does not open the PIN screen. Instead the PIN's MD5
        // hash and the biometric flag are cached first, and the bundle is then requested for every
        // auci "2" or "3".
        if ("2" == auci || "3" == auci) {
            if ("1" == spi) {
                StsCacheUtil.setPIN(activity, StsBaseUtil.getMd5Str(strPin))
                StsCacheUtil.setFingerprintFlag(activity, bBiometricFlag)
            }
            val params = HashMap<String, String>()
            params["app_key"] = StsCacheUtil.getAppKey(activity)
            params["secret_key"] = StsCacheUtil.getSecretKey(activity)
            params["cert_category"] = "USER"
            params["dept_no"] = userInfo.departmentNo
            params["user_name"] = userInfo.userName
            params["card_type"] = userInfo.cardType
            params["card_num"] = userInfo.cardNum
            params["phone_num"] = userInfo.phoneNum
            params["user_city"] = userInfo.userCity
            params["user_email"] = userInfo.userEmail
            params["cert_ext2"] = userInfo.certExt2
            params["cert_ext3"] = userInfo.certExt3
            params["cert_ext4"] = userInfo.certExt4
            params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            params["version"] = StsConTable.sdk_version
            params["equipment_type"] = StsConTable.equipment_type
            params["unique_mark"] = ""
            params["nonce"] = StsBaseUtil.getRandomNumber()
            params["time"] = System.currentTimeMillis().toString()
            params["ci"] = "a"

            CertServiceClient.requestCertBundle(activity, params, object : NetworkCallback {
                override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
                    val encCert = StsCacheUtil.getEncCert(activity)
                    val signCert = StsCacheUtil.getSignCert(activity)
                    val signCertInfo = StsCacheUtil.getSignCertInfo(activity)
                    callback(ApplyCertResult(resultCode, resultMsg, encCert, signCert, signCertInfo, userInfo))
                }

                override fun onNetworkFailure(resultCode: Int, resultMsg: String) {
                    callback(ApplyCertResult(resultCode, resultMsg))
                }
            })
        }

        // Uses the same extras as the non-PIN path, plus the raw PIN (not its hash) and the
        // biometric flag; nothing is cached on this branch.
        if ("4" == auci || "5" == auci || "6" == auci) {
            val at = result.at
            val intent = Intent(activity, PersonalAuthActivity::class.java)
            intent.putExtra("stsUserInfo", userInfo)
            intent.putExtra("spi", spi)
            intent.putExtra("at", at)
            if ("6" == auci) {
                intent.putExtra("bothAuth", true)
            }
            intent.putExtra("pin", strPin)
            intent.putExtra("biometricFlag", bBiometricFlag)
            activity.startActivity(intent)
        }
    }

    /**
     * Reports rtnCode_user_refused without sending any request; used by the plain confirm dialog.
     */
    private class ApplyRejectListener(
        private val callback: (ApplyCertResult) -> Unit
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            callback(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
        }
    }

    /**
     * Holds everything needed to resume dispatch, since the click arrives after preprocessCert has
     * already returned.
     */
    private class ApplyAgreeListener(
        private val activity: Activity,
        private val userInfo: StsUserInfo,
        private val callback: (ApplyCertResult) -> Unit,
        private val result: PreprocessedResult
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dispatchPreprocessResult(activity, userInfo, callback, result)
        }
    }

    /**
     * Same effect as ApplyRejectListener, attached to the PIN confirm dialog.
     */
    private class PinRejectListener(
        private val callback: (ApplyCertResult) -> Unit
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            callback(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
        }
    }

    /**
     * Captures the PIN and biometric flag when the dialog is built, so dispatch receives exactly
     * the values passed to preprocessCertWithPin.
     */
    private class PinAgreeListener(
        private val activity: Activity,
        private val pin: String,
        private val biometricFlag: Boolean,
        private val userInfo: StsUserInfo,
        private val callback: (ApplyCertResult) -> Unit,
        private val result: PreprocessedResult
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dispatchPinPreprocessResult(activity, pin, biometricFlag, userInfo, callback, result)
        }
    }
}
