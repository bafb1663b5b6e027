/*
 * Shows and changes the account's gesture-password and fingerprint-unlock settings. It keeps no
 * state of its own: gesture is treated as on when the cached "gesturePwd" value is non-empty, and
 * fingerprint follows the cached "useFingerprint" flag. Gesture changes are handed to
 * SetGesturePwdActivity with an action code, and every return with this screen's request code
 * re-reads the cache through refreshState. Fingerprint changes go through SecurityUtil, whose
 * callback updates the flag and then redraws. Fingerprint can only be enabled while a gesture
 * password exists, and the gesture password cannot be turned off while fingerprint is on.
 */
package com.ixnetia.ecs.personal.ui.mine.setting

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.utils.SecurityUtil

import app.cert.CacheRepository

/**
 * 账号安全 -> 手势密码和指纹密码设置修改
 */
class AccountSecurityActivity : BaseActivity() {

    /**
     * One request code is shared by every launch of SetGesturePwdActivity, so onActivityResult
     * refreshes after any of them.
     */
    private val resultRequestCode = 0x01
    private val switch_gesture: SwitchCompat get() = findViewById(R.id.switch_gesture)
    private val switch_fingerprint: SwitchCompat get() = findViewById(R.id.switch_fingerprint)
    private val iv_back: ImageView get() = findViewById(R.id.iv_back)
    private val auto_switch_gesture: RelativeLayout get() = findViewById(R.id.auto_switch_gesture)
    private val auto_modify_gesture: RelativeLayout get() = findViewById(R.id.auto_modify_gesture)
    private val auto_switch_fingerprint: RelativeLayout get() = findViewById(R.id.auto_switch_fingerprint)
    private val tv_header_title: TextView get() = findViewById(R.id.tv_header_title)

    @SuppressLint("ClickableViewAccessibility")
    override fun refreshData() {

        // 拦截滑动事件，开关只响应点击
        switch_gesture.setOnTouchListener { _, event ->
            event.action == MotionEvent.ACTION_MOVE
        }

        switch_fingerprint.setOnTouchListener { _, event ->
            event.action == MotionEvent.ACTION_MOVE
        }

        iv_back.setOnClickListener { onBackPressed() }

        // A click on the switch has already flipped its checked state before this runs, so the
        // visible state stays wrong until refreshState or an explicit reset puts it back.
        switch_gesture.setOnClickListener { toggleGesture() }
        auto_switch_gesture.setOnClickListener { toggleGesture() }

        auto_modify_gesture.setOnClickListener {
            // Code 10086 asks SetGesturePwdActivity to verify the current pattern before a new one
            // is drawn, so it is only offered when a pattern is stored.
            val cache = CacheRepository.getCacheValue("gesturePwd")
            if (TextUtils.isEmpty(cache))
                showToast("请先开启手势密码")
            else {
                val intent = Intent(this@AccountSecurityActivity, SetGesturePwdActivity::class.java)
                intent.putExtra("gesturePwdAction", 10086)
                startActivityForResult(intent, resultRequestCode)
            }
        }


        switch_fingerprint.setOnClickListener { toggleFingerprint() }
        auto_switch_fingerprint.setOnClickListener { toggleFingerprint() }
    }

    /**
     * Rebuilds both switches from the cache instead of trusting their current checked state, which
     * a click may already have flipped.
     */
    private fun refreshState() {
        tv_header_title.text = "账号安全"

        val cache = CacheRepository.getCacheValue("gesturePwd")
        switch_gesture.isChecked = !TextUtils.isEmpty(cache)


        // When the device reports no support, the stored flag is forced to false, so
        // toggleGesture's fingerprint check cannot block turning gesture off.
        SecurityUtil.checkFingerprint(this) { isSupported, _ ->
            if (isSupported) {
                switch_fingerprint.isChecked = CacheRepository.getCacheBoolean("useFingerprint")
            } else {
                switch_fingerprint.isChecked = false
                CacheRepository.saveCacheData(CacheData("useFingerprint", "", false))
            }
        }

    }

    /**
     * 开启或关闭指纹
     */
    private fun toggleFingerprint() {

        // Without a gesture password, the switch is set back to off and SecurityUtil is not
        // called.
        val cacheInfo = CacheRepository.getCacheValue("gesturePwd")

        if (TextUtils.isEmpty(cacheInfo)) {
            showToast("请先开启手势密码")
            switch_fingerprint.isChecked = false
            return
        }

        // A missing record counts as off, so the first toggle enables fingerprint.
        val info = CacheRepository.getCacheData("useFingerprint")
        if (info != null && info.booValue)
            SecurityUtil.disableFingerprint(this, fingerprintCallback)
        else
            SecurityUtil.enableFingerprint(this, fingerprintCallback)
    }

    /**
     * On success the stored flag is flipped, or created as true if absent; for example, stored
     * true plus a successful disable becomes false. A failure with hasError stores false, and a
     * failure without it leaves the cache alone. Every outcome shows content and redraws.
     */
    private val fingerprintCallback = { success: Boolean, hasError: Boolean, content: String ->

        showToast(content)

        var cacheData = CacheRepository.getCacheData("useFingerprint")

        if (success) {
            if (cacheData != null) {
                cacheData.booValue = !cacheData.booValue
            } else {
                cacheData = CacheData().apply {
                    key = "useFingerprint"
                    booValue = true
                }
            }
            CacheRepository.saveCacheData(cacheData)
        } else if (hasError) {
            cacheData = CacheData().apply {
                key = "useFingerprint"
                booValue = false
            }
            CacheRepository.saveCacheData(cacheData)
        }

        refreshState()
    }

    /**
     * 开启或关闭手势密码
     */
    private fun toggleGesture() {
        val intent = Intent(this@AccountSecurityActivity, SetGesturePwdActivity::class.java)

        val cache = CacheRepository.getCacheValue("gesturePwd")
        // An empty cache value means no pattern exists, so 10087 requests a new one, while 10088
        // below asks for the current pattern to be verified before it is cleared.
        if (TextUtils.isEmpty(cache)) {
            // 未开启，设置手势密码
            intent.putExtra("gesturePwdAction", 10087)
            startActivityForResult(intent, resultRequestCode)
        } else {
            // 已开启，关闭手势密码
            // 判断是否有选择指纹解锁，有则提示请关闭指纹解锁
            if (CacheRepository.getCacheBoolean("useFingerprint")) {
                showToast("请先关闭指纹解锁")
                switch_gesture.isChecked = true
                return
            }
            intent.putExtra("gesturePwdAction", 10088)
            startActivityForResult(intent, resultRequestCode)
        }

    }

    /**
     * The result code is ignored: even a cancel triggers a refresh, which undoes the switch's own
     * click-flip.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == resultRequestCode) {
            refreshState()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_security)
        // Sets the first displayed state from the cache before any interaction.
        refreshState()
    }

}
