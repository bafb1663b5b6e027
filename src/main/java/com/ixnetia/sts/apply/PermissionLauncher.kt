/*
 * Opens the permission check page and parks the caller's callback in a companion field,
 * overwritten on each call. The page can read that field through currentCallback to report its
 * CommonResult.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.view.StsPermissionActivity

/**
 * 权限检查入口。
 * 内部自持 callback。
 */
class PermissionLauncher private constructor() {

    companion object {
        var pendingCallback: ((CommonResult) -> Unit)? = null

        @JvmStatic
        val instance = PermissionLauncher()
    }

    val currentCallback: ((CommonResult) -> Unit)?
        get() = pendingCallback

    fun startPermission(context: Context, callback: (CommonResult) -> Unit) {
        pendingCallback = callback
        context.startActivity(Intent(context, StsPermissionActivity::class.java))
    }
}
