package com.ixnetia.sts.api

import android.app.Activity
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
     * The signature screen opens whatever the previous result was, and its outcome goes straight
     * to callback.
     */
    override fun invoke(result: CommonResult) {
        SignatureLauncher.instance.startSignature(activity, stsSignImgSetting, callback)
    }
}
