/*
 * Uses the same two-step chain as sealing, but for signing. rtnCode_cert_exist leads to
 * StsApi.preprocess for pn, and a successful preprocess starts CertSignHelper.startSign with the
 * data fields and the preprocess result. A failure at either step reaches callback as a
 * CertSignResult with that step's code and message.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertSignHelper
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult

internal class SignCertCallback(
    private val activity: Activity,
    private val pn: String,
    private val data: String,
    private val dataFormat: String,
    private val dataType: String,
    private val callback: (CertSignResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            StsApi.preprocess(activity, pn) { preResult ->
                if (preResult.resultCode == StsCodeTable.rtnCode_success) {
                    // The argument order is activity, data, dataFormat, dataType, then pn, so pn
                    // comes after the data fields.
                    CertSignHelper.startSign(
                        activity, data, dataFormat, dataType, pn, callback, preResult)
                } else {
                    callback.invoke(CertSignResult(preResult.resultCode,
                        preResult.resultMsg))
                }
            }
        } else {
            callback.invoke(CertSignResult(result.resultCode, result.resultMsg))
        }
    }
}
