/*
 * Changes the user's phone number after SMS verification. Both buttons first run judgeInputInfo,
 * which reads and checks the new number and stores it in phoneNumber. Sending starts the countdown
 * button and requests a code. Revising checks for a 6-character code and sends the old number, the
 * new number and the code. Replies come back through SelectCallback. A successful revise refreshes
 * the user info, posts a LoginEvent, returns RESULT_OK and finishes, and a failed send resets the
 * countdown.
 */
package com.ixnetia.ecs.personal.ui.mine.user

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.sts.view.custom.StsValidCodeButton as ValidCodeButton
import app.account.api.AccountApi
import app.callback.SelectCallback
import app.network.UserApi
import app.cert.HashUtils
import org.greenrobot.eventbus.EventBus

class RevisePhoneActivity : BaseActivity(), SelectCallback {
    /**
     * This is overwritten by judgeInputInfo on each tap. Sending and revising use the number
     * entered at that moment, and onRequestSuccess reuses the last one.
     */
    private var phoneNumber: String = ""

    /**
     * These request codes come back in onRequestSuccess and onRequestFailure to tell the send-code call from the
     * change-phone call.
     */
    private val sendCode = 1
    private val reviseCode = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_revise_phone)
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{
            onBackPressed()
        }

        findViewById<ValidCodeButton>(R.id.tv_valid_code).setOnClickListener{
            if (judgeInputInfo()) {
                // The countdown is reset and restarted before the request. onRequestFailure with sendCode
                // resets it again.
                findViewById<ValidCodeButton>(R.id.tv_valid_code).init()
                findViewById<ValidCodeButton>(R.id.tv_valid_code).start()
                AccountApi.sendVerifyCode(this, sendCode, phoneNumber, "3")
            }
        }

        findViewById<TextView>(R.id.tv_revise).setOnClickListener{
            if (judgeInputInfo()) {
                val validCode = findViewById<EditText>(R.id.et_valid_code).text.toString()
                // Only the length is checked, so "12345" is rejected and "123456" is sent.
                if (validCode == "" || validCode.length != 6) {
                    showToast("请输入6位数验证码！")
                } else {
                    // The old number comes from currentUser and the new one from the phoneNumber
                    // just validated.
                    AccountApi.changePhone(this, reviseCode, currentUser?.phoneNum ?: "", phoneNumber, validCode)
                }
            }
        }
    }

    private fun judgeInputInfo(): Boolean {
        // Reads the field on every call, so each check sees what is typed at that moment.
        phoneNumber = findViewById<EditText>(R.id.et_new_phone).text.toString()

        if (TextUtils.isEmpty(phoneNumber)) {
            showToast("请输入手机号码！")
            return false
        } else if (!HashUtils.isMobileNumber(phoneNumber)) {
            showToast("手机号码格式错误！")
            return false
        }

        return true
    }

    override fun onRequestSuccess(code: Int) {
        // A successful sendCode needs nothing here because the countdown is already running.
        if (code == reviseCode) {
            // Finishing happens only inside this callback, so the refreshed user info for the new
            // number is requested before the event is posted and the screen closes.
            UserApi.queryUserInfo(this, phoneNumber) { _, _ ->
                val loginEvent = LoginEvent()
                loginEvent.refreshInfo = true
                EventBus.getDefault().post(loginEvent)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onRequestFailure(code: Int) {
        if (code == sendCode) {
            // init resets the countdown so the user can ask for a code again at once.
            findViewById<ValidCodeButton>(R.id.tv_valid_code).init()
        }
    }
}
