package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.SignatureLauncher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting

/**
 * 签章图片设置回调
 */
class SignImgSettingCallback(private val activity: Activity, private val stsSignImgSetting: StsSignImgSetting?, private val callback: (SignImgResult) -> Unit) : (CommonResult) -> Unit {

    /**
     * A failed permission step goes to callback; otherwise the server signature flow starts and
     * reports through callback.
     */
    override fun invoke(result: CommonResult) {
        if (result.resultCode != StsCodeTable.rtnCode_success) {
            callback(SignImgResult(result.resultCode, result.resultMsg))
            return
        }
        SignatureLauncher.instance.startSignatureWithServer(activity, stsSignImgSetting, callback)
    }
}
