/*
 * Ignores the incoming result and first queries for a stored signature image. A successful query
 * goes to callback as it is; otherwise StsApi.signImageWithSetting produces an image using the
 * optional setting and reports to the same callback.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting

internal class SignImageCallback(
    private val activity: Activity,
    private val callback: (SignImgResult) -> Unit,
    private val stsSignImgSetting: StsSignImgSetting?
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        StsApi.querySignImage(activity) { commonResult ->
            if (commonResult.resultCode == StsCodeTable.rtnCode_success) {
                callback.invoke(commonResult)
            } else {
                StsApi.signImageWithSetting(activity, stsSignImgSetting, callback)
            }
        }
    }
}
