package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ApplyCertFlow2
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil

/**
 * qcid申请证书
 */
class QcidCallback(private val activity: Activity, private val qcid: String, private val callback: (ApplyCertResult) -> Unit): (CommonResult) -> Unit {

    /**
     * On rtnCode_cert_not_exist, the certificate is applied for with qcid through
     * ApplyCertFlow2.preprocess, which answers through callback. Every other code is copied onto a
     * new ApplyCertResult; the cached certificates are added only for rtnCode_cert_exist.
     */
    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            ApplyCertFlow2.preprocess(activity, qcid, callback)
        } else {
            val applyResult = ApplyCertResult()
            applyResult.resultCode = result.resultCode
            applyResult.resultMsg = result.resultMsg
            // Error codes leave the certificate fields unset, so the caller gets only the code and
            // the message.
            if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyResult.signCert = StsCacheUtil.getSignCert(activity)
                applyResult.enCert = StsCacheUtil.getEncCert(activity)
                applyResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback(applyResult)
        }
    }
}
