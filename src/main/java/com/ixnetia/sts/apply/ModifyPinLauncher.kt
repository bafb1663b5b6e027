/*
 * Opens the PIN change page and parks the caller's callback in a companion field, overwritten on
 * each call. The page can read that field through currentCallback to report its CommonResult.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.view.StsModifyPinActivity

/**
 * 修改 PIN 码入口。
 * 内部自持 callback。
 */
class ModifyPinLauncher private constructor() {

    companion object {
        var pendingCallback: ((CommonResult) -> Unit)? = null

        @JvmStatic
        val instance = ModifyPinLauncher()
    }

    val currentCallback: ((CommonResult) -> Unit)?
        get() = pendingCallback

    fun startModifyPin(context: Context, callback: (CommonResult) -> Unit) {
        pendingCallback = callback
        context.startActivity(Intent(context, StsModifyPinActivity::class.java))
    }
}
