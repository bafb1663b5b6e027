/*
 * Base for screens. BaseCallback request start and finish drive a loading dialog, and toasts go to
 * StsToastUtil. onPostCreate calls refreshData once the subclass's onCreate has run. requireLogin
 * and onActivityResult share loginBlock, which resumes an action after LoginActivity returns. The
 * current user is read from App on every access, so it follows updateUserInfo.
 */
package com.ixnetia.ecs.personal.base

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.callback.BaseCallback
import app.cert.HashUtils
import app.cert.LoadingDialog
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.ui.login.LoginActivity
import com.ixnetia.sts.util.StsToastUtil
import com.google.zxing.integration.android.IntentIntegrator

/**
 * 所有界面的基类：子类在 onCreate 中 setContentView 之后，由 refreshData() 绑定控件事件。
 */
abstract class BaseActivity : AppCompatActivity(), BaseCallback {

    /**
     * Holds at most one pending action; a second requireLogin before the first login returns
     * replaces it.
     */
    private var loginBlock: ((requestCode: Int, resultCode: Int) -> Unit)? = null

    val currentUser: UserInfo?
        @JvmName("currentUser") get() = App.instance.userInfo

    fun getCurrentUser(): UserInfo? = currentUser

    abstract fun refreshData()

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        refreshData()
    }

    // 请求开始：显示加载框
    override fun onRequestStart(msg: String) {
        showLoading(msg)
    }

    // 请求结束：关闭加载框
    override fun onFinish() {
        hideLoading()
    }

    override fun showToast(msg: String) {
        StsToastUtil.showToastShortTime(this, msg)
    }

    fun showLoading(msg: String) {
        LoadingDialog.show(this, msg, false, null)
    }

    fun hideLoading() {
        LoadingDialog.dismiss()
    }

    fun showMessageDialog(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(msg)
            .setPositiveButton("确定", null)
            .create().show()
    }

    /**
     * 已登录时直接执行 block；未登录时先打开登录界面，登录成功后再执行。
     */
    fun requireLogin(block: (requestCode: Int, resultCode: Int) -> Unit) {
        if (currentUser != null) {
            block(LOGIN_REQUEST_CODE, RESULT_OK)
        } else {
            loginBlock = block
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST_CODE) {
            val block = loginBlock
            // Cleared before the result is checked, so a cancelled or failed login drops the
            // action instead of leaving it for a later result.
            loginBlock = null
            if (resultCode == RESULT_OK && currentUser != null) {
                block?.invoke(requestCode, resultCode)
            }
        }
    }

    // 联网检查，未联网时提示，联网时扫码
    fun checkNetwork() {
        if (!HashUtils.isNetworkConnected) {
            showMessageDialog("联网授权失败！请检查网络")
        } else {
            // The scan result comes back through onActivityResult, which here only calls super for
            // codes other than LOGIN_REQUEST_CODE.
            IntentIntegrator(this).initiateScan()
        }
    }

    companion object {
        private const val LOGIN_REQUEST_CODE = 1001
    }
}
