/*
 * Chains a certificate-existence result to StsApi.preprocess for pn. A successful
 * PreprocessedResult then goes to CertLoginHelper.startLogin with the login data, format, type and
 * pn. A failure at either step reaches callback as a CertLoginResult with that step's code and
 * message.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertLoginHelper
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult

/**
 * 证书登录回调
 */
class CertLoginCallback(private val activity: Activity, private val pn: String, private val data: String, private val dataFormat: String, private val dataType: String, private val callback: (CertLoginResult) -> Unit): (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val preCallback: (PreprocessedResult) -> Unit = { preResult: PreprocessedResult ->
                if (preResult.resultCode == StsCodeTable.rtnCode_success) {
                    // pn is used twice: once to preprocess and again as an argument to the login
                    // itself.
                    CertLoginHelper.startLogin(activity, data, dataFormat, dataType, pn, callback, preResult)
                } else {
                    callback(CertLoginResult(preResult.resultCode, preResult.resultMsg))
                }
            }
            StsApi.preprocess(activity, pn, preCallback)
        } else {
            callback(CertLoginResult(result.resultCode, result.resultMsg))
        }
    }
}
