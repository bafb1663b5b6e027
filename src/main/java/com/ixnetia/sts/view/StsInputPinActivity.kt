/*
 * Screen where the user enters a six-digit PIN twice on a shuffled on-screen number pad and then
 * requests a certificate. The intent extras read by init choose the certificate type and the
 * subject data. Tapping one of the two PIN fields picks which StringBuilder the keyboard listener
 * fills, while the TextViews themselves only show asterisks. Confirming checks both entries,
 * caches the PIN through StsBaseUtil.getMd5Str, optionally turns on biometrics, then applyCert
 * sends a request whose outcome goes to the pending callback of the flow that matches certType.
 * Back reports rtnCode_canceled to that same callback, and every path that delivers a result also
 * finishes the activity.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ApplyCertFlow
import com.ixnetia.sts.apply.ApplyCertFlow2
import com.ixnetia.sts.apply.ApplyVhCertHelper
import com.ixnetia.sts.apply.CertApplyManager
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsBiometricUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.custom.StsKeyboardView
import java.util.Random

/**
 * 设置PIN码并申请证书的页面
 */
class StsInputPinActivity : StsBaseActivity(), NetworkCallback, View.OnClickListener {

    /**
     * Values held in whichEt that tell onKey which StringBuilder receives the key presses.
     */
    companion object {
        const val ET_FIRST = 1
        const val ET_SECOND = 2
    }

    /**
     * Subject data taken from the intent; applyCert and applyCompelet read only the object that
     * matches certType, and a missing object becomes empty strings in the request.
     */
    private var stsUserInfo: StsUserInfo? = null
    private var stsCompanyInfo: StsCompanyInfo? = null
    private var stsVHInfo: StsVHInfo? = null
    /**
     * Chooses the request parameters and the callback that gets the result; it is cert_type_vh
     * when the extra is absent.
     */
    private var certType: Int = 0
    /**
     * Empty when the extra is absent; uniqueMark is sent only for user and company certificates.
     */
    private var uniqueMark = ""
    /**
     * Sent only on the untie-phone path; empty when the extra is absent.
     */
    private var qcid = ""
    /**
     * Field that key presses go to; it stays null until a PIN field is tapped, so onKey ignores
     * every key before that.
     */
    private var mEditText: TextView? = null
    /**
     * One keyboard object whose key labels and codes designKeys rewrites each time a field is
     * selected; it is attached to the view only inside designKeys.
     */
    private var mNumberKeyboard: Keyboard? = null
    /**
     * Base text size captured in onStart; the selected field is drawn 5 px larger than this.
     */
    private var textSize = 0f

    /**
     * Holds the characters from the pressed key codes for the first field; onKey keeps its length
     * equal to the number of asterisks shown.
     */
    private var sbFirst = StringBuilder()
    private var sbSecond = StringBuilder()
    private var whichEt = ET_FIRST
    /**
     * Starts true; init's biometric check or the checkbox clears it, and the confirm button reads
     * it.
     */
    private var useFingerprint = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before init runs, because init looks up views with findViewById.
        setContentView(R.layout.sts_activity_input_pin)
        init(intent)
    }

    /**
     * Rerunning init lets a reused instance pick up new extras; typed text and the two builders
     * are not reset.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    /**
     * The listener property is already initialized when the object is constructed, so it is
     * non-null when init passes it to the keyboard view.
     */
    private fun init(intent: Intent) {
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")
        stsCompanyInfo = intent.getParcelableExtra("stsCompanyInfo")
        stsVHInfo = intent.getParcelableExtra("stsVHInfo")
        certType = intent.getIntExtra("certType", StsConTable.cert_type_vh)
        uniqueMark = intent.getStringExtra("uniqueMark") ?: ""
        qcid = intent.getStringExtra("qcid") ?: ""
        findViewById<CheckBox>(R.id.cb_use_biometric).setOnClickListener(this)
        findViewById<TextView>(R.id.cb_use_biometric_hint).setOnClickListener(this)
        mNumberKeyboard = Keyboard(this, R.xml.keyboard_numbers)
        findViewById<StsKeyboardView>(R.id.keyboard_view).isEnabled = true
        findViewById<StsKeyboardView>(R.id.keyboard_view).isPreviewEnabled = false
        findViewById<StsKeyboardView>(R.id.keyboard_view).setOnKeyboardActionListener(listener)
        findViewById<TextView>(R.id.et_psw_first).setOnClickListener(this)
        findViewById<TextView>(R.id.et_psw_second).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_set_pin_ok).setOnClickListener(this)
        // If biometrics are unavailable, the checkbox and its hint are hidden. If they are
        // available but authResult is false, the box is unchecked. Otherwise the default
        // useFingerprint = true stays.
        StsBiometricUtil.isBiometricEnable(this) { isBiometricEnable, authResult, _ ->
            if (!isBiometricEnable) {
                findViewById<CheckBox>(R.id.cb_use_biometric).visibility = View.GONE
                findViewById<TextView>(R.id.cb_use_biometric_hint).visibility = View.GONE
                useFingerprint = false
            } else if (!authResult) {
                findViewById<CheckBox>(R.id.cb_use_biometric).isChecked = false
                useFingerprint = false
            }
        }
    }

    /**
     * Reports cancellation to the callback of the flow that matches certType; types without a case
     * fall back to an activity result. The activity finishes in every case.
     */
    override fun onBackPressed() {
        when (certType) {
            StsConTable.cert_type_user -> {
                ApplyCertFlow.callback?.invoke(
                    ApplyCertResult(
                        StsCodeTable.rtnCode_canceled, "用户取消"
                    )
                )
            }
            StsConTable.cert_type_company -> {
                CertApplyManager.pendingCallback?.invoke(
                    ApplyCertResult(
                        StsCodeTable.rtnCode_canceled, "用户取消"
                    )
                )
            }
            StsConTable.cert_type_vh -> {
                ApplyVhCertHelper.pendingCallback?.invoke(
                    ApplyCertResult(
                        StsCodeTable.rtnCode_canceled, "用户取消"
                    )
                )
            }
            StsConTable.cert_type_untie_phone -> {
                ApplyCertFlow2.pendingCallback?.invoke(
                    ApplyCertResult(
                        StsCodeTable.rtnCode_canceled, "用户取消"
                    )
                )
            }
            else -> {
                // Types such as cert_type_download_cert have no pending callback here, so the
                // caller only gets RESULT_CANCELED.
                setResult(RESULT_CANCELED)
            }
        }
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.et_psw_first -> {
                // When the field already has focus, this returns without reshuffling the keys or
                // changing the styles.
                if (findViewById<TextView>(R.id.et_psw_first).hasFocus()) return
                whichEt = ET_FIRST
                mEditText = findViewById(R.id.et_psw_first)

                // The selected field gets the highlighted background and a 5 px larger font; the
                // other field goes back to the base style.
                findViewById<TextView>(R.id.et_psw_first).setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                findViewById<TextView>(R.id.et_psw_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5)
                findViewById<TextView>(R.id.et_psw_second).setBackgroundResource(R.drawable.sts_edit_text_gray)
                findViewById<TextView>(R.id.et_psw_second).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                // The keys are reshuffled on every selection, so the digit positions can differ
                // between the first and second entry.
                designKeys()
                findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
            }
            R.id.et_psw_second -> {
                if (findViewById<TextView>(R.id.et_psw_second).hasFocus()) return
                whichEt = ET_SECOND
                mEditText = findViewById(R.id.et_psw_second)

                findViewById<TextView>(R.id.et_psw_first).setBackgroundResource(R.drawable.sts_edit_text_gray)
                findViewById<TextView>(R.id.et_psw_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                findViewById<TextView>(R.id.et_psw_second).setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                findViewById<TextView>(R.id.et_psw_second).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5)
                designKeys()
                findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
            }
            // The length checks count the asterisks in the TextViews. The equality check then
            // compares the builders, which hold characters taken from the key codes, not the
            // digits shown.
            R.id.btn_set_pin_ok -> {
                // 两次输入都须为6位数字
                if (findViewById<TextView>(R.id.et_psw_first).text.toString().length != 6 ||
                    findViewById<TextView>(R.id.et_psw_second).text.toString().length != 6)
                {
                    showToast(getString(R.string.sts_please_input_six_num))
                    return
                }
                // 两次输入一致
                if (sbFirst.toString() != sbSecond.toString()) {
                    showToast("两次输入不一致")
                    return
                }
                // psw is made of primaryCode.toChar() values, where each code came from
                // NativeLoader.encodeKeyValue in designKeys.
                val psw = sbFirst.toString()
                // What gets cached is the value returned by getMd5Str, not psw itself.
                StsCacheUtil.setPIN(this, StsBaseUtil.getMd5Str(psw))
                if (useFingerprint) {
                    // applyCert runs whatever the outcome; a biometric failure only shows msg and
                    // leaves the fingerprint flag unset.
                    StsBiometricUtil.openBiometric(this) { isBiometricReady, authResult, msg ->
                        if (isBiometricReady) {
                            StsCacheUtil.setFingerprintFlag(this,true)
                        } else {
                            showToast(msg)
                        }
                        applyCert()
                    }
                } else {
                    applyCert()
                }
            }
            R.id.cb_use_biometric -> {
                // Turning the option off needs no check. Turning it on sets the box and the flag
                // only when biometrics are both available and authenticated; otherwise only msg is
                // shown.
                if (useFingerprint) {
                    findViewById<CheckBox>(R.id.cb_use_biometric).isChecked = false
                    useFingerprint = false
                } else {
                    StsBiometricUtil.isBiometricEnable(this) { isBiometricEnable, authResult, msg ->
                        if (isBiometricEnable && authResult) {
                            findViewById<CheckBox>(R.id.cb_use_biometric).isChecked = true
                            useFingerprint = true
                        } else {
                            showToast(msg)
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives each key except collapse and backspace a distinct random digit by rejection sampling:
     * draws from 0–9 repeat until an unused digit comes up. Example: draws 7, 2, 7 give the first
     * two keys 7 and 2, and the third key draws again. The loop can only finish while ten or fewer
     * keys are shuffled.
     */
    private fun designKeys() {
        mNumberKeyboard?.let {
            // 设置随机数键盘
            val randomList = ArrayList<Int>()
            val rand = Random()
            for (key in it.keys) {
                // 收起键和回退键不参与乱序
                if (key.codes[0] == -33 ||
                        key.codes[0] == -35) {
                    // Collapse (-33) and backspace (-35) keep their codes, so onKey can still
                    // recognize them after shuffling.
                    continue
                }
                var number: Int
                do {
                    number = rand.nextInt(10)
                } while (randomList.contains(number))
                randomList.add(number)
                key.label = "$number"
                // The key's primary code becomes this encoded value; onKey later receives it as
                // primaryCode and stores it as a character.
                key.codes[0] = NativeLoader.encodeKeyValue(number)
            }
            // 更新键盘布局
            findViewById<StsKeyboardView>(R.id.keyboard_view).keyboard = it
        }
    }

    private val listener = object : KeyboardView.OnKeyboardActionListener {
        override fun onPress(primaryCode: Int) {}

        override fun onRelease(primaryCode: Int) {}

        // Compares the key code against the two special codes first; any other code counts as a
        // digit entry for the field that mEditText points to.
        override fun onKey(primaryCode: Int, keyCodes: IntArray) {
            mEditText?.let {
                val text = it.text.toString()
                if (primaryCode == -33) {      // 收起键盘
                    // Collapsing hides the keyboard and puts both fields back to the base style;
                    // mEditText and whichEt keep their values.
                    findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.GONE
                    findViewById<TextView>(R.id.et_psw_first).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    findViewById<TextView>(R.id.et_psw_second).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_second).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                } else if (primaryCode == -35) {      // 回退
                    if (text.isNotEmpty()) {
                        // Example: the text is "***", so the field becomes "**" and delete(2, 3)
                        // removes the third character of the active builder, which keeps the two
                        // in step.
                        it.text = text.substring(0, text.length - 1)
                        if (whichEt == ET_FIRST) {
                            sbFirst.delete(text.length - 1, text.length)
                        } else if (whichEt == ET_SECOND) {
                            sbSecond.delete(text.length - 1, text.length)
                        }
                    }
                } else {
                    // At most six entries: a seventh press changes neither the builder nor the
                    // asterisks.
                    if (text.length < 6) {
                        if (whichEt == ET_FIRST) {
                            sbFirst.append(primaryCode.toChar())
                        } else if (whichEt == ET_SECOND) {
                            sbSecond.append(primaryCode.toChar())
                        }
                        it.append("*")
                    }
                }
            }
        }

        override fun onText(text: CharSequence) {}

        override fun swipeDown() {}

        override fun swipeLeft() {}

        override fun swipeRight() {}

        override fun swipeUp() {}
    }

    override fun onStart() {
        super.onStart()
        // The theme color is applied every time the activity becomes visible, to the title, the
        // confirm button (rounded by sts_dp_4) and the biometric hint.
        val color = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(color)
        val shape = GradientDrawable()
        shape.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        shape.setColor(color)
        findViewById<TextView>(R.id.btn_set_pin_ok).background = shape
        findViewById<TextView>(R.id.cb_use_biometric_hint).setTextColor(color)
        // Read after the layout is inflated; onStart runs before any tap, so onClick never uses
        // the initial 0f.
        textSize = findViewById<TextView>(R.id.et_psw_first).textSize
    }

    /**
     * 申请证书
     */
    private fun applyCert() {
        // Untie-phone and download-cert skip the certificate request; every other type builds
        // parameters and calls requestCertBundle with this activity as the NetworkCallback.
        when (certType) {
            StsConTable.cert_type_untie_phone -> {
                // Untie-phone sends the shared credentials plus qcid and no subject fields.
                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(this)
                params["secret_key"] = StsCacheUtil.getSecretKey(this)
                params["qcid"] = qcid
                params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                params["version"] = StsConTable.sdk_version
                params["equipment_type"] = StsConTable.equipment_type
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()
                params["ci"] = "a"
                // Success and failure are handled the same way here: the code and message go to
                // ApplyCertFlow2.pendingCallback and the activity closes.
                CertServiceClient.untiePhone(this, params, object: NetworkCallback {
                    override fun onNetworkFailure(
                        resultCode: Int,
                        resultMsg: String
                    ) {
                        ApplyCertFlow2.pendingCallback?.invoke(ApplyCertResult(resultCode, resultMsg))
                        finish()
                    }

                    override fun onNetworkSuccess(
                        resultCode: Int,
                        resultMsg: String
                    ) {
                        ApplyCertFlow2.pendingCallback?.invoke(ApplyCertResult(resultCode, resultMsg))
                        finish()
                    }
                })
            }
            StsConTable.cert_type_download_cert -> {
                // The PIN is already cached at this point; the caller only gets RESULT_OK.
                setResult(RESULT_OK)
                finish()
            }
            else -> {
                // Shared parameters for the certificate request: app and secret keys from the
                // cache, a device identification, SDK constants, a random nonce and the current
                // time in milliseconds.
                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(this)
                params["secret_key"] = StsCacheUtil.getSecretKey(this)
                params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                params["version"] = StsConTable.sdk_version
                params["equipment_type"] = StsConTable.equipment_type
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()
                params["ci"] = "a"

                // If certType matches none of these cases, only the shared parameters are sent and
                // cert_category is left out.
                when (certType) {
                    StsConTable.cert_type_user -> {
                        params["cert_category"] = "USER"
                        params["dept_no"] = stsUserInfo?.departmentNo ?: ""
                        params["user_name"] = stsUserInfo?.userName ?: ""
                        params["card_type"] = stsUserInfo?.cardType ?: ""
                        params["card_num"] = stsUserInfo?.cardNum ?: ""
                        params["phone_num"] = stsUserInfo?.phoneNum ?: ""
                        params["user_city"] = stsUserInfo?.userCity ?: ""
                        params["user_email"] = stsUserInfo?.userEmail ?: ""
                        params["cert_ext2"] = stsUserInfo?.certExt2 ?: ""
                        params["cert_ext3"] = stsUserInfo?.certExt3 ?: ""
                        params["cert_ext4"] = stsUserInfo?.certExt4 ?: ""
                        params["unique_mark"] = uniqueMark
                    }
                    StsConTable.cert_type_company -> {
                        params["cert_category"] = "ENT"
                        params["dept_no"] = stsCompanyInfo?.departmentNo ?: ""
                        params["user_name"] = stsCompanyInfo?.companyName ?: ""
                        params["ent_register_no"] = stsCompanyInfo?.companyNo ?: ""
                        params["legal_person"] = stsCompanyInfo?.userName ?: ""
                        params["card_num"] = stsCompanyInfo?.cardNum ?: ""
                        params["phone_num"] = stsCompanyInfo?.phoneNum ?: ""
                        params["user_email"] = stsCompanyInfo?.userEmail ?: ""
                        params["cert_ext2"] = stsCompanyInfo?.certExt2 ?: ""
                        params["cert_ext3"] = stsCompanyInfo?.certExt3 ?: ""
                        params["cert_ext4"] = stsCompanyInfo?.certExt4 ?: ""
                        params["unique_mark"] = uniqueMark
                    }
                    StsConTable.cert_type_vh -> {
                        params["cert_category"] = "VH"
                        params["user_name"] = stsVHInfo?.userName ?: ""
                        params["cert_o"] = stsVHInfo?.certO ?: ""
                        params["cert_ou"] = stsVHInfo?.certOu ?: ""
                        params["cert_s"] = stsVHInfo?.certS ?: ""
                        params["cert_l"] = stsVHInfo?.certL ?: ""
                        params["cert_e"] = stsVHInfo?.certE ?: ""
                        params["cert_ext2"] = stsVHInfo?.certExt2 ?: ""
                        params["cert_ext3"] = stsVHInfo?.certExt3 ?: ""
                        params["cert_ext4"] = stsVHInfo?.certExt4 ?: ""
                    }
                }

                // 请求后台接口，获取证书
                CertServiceClient.requestCertBundle(this, params, this)
            }
        }
    }

    /**
     * Only rtnCode_success goes on to applyCompelet. Any other code shows resultMsg and keeps the
     * page open, so the user can press confirm again.
     */
    override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
        if (StsCodeTable.rtnCode_success == resultCode) {
            applyCompelet(resultCode, resultMsg)
        } else {
            showToast(resultMsg)
        }
    }

    /**
     * A failure only shows the message; no callback runs and the activity stays open.
     */
    override fun onNetworkFailure(resultCode: Int, resultMsg: String) {
        showToast(resultMsg)
    }

    /**
     * Takes the encryption certificate, the signing certificate and the signing certificate info
     * from StsCacheUtil, not from resultMsg, and hands them to the callback of the flow that
     * matches certType together with the subject data.
     */
    private fun applyCompelet(resultCode: Int, resultMsg: String) {
        val encCert = StsCacheUtil.getEncCert(this)
        val signCert = StsCacheUtil.getSignCert(this)
        val stsCertInfo = StsCacheUtil.getSignCertInfo(this)

        when (certType) {
            StsConTable.cert_type_user -> {     // 大众证书
                ApplyCertFlow.callback?.invoke(
                    ApplyCertResult(
                        resultCode,
                        resultMsg,
                        encCert,
                        signCert,
                        stsCertInfo,
                        stsUserInfo
                    )
                )
            }
            StsConTable.cert_type_company -> {     // 政企单位
                CertApplyManager.pendingCallback?.invoke(
                    ApplyCertResult(
                        resultCode,
                        resultMsg,
                        encCert,
                        signCert,
                        stsCertInfo,
                        stsCompanyInfo
                    )
                )
            }
            StsConTable.cert_type_vh -> {
                ApplyVhCertHelper.pendingCallback?.invoke(
                    ApplyCertResult(
                        resultCode,
                        resultMsg,
                        encCert,
                        signCert,
                        stsCertInfo,
                        stsVHInfo
                    )
                )
            }
            else -> {
                // Types without their own case get only the code and message. The untie-phone and
                // download types never get here, because applyCert returns for them without
                // calling requestCertBundle.
                ApplyCertFlow2.pendingCallback?.invoke(
                    ApplyCertResult(
                        resultCode,
                        resultMsg
                    )
                )
            }
        }
        // Finishing here ends the page only after the callback has been invoked.
        finish()
    }
}
