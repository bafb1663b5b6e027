/*
 * On rtnCode_cert_not_exist, the certificate is applied for with the VH info through
 * ApplyVhCertHelper.applyCert, which answers through callback. Every other code becomes an
 * ApplyCertResult with the same code and message. Only rtnCode_cert_exist adds the cached sign
 * certificate, encryption certificate and certificate info.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ApplyVhCertHelper
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsCacheUtil

/**
 * VH信息申请证书回调
 */
class VhApplyCallback(private val activity: Activity, private val stsVHInfo: StsVHInfo, private val callback: (ApplyCertResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            ApplyVhCertHelper.applyCert(activity, stsVHInfo,  callback)
        } else {
            val applyResult = ApplyCertResult()
            applyResult.resultCode = commonResult.resultCode
            applyResult.resultMsg = commonResult.resultMsg
            // Error codes leave the certificate fields unset, so the caller gets only the code and
            // the message.
            if (commonResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyResult.signCert = StsCacheUtil.getSignCert(activity)
                applyResult.enCert = StsCacheUtil.getEncCert(activity)
                applyResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback(applyResult)
        }
    }
}
