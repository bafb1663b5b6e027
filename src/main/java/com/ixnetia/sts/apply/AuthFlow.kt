/*
 * Routes a preprocessed authentication request to one of three checks: the face page, the
 * biometric prompt or the PIN keyboard. Every branch ends either in the subclass's onFlowResult or
 * in a further fallback. A face result other than success sends the user to the biometric prompt,
 * and a failed biometric prompt shows its error and opens the keyboard. The class keeps no state
 * of its own; the activity is passed through each step and handed back to onFlowResult.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.content.Intent
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBiometricUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsKeyboardUtil
import com.ixnetia.sts.util.StsToastUtil
import com.ixnetia.sts.view.StsFaceAuthActivity

/**
 * 认证分发基类。
 *
 * 子类只需实现 onFlowResult。
 */
abstract class AuthFlow {

    /**
     * 处理 preprocess 预处理返回结果，分发进入人脸/生物识别/PIN 键盘之一。
     *
     * @param activity 当前 Activity
     * @param preprocessed preprocess 返回的预处理数据
     */
    fun dispatchPreprocessed(activity: Activity, preprocessed: PreprocessedResult) {
        // Order matters: sfi of exactly "1" wins over the cached fingerprint flag, so face auth
        // runs even when that flag is off. Only for any other sfi does the flag choose the
        // keyboard (false) or the biometric prompt (true).
        when {
            preprocessed.sfi == "1" -> openFaceAuth(activity)
            !StsCacheUtil.getFingerprintFlag(activity) -> initKeyboard(activity)
            else -> verifyBiometric(activity)
        }
    }

    /**
     * 生物识别验证。
     * 成功 → 调用 onFlowResult(CommonResult(1, "成功"))；失败 → Toast 并回退键盘。
     */
    private fun verifyBiometric(activity: Activity) {
        // The callback reports success, whether the stored biometric status must be reset, and a
        // message used on failure.
        StsBiometricUtil.verifyBiometric(activity) { success, needReset, errMsg ->
            if (success) {
                onFlowResult(activity, CommonResult(StsCodeTable.rtnCode_success, "成功"))
            } else {
                // The reset runs only when the util asks for it; either way the user then drops to
                // the PIN keyboard.
                if (needReset) StsBiometricUtil.resetBiometricStatus(activity)
                StsToastUtil.showToastLongTime(activity, errMsg)
                initKeyboard(activity)
            }
        }
    }

    /**
     * 打开人脸识别页，结果由 StsFaceAuthActivity 回调。
     * 只有人脸成功（rc=1）才继续后续流程，失败则回退生物识别验证。
     */
    private fun openFaceAuth(activity: Activity) {
        // The callback is registered before the page starts, so the page has a receiver when it
        // reports. Success is forwarded unchanged; any other code moves on to the biometric
        // prompt.
        StsFaceAuthActivity.setCallback { commonResult ->
            if (commonResult.resultCode == StsCodeTable.rtnCode_success) {
                onFlowResult(activity, commonResult)
            } else {
                verifyBiometric(activity)
            }
        }
        activity.startActivity(Intent(activity, StsFaceAuthActivity::class.java))
    }

    /**
     * 初始化 PIN 键盘，由键盘回调驱动 onFlowResult。
     */
    private fun initKeyboard(activity: Activity) {
        // Whatever the keyboard reports, success or failure, goes straight to onFlowResult, and
        // the subclass decides what it means.
        StsKeyboardUtil.init(activity) { commonResult ->
            onFlowResult(activity, commonResult)
        }
    }

    /**
     * 分发结果回调——业务层通过此方法接收分发结果。
     *
     * @param activity 当前 Activity
     * @param result   分发结果（rc=1 表示成功，rc!=1 表示失败）
     */
    abstract fun onFlowResult(activity: Activity, result: CommonResult)
}
