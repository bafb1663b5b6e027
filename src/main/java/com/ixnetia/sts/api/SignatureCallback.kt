package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.SignatureLauncher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting

internal class SignatureCallback(
    private val activity: Activity,
    private val stsSignImgSetting: StsSignImgSetting?,
    private val callback: (SignImgResult) -> Unit
) : (CommonResult) -> Unit {

    /**
     * A failed permission step goes to callback; otherwise the signature screen opens, and its
     * outcome goes straight to callback.
     */
    override fun invoke(result: CommonResult) {
        if (result.resultCode != StsCodeTable.rtnCode_success) {
            callback(SignImgResult(result.resultCode, result.resultMsg))
            return
        }
        SignatureLauncher.instance.startSignature(activity, stsSignImgSetting, callback)
    }
}
