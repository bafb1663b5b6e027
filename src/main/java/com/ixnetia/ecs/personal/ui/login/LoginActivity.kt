/*
 * Signs a user in by phone number, either with a certificate stored on the device or with an SMS
 * verification code. When the phone field reaches 11 characters, judgeInputInfo validates it and
 * stores it in phoneNumber. If a local certificate exists, the activity sets quickLogin, hides the
 * code row and starts certificate login. Otherwise it shows the code row. Certificate results go
 * through certLoginCallback, and account replies come back through onRequestSuccess and
 * onRequestFailure. A successful login then queries user info, posts a LoginEvent and finishes
 * with RESULT_OK. phoneNumber, quickLogin and agreementRead are shared between the listeners and
 * callbacks.
 */
package com.ixnetia.ecs.personal.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.account.api.AccountApi
import app.callback.SelectCallback
import app.cert.CacheRepository
import app.cert.CertService
import app.cert.HashUtils
import app.network.UserApi
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.view.custom.StsValidCodeButton
import org.greenrobot.eventbus.EventBus

/**
 * 登录界面
 */
class LoginActivity : BaseActivity(), SelectCallback {
    /**
     * Request codes passed to AccountApi; onRequestSuccess and onRequestFailure branch on them to tell the
     * send-code reply from the login reply.
     */
    private val sendCodeWhat = 1
    private val loginWhat = 2

    /**
     * These getters call findViewById on every access rather than caching the view, so they only
     * work after setContentView has run in onCreate.
     */
    private val iv_back: ImageView get() = findViewById(R.id.iv_back)
    private val tv_header_title: TextView get() = findViewById(R.id.tv_header_title)
    private val et_login_phone: AutoCompleteTextView get() = findViewById(R.id.et_login_phone)
    private val ll_valid_code: LinearLayout get() = findViewById(R.id.ll_valid_code)
    private val et_valid_code: EditText get() = findViewById(R.id.et_valid_code)
    private val tv_valid_code: StsValidCodeButton get() = findViewById(R.id.tv_valid_code)
    private val tv_login: TextView get() = findViewById(R.id.tv_login)
    private val tv_user_agreement: TextView get() = findViewById(R.id.tv_user_agreement)

    /**
     * Both buttons validate the number through judgeInputInfo first, so phoneNumber is fresh
     * before any request uses it.
     */
    override fun refreshData() {
        iv_back.setOnClickListener { onBackPressed() }
        tv_valid_code.setOnClickListener {
            if (judgeInputInfo()) {
                // Reset the countdown before sending. It only starts in onRequestSuccess once the send
                // succeeds, and onRequestFailure resets it again on failure.
                tv_valid_code.init()
                AccountApi.sendVerifyCode(this, sendCodeWhat, phoneNumber, "3")
            }
        }
        tv_login.setOnClickListener {
            if (judgeInputInfo()) {
                // In quick-login mode the code row is hidden, so login retries the certificate
                // path, and the code and agreement checks below are not made.
                if (quickLogin) {
                    CertService.loginWithCert(this, phoneNumber, "3", "", certLoginCallback)
                } else {
                    val validCode = et_valid_code.text.toString()
                    // The code must be exactly 6 characters; for example "12345" only shows the
                    // toast. The characters are not checked to be digits here.
                    if (TextUtils.isEmpty(validCode) || validCode.length != 6) showToast("请输入6位数验证码！")
                    else if (!agreementRead) showToast("请阅读用户协议和隐私声明！")
                    else AccountApi.login(this, loginWhat, phoneNumber, validCode)
                }
            }
        }
        tv_user_agreement.setOnClickListener {
            // The flag is set as soon as the link is tapped, before the page has loaded.
            agreementRead = true
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }
    }

    private var phoneNumber = ""//手机号码
    private var agreementRead = false//用户协议已阅读
    /**
     * This is set by the text watcher and by certLoginCallback's fallback, and it decides which
     * path the login button takes.
     */
    private var quickLogin = false//一键登录

    fun judgeInputInfo(): Boolean {
        // This also sets phoneNumber, which onRequestSuccess and certLoginCallback use later. Every check
        // refreshes it from the field.
        phoneNumber = et_login_phone.text.toString()
        return when {
            TextUtils.isEmpty(phoneNumber) -> {
                showToast("请输入手机号码！")
                false
            }
            !HashUtils.isMobileNumber(phoneNumber) -> {
                showToast("手机号码格式错误！")
                false
            }
            else -> true
        }
    }

    override fun onBackPressed() {
        // Back always reports RESULT_CANCELED to the caller, whatever state the form is in.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tv_header_title.text = "欢迎登录"

        val allUserList = CacheRepository.getAllUsers()
        // The agreement counts as already read when any cached user exists on the device, so
        // returning users skip that check.
        agreementRead = allUserList.isNotEmpty()
        val phoneList = mutableListOf<String>()
        for (user in allUserList) {
            phoneList.add(user.phoneNum)
        }
        // Previously cached phone numbers become drop-down suggestions for the phone field.
        val phoneAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, phoneList)
        et_login_phone.setAdapter(phoneAdapter)
        et_login_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Only a full 11-character entry triggers the certificate lookup. Any other length
                // returns to code mode, clears the code and hides the row, so deleting one digit
                // from a full number hides the code row again.
                if (s.length == 11) {
                    val phone = s.toString()
                    if (judgeInputInfo()) {
                        StsApi.initUseId(this@LoginActivity, phone)
                        if (!CertService.hasLocalCert(this@LoginActivity)) {
                            quickLogin = false
                            ll_valid_code.visibility = View.VISIBLE
                            tv_valid_code.init()
                        } else {
                            quickLogin = true
                            ll_valid_code.visibility = View.GONE
                            // Certificate login starts as soon as the eleventh digit is entered,
                            // without the login button being pressed.
                            CertService.loginWithCert(this@LoginActivity, phone, "3", "", certLoginCallback)
                        }
                    }
                } else {
                    quickLogin = false
                    et_valid_code.setText("")
                    tv_valid_code.init()
                    ll_valid_code.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // When resetting the gesture, the phone field is locked to the current user's number, if
        // there is one. The watcher above is attached first, so the number goes through the
        // same cert lookup as a typed one.
        val resetGesture = intent.getBooleanExtra("resetGesture", false)
        if (resetGesture) {
            val currentUser = getCurrentUser()
            // With no current user, the field stays empty and editable.
            if (currentUser != null) {
                et_login_phone.setText(currentUser.phoneNum)
                et_login_phone.isEnabled = false
            }
        }
    }

    override fun onRequestSuccess(what: Int) {
        if (what == loginWhat) {
            // phoneNumber is read when the reply arrives, so it holds whatever judgeInputInfo last
            // stored. Only code 200 finishes the activity; any other code leaves it open without a
            // message.
            UserApi.queryUserInfo(this, phoneNumber) { code, _ ->
                if (code == 200) {
                    val loginEvent = LoginEvent()
                    loginEvent.refreshInfo = true
                    EventBus.getDefault().post(loginEvent)
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }
        } else if (what == sendCodeWhat) {
            // The countdown starts only after the send has succeeded.
            tv_valid_code.start()
            et_valid_code.requestFocus()
        }
    }

    override fun onRequestFailure(what: Int) {
        if (what == sendCodeWhat) {
            tv_valid_code.init()
        }
    }

    /**
     * This callback handles the results of both loginWithCert calls, from the text watcher and
     * from the login button.
     */
    private val certLoginCallback: (CertLoginResult) -> Unit = { result ->
        //证书登录返回错误码
        when (result.resultCode) {
            StsCodeTable.rtnCode_success -> {
                AccountApi.loginWithCert(this, loginWhat,
                        this, phoneNumber, result.signCert, phoneNumber, result.signData)
            }
            // These codes postpone the certificate instead of logging in, and no further login
            // step follows from here.
            358, 371, 375 -> {
                CertService.postponeCert(this@LoginActivity)
            }
            else -> {
                // On any other result the activity falls back to SMS login: it shows the code row
                // and sends a code automatically if the number still validates.
                showToast(result.resultMsg)
                quickLogin = false
                ll_valid_code.visibility = View.VISIBLE
                if (judgeInputInfo()) {
                    tv_valid_code.init()
                    AccountApi.sendVerifyCode(this@LoginActivity, sendCodeWhat, phoneNumber, "3")
                }
            }
        }
    }
}
