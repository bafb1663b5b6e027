/*
 * Checks a pattern drawn on LocusPwdView against the cached gesturePwd and returns RESULT_OK on a
 * match. The on-screen back button is hidden, and the hardware back key returns RESULT_CANCELED.
 * The forget link opens LoginActivity with the resetGesture extra. An OK result from it clears the
 * cached gesture password and fingerprint entries, then returns RESULT_OK so the caller can
 * proceed.
 */
package com.ixnetia.ecs.personal.ui.launch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.customview.LocusPwdView
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.ui.login.LoginActivity

class ValidateGestureActivity : BaseActivity(), LocusPwdView.OnCompleteListener {

    /**
     * Read once in onCreate and compared as a plain string with each pattern that onComplete
     * receives.
     */
    private var savedPassword: String? = ""
    private val gestureRequest = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_gesture)
        findViewById<TextView>(R.id.tv_header_title).text = "验证手势密码"
        //隐藏返回按钮
        findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        setupLocusView()
        savedPassword = CacheRepository.getCacheValue("gesturePwd")
    }

    override fun refreshData() {
        findViewById<TextView>(R.id.tv_forget).setOnClickListener {
            val intent = Intent(this@ValidateGestureActivity, LoginActivity::class.java)
            intent.putExtra("resetGesture", true)
            startActivityForResult(intent, gestureRequest)
        }
    }

    private fun setupLocusView() {
        findViewById<TextView>(R.id.tv_status).text = "验证手势密码"
        findViewById<LocusPwdView>(R.id.locusview).setOnCompleteListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.gestureRequest && resultCode == RESULT_OK) {
            // Storing an empty gesture password means a later routeToNextScreen sees no gesture
            // set, because TextUtils.isEmpty is true for "".
            CacheRepository.saveCacheData(CacheData("gesturePwd", ""))
            CacheRepository.saveCacheData(
                CacheData("useFingerprint", "", false)
            )
            showToast("密码已重置")
            setResult(RESULT_OK)
            finish()
        }

    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onComplete(password: String) {
        // A wrong pattern is cleared at once (zero delay) and the retry message is shown; nothing
        // here limits the number of attempts.
        if (password == savedPassword) {
            setResult(RESULT_OK)
            finish()
        } else {
            findViewById<LocusPwdView>(R.id.locusview).clearPattern(0L)
            findViewById<TextView>(R.id.tv_status).text = "输入错误 请重试"
        }
    }

    override fun onPrompt(prompt: String) {

    }
}
