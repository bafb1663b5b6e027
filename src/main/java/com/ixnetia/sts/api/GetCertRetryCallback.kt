/*
 * Chooses how to obtain a certificate after an existence check. A missing certificate starts the
 * download flow, an existing one is loaded locally at certType, and any other code becomes a
 * GetCertResult with the same code and message.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.DownloadCertLauncher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult

internal class GetCertRetryCallback(
    private val callback: (GetCertResult) -> Unit,
    private val activity: Activity,
    private val certType: Int,
    private val phoneNum: String,
    private val departmentNo: String
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        when (result.resultCode) {
            // The download flow gets callback directly, so in this branch the caller hears only
            // from that flow.
            StsCodeTable.rtnCode_cert_not_exist -> DownloadCertLauncher.instance.startDownloadCert(
                activity,
                phoneNum,
                departmentNo,
                certType,
                callback
            )
            StsCodeTable.rtnCode_cert_exist -> callback.invoke(StsApi.loadLocalCert(activity, certType))
            else -> callback.invoke(GetCertResult(result.resultCode, result.resultMsg))
        }
    }
}
