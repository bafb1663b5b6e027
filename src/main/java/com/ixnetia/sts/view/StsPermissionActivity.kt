/*
 * Makes sure write access to external storage is granted, then reports the outcome through
 * PermissionLauncher.pendingCallback. Below API 23, or when access is already granted, it succeeds
 * at once. Otherwise a non-cancelable dialog explains the need, and its button starts the system
 * request. A denial leads to requestPermissions(true), which asks again while the system still
 * allows a rationale and otherwise shows a final dialog that reports failure. success and failure
 * each invoke the callback, if set, and finish the activity.
 */
package com.ixnetia.sts.view

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi

import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.PermissionLauncher
import com.ixnetia.sts.models.CommonResult

class StsPermissionActivity : StsBaseActivity() {

    /**
     * 主界面初始化
     */
    private fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val sb = java.lang.StringBuilder()
            // Each missing permission adds a line to sb, so an empty sb means nothing needs
            // asking.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                sb.append("* 读写手机存储（读取和写入本应用的缓存数据）；\n")
            }
            if (sb.isNotEmpty()) {
                AlertDialog.Builder(this).setTitle("提示").setMessage(
                    (
                        "此操作需要您开启以下权限：\n" + sb + "\n拒绝以上权限可能导致部分功能无法使用。本应用承诺不会私自收集您的个人隐私信息，侵害您的权益。"
                    ).trimIndent()
                ).setNegativeButton("确认", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        requestPermissions(false)
                    }
                }).setCancelable(false).create().show()
            } else {
                success()
            }
        } else {
            success()
        }
    }

    private fun success() {
        PermissionLauncher.pendingCallback?.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))
        finish()
    }

    private fun failure() {
        PermissionLauncher.pendingCallback?.invoke(CommonResult(StsCodeTable.rtnCode_failure, "失败"))
        finish()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array counts as not granted; otherwise every entry must be granted.
        // requestCode is not checked.
        var isGranted = grantResults.isNotEmpty()
        for (i in permissions.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isGranted = false
                break
            }
        }
        if (!isGranted) {
            requestPermissions(true)
        } else {
            success()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun requestPermissions(second: Boolean) {
        var sb = StringBuilder()
        var permissions = mutableListOf<String>()
        // On the retry pass, a false rationale flag after a denial means the system will not
        // prompt again, so the name is collected for the dialog instead. On the first pass, or
        // while a rationale is still allowed, the permission is requested again.
        if (second && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            sb.append("读写手机存储").append("、")
        } else {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissions.size != 0) {
            // This resolves to the framework overload taking an array and request code, not to
            // this Boolean method.
            requestPermissions(permissions.toTypedArray(), 0)
        } else {
            // The substring drops the separator appended after the last collected name.
            AlertDialog.Builder(this).setMessage(
                "您已禁止" + sb.substring(
                    0,
                    sb.length - 1
                ) + "权限，请在权限设置里开启权限"
            ).setCancelable(false).setNegativeButton("确定",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        failure()
                    }
                }).create().show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_permission)

        init()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init()
    }

}
