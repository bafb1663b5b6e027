/*
 * Opens the PIN change flow only when the earlier check reports rtnCode_cert_exist; any other
 * result is passed to callback unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ModifyPinLauncher
import com.ixnetia.sts.models.CommonResult

internal class ModifyPinCallback(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            ModifyPinLauncher.instance.startModifyPin(activity, callback)
        } else {
            callback.invoke(result)
        }
    }
}
