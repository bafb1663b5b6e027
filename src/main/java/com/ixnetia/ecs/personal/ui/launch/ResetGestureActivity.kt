/*
 * Verifies the user by phone number and verification code, and returns RESULT_OK once that
 * succeeds. The code button sends a code through AccountApi.sendVerifyCode. The reset button logs
 * in with the phone and the entered code. Both calls report back through the SelectCallback
 * methods, and the request code tells them apart. For a logged-in user the phone field is filled
 * in and locked; back returns RESULT_CANCELED.
 */
package com.ixnetia.ecs.personal.ui.launch

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.account.api.AccountApi
import app.callback.SelectCallback
import app.cert.HashUtils
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.view.custom.StsValidCodeButton as ValidCodeButton

class ResetGestureActivity : BaseActivity(), SelectCallback {

    private val sendCodeRequest = 1
    private val resetRequest = 2
    /**
     * Set only by judgeInputInfo, so each request uses the number that was validated just before
     * it.
     */
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_gesture)
        findViewById<TextView>(R.id.tv_header_title).text = "重置手势密码"
        val user = getCurrentUser()
        // Without a current user, the phone field stays editable and any valid number can be
        // entered.
        if (user != null) {
            findViewById<EditText>(R.id.et_phone).setText(user.phoneNum)
            findViewById<EditText>(R.id.et_phone).isEnabled = false
        }
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<ValidCodeButton>(R.id.tv_valid_code).setOnClickListener {
            if (judgeInputInfo()) {
                // The button is reset before sending. onRequestSuccess starts the countdown on success,
                // and onRequestFailure resets the button again if the send fails.
                findViewById<ValidCodeButton>(R.id.tv_valid_code).init()
                AccountApi.sendVerifyCode(
                    this,
                    sendCodeRequest,
                    phone, "3"
                )
            }
        }
        findViewById<TextView>(R.id.tv_reset).setOnClickListener {
            if (judgeInputInfo()) {
                val code = findViewById<EditText>(R.id.et_valid_code).text.toString()
                // Only the length is checked, so any six-character entry is sent to login, while
                // "12345" triggers the toast.
                if ("" == code
                    || code.length != 6
                ) {
                    showToast("请输入6位数验证码！")
                } else {
                    // A login with phone and code serves as the verification; success arrives
                    // through onRequestSuccess(resetRequest).
                    AccountApi.login(this, resetRequest, phone, code)
                }
            }
        }
    }

    override fun onRequestSuccess(requestCode: Int) {
        when (requestCode) {
            // The countdown starts only after a confirmed send, and focus moves to the code field.
            sendCodeRequest -> {
                findViewById<ValidCodeButton>(R.id.tv_valid_code).start()
                findViewById<EditText>(R.id.et_valid_code).requestFocus()
            }
            // A successful login counts as verification and ends the screen with RESULT_OK.
            resetRequest -> {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun onRequestFailure(requestCode: Int) {
        // A failed login leaves the screen unchanged with no result set; only a failed send resets
        // the code button.
        if (requestCode == sendCodeRequest) {
            findViewById<ValidCodeButton>(R.id.tv_valid_code).init()
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * The empty check runs before the format check, so a blank field gets its own message and
     * HashUtils.isMobileNumber sees only non-empty input.
     */
    private fun judgeInputInfo(): Boolean {
        phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if ("" == phone) {
            showToast("请输入手机号码！")
            return false
        } else if (!HashUtils.isMobileNumber(phone)) {
            showToast("手机号码格式错误！")
            return false
        }
        return true
    }
}
