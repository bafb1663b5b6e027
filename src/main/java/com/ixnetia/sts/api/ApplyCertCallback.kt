/*
 * Turns the result of a certificate-existence check into an ApplyCertResult. If the check returns
 * rtnCode_cert_not_exist, the same activity, user info and callback go to
 * ApplyCertFlow.preprocessCert, and that flow reports through callback. Any other code is copied
 * onto a new result and delivered to callback directly.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ApplyCertFlow
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil

class ApplyCertCallback(private val activity: Activity, private val stsUserInfo: StsUserInfo, private val callback: (ApplyCertResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            ApplyCertFlow.preprocessCert(activity, stsUserInfo, callback)
        } else {
            val applyResult = ApplyCertResult()
            applyResult.resultCode = result.resultCode
            applyResult.resultMsg = result.resultMsg
            // Only rtnCode_cert_exist fills the certificate fields, reading them from the
            // StsCacheUtil cache. Error codes leave those fields unset, so the caller gets only
            // the code and the message.
            if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyResult.signCert = StsCacheUtil.getSignCert(activity)
                applyResult.enCert = StsCacheUtil.getEncCert(activity)
                applyResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback(applyResult)
        }
    }
}
