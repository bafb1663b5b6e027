/*
 * Works like the plain certificate-apply callback, but carries a PIN and a biometric flag. On
 * rtnCode_cert_not_exist, both go with the user info to ApplyCertFlow.preprocessCertWithPin, which
 * answers through callback. Every other code becomes an ApplyCertResult with the same code and
 * message and goes straight to callback.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ApplyCertFlow
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil

class BiometricApplyCallback(private val activity: Activity, private val pin: String, private val biometricFlag: Boolean, private val stsUserInfo: StsUserInfo, private val callback: (ApplyCertResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            // pin and biometricFlag are used only on this branch; the other paths ignore them.
            ApplyCertFlow.preprocessCertWithPin(activity, pin, biometricFlag, stsUserInfo, callback)
        } else {
            val applyResult = ApplyCertResult()
            applyResult.resultCode = result.resultCode
            applyResult.resultMsg = result.resultMsg
            // The certificate fields come from the StsCacheUtil cache and are filled only when a
            // certificate already exists. Other codes return just the code and the message.
            if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyResult.signCert = StsCacheUtil.getSignCert(activity)
                applyResult.enCert = StsCacheUtil.getEncCert(activity)
                applyResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback(applyResult)
        }
    }
}
