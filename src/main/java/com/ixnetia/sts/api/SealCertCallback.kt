/*
 * Chains two async steps before sealing. An existing certificate triggers StsApi.preprocess for
 * pn, and only a successful preprocess starts CertSealHelper.startSeal. A failure at either step
 * becomes a CertSealResult with that step's code and message.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertSealHelper
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CommonResult

internal class SealCertCallback(
    private val activity: Activity,
    private val pn: String,
    private val callback: (CertSealResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            StsApi.preprocess(activity, pn) { preResult ->
                if (preResult.resultCode == StsCodeTable.rtnCode_success) {
                    // preResult is handed on to the seal step together with pn and callback.
                    CertSealHelper.startSeal(activity, pn, callback, preResult)
                } else {
                    callback.invoke(CertSealResult(preResult.resultCode, preResult.resultMsg))
                }
            }
        } else {
            callback.invoke(CertSealResult(result.resultCode, result.resultMsg))
        }
    }
}
