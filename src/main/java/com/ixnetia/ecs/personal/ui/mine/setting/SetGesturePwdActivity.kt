/*
 * Draws, verifies, changes or clears the gesture password, depending on the action code passed by
 * the caller. In mode 10086 the stored pattern must be drawn first, after which the screen
 * switches to new-pattern mode. Mode 10087 takes two matching draws, tracked in step, and saves
 * only when the confirm button is pressed. Mode 10088 clears the stored pattern once it is drawn
 * correctly. LocusPwdView reports each finished pattern through onComplete and its messages
 * through onPrompt, and the result code tells the caller whether anything changed.
 */
package com.ixnetia.ecs.personal.ui.mine.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton

import androidx.core.content.ContextCompat

import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.customview.LocusPwdView
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.ui.launch.ResetGestureActivity

import app.cert.CacheRepository

/**
 * 手势密码设置 -> 修改
 */
class SetGesturePwdActivity : BaseActivity(), LocusPwdView.OnCompleteListener {

    /**
     * 新手势密码设置步骤：
     * 112= 第一次绘制
     * 113= 再次绘制确认
     * 114= 两次绘制一致
     * 115= 两次绘制不一致
     */
    private var step = 0
    /**
     * This request code is used only for ResetGestureActivity, which the "forgot" link opens.
     */
    private val resetRequestCode = 0x01
    /**
     * The initial value is always replaced in onCreate by the intent extra.
     */
    private var mode = 10086

    /**
     * firstPassword holds the first draw in new-pattern mode. savedPassword holds the stored
     * pattern that verifying modes compare against.
     */
    private var firstPassword = ""
    private var savedPassword = ""

    private val iv_back: ImageView get() = findViewById(R.id.iv_back)
    private val btn_reset: AppCompatButton get() = findViewById(R.id.btn_reset)
    private val btn_confirm: AppCompatButton get() = findViewById(R.id.btn_confirm)
    private val tv_forget: TextView get() = findViewById(R.id.tv_forget)
    private val tv_header_title: TextView get() = findViewById(R.id.tv_header_title)
    private val tv_tip: TextView get() = findViewById(R.id.tv_tip)
    private val locusview: LocusPwdView get() = findViewById(R.id.locusview)
    private val ll_operation: LinearLayout get() = findViewById(R.id.ll_operation)

    override fun refreshData() {

        iv_back.setOnClickListener { onBackPressed() }
        btn_reset.setOnClickListener { resetPattern() }
        btn_confirm.setOnClickListener {
            // The step check matters because a later mismatched draw moves step to 115 without
            // disabling the button again.
            if (step == 114) {
                CacheRepository.saveCacheData(CacheData("gesturePwd", firstPassword))
                showToast("设置成功")

                setResult(Activity.RESULT_OK)
                finish()
            }

        }
        tv_forget.setOnClickListener {
            val intent = Intent(this@SetGesturePwdActivity, ResetGestureActivity::class.java)
            startActivityForResult(intent, resetRequestCode)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful reset, the stored pattern is cleared and the screen moves to
        // new-pattern mode, whatever mode it started in.
        if (requestCode == resetRequestCode && resultCode == Activity.RESULT_OK) {
            CacheRepository.saveCacheData(CacheData("gesturePwd", ""))

            showToast("密码已重置")
            // The link is hidden because, after the reset, there is no stored pattern left to
            // forget.
            tv_forget.visibility = View.INVISIBLE

            resetPattern()
        }
    }

    /**
     * Only mode 10087 sets step to 112. The verifying modes leave it at 0, since onComplete routes
     * by mode before step matters.
     */
    private fun updateTitleByMode() {
        if (mode == 10086) {
            tv_header_title.text = "修改手势密码"
            tv_tip.text = "请绘制您的手势密码"

            savedPassword = CacheRepository.getCacheValue("gesturePwd")
            locusview.setFirstPassword(savedPassword)

            tv_forget.visibility = View.VISIBLE
        } else if (mode == 10087) {
            tv_header_title.text = "绘制新手势密码"

            locusview.setFirstPassword("")
            step = 112
        } else if (mode == 10088) {
            tv_header_title.text = "关闭手势密码"

            tv_tip.text = "请绘制手势密码"

            savedPassword = CacheRepository.getCacheValue("gesturePwd")
            locusview.setFirstPassword(savedPassword)
        }

    }

    /**
     * 重置手势密码设置步骤
     */
    private fun resetPattern() {
        // This is called by the reset button, after a successful check in mode 10086 and after a
        // forgotten-password reset. In each case it restarts at the first draw in mode 10087.
        firstPassword = ""
        step = 112
        mode = 10087

        locusview.clearPattern(0L)

        locusview.setFirstPassword("")
        tv_tip.text = "绘制新的手势密码，至少连接4个点"
        // The confirm and reset row stays hidden until the first draw has been taken.
        ll_operation.visibility = View.INVISIBLE
    }

    /**
     * Back always reports a cancel. The caller refreshes anyway, so only the result code differs.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_gesture_pwd)
        tv_header_title.text = "设置手势"

        locusview.setOnCompleteListener(this)

        // If the extra is missing, the screen defaults to setting a new pattern.
        mode = intent.getIntExtra("gesturePwdAction", 10087)

        updateTitleByMode()
    }

    override fun onComplete(password: String) {
        when (mode) {
            10087 -> handleNewPasswordInput(password)
            // A correct draw here only unlocks the new-pattern flow. Nothing is saved until
            // confirm is pressed after two matching draws.
            10086 ->
                if (password == savedPassword) {
                    resetPattern()
                } else {
                    tv_tip.text = "请重试"
                    locusview.markError(0L)
                }
            10088 ->
                if (password == savedPassword) {
                    // The empty value is what AccountSecurityActivity reads as gesture being off.
                    CacheRepository.saveCacheData(CacheData("gesturePwd", ""))

                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    tv_tip.text = "请重试"
                    locusview.markError(0L)
                }
        }

    }

    /**
     * 设置新的手势密码处理方法
     */
    private fun handleNewPasswordInput(password: String) {
        // Example: drawing pattern A at 112 moves step to 113, drawing B gives 115, and drawing A
        // again gives 114, which enables confirm. Every later draw is compared with A.
        when (step) {
        //第一次进来时，选入第一次密码的步骤
            112 -> {
                ll_operation.visibility = View.VISIBLE
                // Confirm stays disabled and grey until a second draw matches the first.
                btn_confirm.isEnabled = false
                btn_confirm.setBackgroundColor(ContextCompat.getColor(this@SetGesturePwdActivity, R.color.bg_gray_card))
                step = 113
                firstPassword = password
                locusview.setFirstPassword(password)
                locusview.clearPattern()
            }
        //第二次进来时，重新输入第二次密码的步骤（两次不一致后可再次确认）
            113, 115 -> {
                if (password == firstPassword) {
                    btn_confirm.isEnabled = true
                    btn_confirm.setBackgroundColor(ContextCompat.getColor(this@SetGesturePwdActivity, R.color.bg_high_blue))

                    step = 114
                } else {
                    step = 115
                }
            }
        }
    }

    /**
     * Tip text from the view replaces whatever this activity last put in the tip.
     */
    override fun onPrompt(prompt: String) {
        tv_tip.text = prompt
    }

}
