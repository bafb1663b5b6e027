/*
 * Chains two asynchronous steps before decryption. First comes the certificate-existence result,
 * then StsApi.preprocess for pn, whose PreprocessedResult goes to CertDecryptHelper.startDecrypt
 * with decData, dataFormat and dataType. If either step fails, its own code and message reach
 * callback as a CertDecryptResult.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertDecryptHelper
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult

/**
 * 证书解密回调
 */
class CertDecryptCallback(private val activity: Activity, private val pn: String, private val decData: String, private val dataFormat: String, private val dataType: String, private val callback: (CertDecryptResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // The preprocess callback is built here so it can capture the decryption arguments.
            // Preprocessing therefore runs only after a certificate is known to exist.
            val preCallback: (PreprocessedResult) -> Unit = { preResult: PreprocessedResult ->
                if (preResult.resultCode == StsCodeTable.rtnCode_success) {
                    CertDecryptHelper.startDecrypt(activity, decData, dataFormat, dataType, callback, preResult)
                } else {
                    callback(CertDecryptResult(preResult.resultCode, preResult.resultMsg))
                }
            }
            StsApi.preprocess(activity, pn, preCallback)
        } else {
            callback(CertDecryptResult(result.resultCode, result.resultMsg))
        }
    }
}
