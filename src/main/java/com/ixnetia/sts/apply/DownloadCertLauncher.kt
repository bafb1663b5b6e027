/*
 * Opens the certificate download page with cert type, phone number and department number as intent
 * extras. The caller's callback is kept in a companion field that the page reads back through
 * currentCallback.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.content.Intent
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.view.StsDownloadCertActivity

/**
 * 下载证书入口。
 * 内部自持 callback。
 */
class DownloadCertLauncher private constructor() {

    companion object {
        /**
         * Shared by every instance; each start call overwrites it, so only the most recent
         * caller's callback is kept.
         */
        var pendingCallback: ((GetCertResult) -> Unit)? = null

        @JvmStatic
        val instance = DownloadCertLauncher()
    }

    val currentCallback: ((GetCertResult) -> Unit)?
        get() = pendingCallback

    fun startDownloadCert(activity: Activity,
                          phoneNum: String,
                          departmentNo: String,
                          certType: Int,
                          callback: (GetCertResult) -> Unit) {
        // Stored before the page starts, so the callback is already in place when the page looks
        // it up.
        pendingCallback = callback
        val intent = Intent(activity, StsDownloadCertActivity::class.java).apply {
            putExtra("certType", certType)
            putExtra("phoneNum", phoneNum)
            putExtra("departmentNo", departmentNo)
        }
        activity.startActivity(intent)
    }
}
