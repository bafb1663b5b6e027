/*
 * Acts as a result callback: a result coded rtnCode_cert_exist starts a certificate reset with the
 * stored StsVHInfo, and the reset reports to the wrapped callback; any other result is passed on
 * to that callback untouched.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ResetApplyLauncher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsVHInfo

class VhRetryHandler(
    private val activity: Activity,
    private val stsVHInfo: StsVHInfo,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {



    override fun invoke(checkResult: CommonResult) {
        if (checkResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // 重置证书
            ResetApplyLauncher.instance.startResetApplyWithVH(
                activity,
                stsVHInfo,
                callback
            )
        } else {
            callback(checkResult)
        }
    }
}
