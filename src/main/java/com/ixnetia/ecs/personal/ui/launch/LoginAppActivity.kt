/*
 * Starts fingerprint verification as soon as it opens and reports back through the activity
 * result. The result is OK on a fingerprint match or on a passed gesture check from the screen it
 * opens. It is CANCELED on back, or when the user picks gesture instead; in that case the cached
 * useFingerprint flag is cleared first, so the caller can route to the gesture check. refreshData
 * wires the retry area and the gesture button.
 */
package com.ixnetia.ecs.personal.ui.launch

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.utils.SecurityUtil

class LoginAppActivity : BaseActivity() {

    private val gestureRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_app)
        authenticateFingerprint()
    }

    override fun refreshData() {
        findViewById<LinearLayout>(R.id.ll_biometric).setOnClickListener {
            onBiometricClick()
        }
        findViewById<TextView>(R.id.login_app_btn).setOnClickListener {
            // The gesture screen opens only if a gesture password is cached; otherwise a toast
            // reports that none is set.
            if (!TextUtils.isEmpty(CacheRepository.getCacheValue("gesturePwd"))) {
                startActivityForResult(
                    Intent(
                        this@LoginAppActivity,
                        ValidateGestureActivity::class.java
                    ), gestureRequestCode
                )
            } else {
                showToast("您未设置手势密码！")
            }
        }
    }

    private fun onBiometricClick() {
        authenticateFingerprint()
    }

    /**
     * The prompt is shown in every case. When neither success nor useGesture is reported, the
     * screen stays open so the user can retry through ll_biometric.
     */
    private fun authenticateFingerprint() =
        SecurityUtil.verifyFingerprint(this) { success, useGesture, prompt ->
            showToast(prompt)
            if (success) {
                setResult(RESULT_OK)
                finish()
            } else if (useGesture) {
                // Saving false before finishing is what lets LaunchActivity tell a switch to
                // gesture apart from a back press.
                val data = CacheData()
                data.key = "useFingerprint"
                data.booValue = false
                CacheRepository.saveCacheData(data)
                setResult(RESULT_CANCELED)
                finish()
            }
        }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.gestureRequestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finish()
            } else {
                // A failed or abandoned gesture check keeps this screen open rather than returning
                // a result.
                showToast("验证失败")
            }
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
