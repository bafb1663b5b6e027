/*
 * Opens StsSignatureActivity for a signature image and keeps the caller's callback in a
 * companion-level field, which the activity side can read through currentCallback. Both start
 * methods store into that one slot before launching, so a newer launch replaces any earlier
 * callback. They differ only in the boolean "withServer" extra.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.view.StsSignatureActivity

/**
 * 签名图片入口。
 * 内部自持 callback。
 */
class SignatureLauncher private constructor() {

    companion object {
        var pendingCallback: ((SignImgResult) -> Unit)? = null

        @JvmStatic
        val instance = SignatureLauncher()
    }

    /**
     * Reads the shared companion slot, so any instance returns the same callback.
     */
    val currentCallback: ((SignImgResult) -> Unit)?
        get() = pendingCallback

    fun startSignatureWithServer(context: Context, setting: StsSignImgSetting?,
                                 callback: (SignImgResult) -> Unit) {
        pendingCallback = callback
        val intent = Intent(context, StsSignatureActivity::class.java).apply {
            putExtra("withServer", true)
            // A null setting is still put into the extra unchanged.
            putExtra("signImgSetting", setting)
        }
        context.startActivity(intent)
    }

    fun startSignature(context: Context, setting: StsSignImgSetting?,
                       callback: (SignImgResult) -> Unit) {
        pendingCallback = callback
        val intent = Intent(context, StsSignatureActivity::class.java).apply {
            putExtra("withServer", false)
            putExtra("signImgSetting", setting)
        }
        context.startActivity(intent)
    }
}
