/*
 * Forwards a check result to the callback unchanged unless its code is rtnCode_cert_exist, in
 * which case it starts a certificate reset for the stored company info and lets that flow report
 * to the same callback.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ResetApplyLauncher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo

class CompanyRetryHandler(
    private val activity: Activity,
    private val stsCompanyInfo: StsCompanyInfo,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(checkResult: CommonResult) {
        if (checkResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // 重置证书
            ResetApplyLauncher.instance.startResetApplyWithCompany(
                activity,
                stsCompanyInfo,
                callback
            )
        } else {
            callback(checkResult)
        }
    }
}
