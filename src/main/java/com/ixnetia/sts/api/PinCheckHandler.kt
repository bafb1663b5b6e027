/*
 * Switches biometric use on or off once a certificate check has passed. It requires a cached PIN
 * and asks StsBiometricUtil whether biometrics can be used. It then either runs the PIN keyboard
 * before enabling or deletes the fingerprint key to disable. The cached fingerprint flag is
 * written on success, to the value of enable, and forced to false when biometrics are unsupported
 * or unusable.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBiometricUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsKeyboardUtil

/**
 * activity and callback are internal, and the handler passes itself to BiometricStatusCallback
 * when enabling.
 */
class PinCheckHandler(
    internal val activity: Activity,
    internal val callback: (CommonResult) -> Unit,
    private val enable: Boolean
) : (CommonResult) -> Unit {

    override fun invoke(checkResult: CommonResult) {
        // PIN校验
        if (TextUtils.isEmpty(StsCacheUtil.getPIN(activity))){
            // The PIN check comes before the result code is looked at, so with no cached PIN even
            // a result other than rtnCode_cert_exist is replaced by rtnCode_not_set_pin.
            callback(CommonResult(StsCodeTable.rtnCode_not_set_pin, "未设置PIN码"))
            return
        }

        // 生物校验
        if (checkResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
            StsBiometricUtil.isBiometricEnable(activity
            ) { supported, usable, errorMsg ->
                if (supported && usable) {
                    // 判断传递而来的标识和缓存的标识是否一致
                    val flagCache =
                        StsCacheUtil.getFingerprintFlag(activity)
                    // Example: a cached flag of true with enable true ends here with
                    // rtnCode_repeated, so no keyboard is shown and no key is touched.
                    if (flagCache == enable) {
                        callback(CommonResult(
                            StsCodeTable.rtnCode_repeated,
                            "状态未更改，传入标识与之前重复"
                        ))
                        return@isBiometricEnable
                    }

                    // 打开或者关闭生物识别标识
                    val fingerprintResult: (Boolean, Boolean, String) -> Unit =
                        { success, resetState, resultMsg ->
                            // 结果回调
                            if (success) {
                                StsCacheUtil.setFingerprintFlag(activity, enable)
                                callback(CommonResult(StsCodeTable.rtnCode_success, "成功"))
                            } else {
                                // 生物识别失败时按需重置生物识别状态
                                if (resetState) {
                                    StsBiometricUtil.resetBiometricStatus(activity)
                                }
                                callback(CommonResult(
                                    StsCodeTable.rtnCode_fingerprint_init_failed,
                                    resultMsg
                                ))
                            }
                        }
                    // Enabling checks the PIN on the keyboard before generating the key. A
                    // keyboard failure (wrong PIN, cancel) is reported as the keyboard gave it,
                    // without touching the key.
                    if (enable) {
                        StsKeyboardUtil.init(activity, BiometricStatusCallback(this, fingerprintResult))
                    } else {
                        // 删除指纹密钥
                        StsBiometricUtil.closeBiometric(
                            activity,
                            fingerprintResult
                        )
                    }
                } else {
                    // Unusable biometrics clear the cached flag whatever enable was, and report
                    // the literal code 10203 with the message from isBiometricEnable.
                    StsCacheUtil.setFingerprintFlag(activity, false)
                    callback(CommonResult(
                        10203,
                        errorMsg
                    ))
                }
            }
        } else {
            callback(checkResult)
        }
    }
}
