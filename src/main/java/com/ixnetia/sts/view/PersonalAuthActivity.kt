/*
 * Runs a personal identity check ahead of certificate issuance: it reads the user info and mode
 * flags from the launching intent, then starts a bank-card screen, a face screen, or the bank
 * screen followed by the face screen. Child results come back through onActivityResult, which
 * merges the verified name and card into the stored user info and then either hands off to the PIN
 * screen or sends the certificate request itself. Network results, cancels and setup errors are
 * all reported through ApplyCertFlow.callback. The bothAuth, spi and pin values set in init decide
 * what the result handler does next.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ApplyCertFlow
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

class PersonalAuthActivity : StsBaseActivity(), View.OnClickListener, NetworkCallback {

    private var stsUserInfo: StsUserInfo? = null
    private var spi = ""
    private var pin = ""
    /**
     * Cached next to the PIN hash, and only on the branch where a pin was supplied.
     */
    private var biometricFlag = false
    /**
     * When true, a successful bank result is passed on to the face check instead of ending the
     * flow. The single-mode values of at force it to false.
     */
    private var bothAuth = false

    /**
     * These codes tell onActivityResult which child screen returned, bank or face.
     */
    private val requestCodeBank = 1
    private val requestCodeFace = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_personal_auth)
        init(intent)
    }

    /**
     * Called from onCreate and again from onNewIntent, so every field is overwritten from the
     * newest intent. Missing strings become empty and missing booleans become false.
     */
    private fun init(intent: Intent) {
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")
        spi = intent.getStringExtra("spi") ?: ""
        val at = intent.getStringExtra("at")
        bothAuth = intent.getBooleanExtra("bothAuth", false)

        pin = intent.getStringExtra("pin") ?: ""
        biometricFlag = intent.getBooleanExtra("biometricFlag", false)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)

        // "1": bank card only, "2": face only
        when (at) {
            "1" -> {
                bothAuth = false
                findViewById<ImageView>(R.id.iv_bank).setOnClickListener(this)
                findViewById<ImageView>(R.id.iv_face).visibility = View.GONE
                bankAuth()
                // The early return skips the generic listener wiring below, so the hidden face
                // button never gets a listener.
                return
            }
            "2" -> {
                bothAuth = false
                findViewById<ImageView>(R.id.iv_bank).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_face).setOnClickListener(this)
                faceAuth("")
                return
            }
        }

        // Any other at value, including null, reaches this point. With bothAuth, the face license
        // is checked before the bank step starts, so a missing license fails at once rather than
        // after the bank check. Without bothAuth, no screen is launched and the user picks one by
        // tapping.
        if (bothAuth) {
            val licenseID = StsCacheUtil.getFaceLicenseID(this)
            val licenseFileName = StsCacheUtil.getFaceLicenseFileName(this)
            if (TextUtils.isEmpty(licenseID) || TextUtils.isEmpty(licenseFileName)) {
                val applyCallback = ApplyCertFlow.callback
                // Reports the fixed code 10511 and closes the screen. The safe call means nothing
                // is reported if no callback is registered.
                applyCallback?.invoke(
                    ApplyCertResult(
                        10511,
                        "\u672a\u521d\u59cb\u5316\u4eba\u8138\u8bc6\u522b\u53c2\u6570"
                    )
                )
                finish()
                return
            }
            bankAuth()
        }

        // Both icons stay tappable even while the bank screen launched above is in front.
        findViewById<ImageView>(R.id.iv_bank).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_face).setOnClickListener(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    /**
     * 认证结果回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than OK, such as a back press on the bank screen, are ignored, and this
        // screen stays open.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                val userInfo = data.getParcelableExtra<StsUserInfo?>("stsUserInfo")
                val uniqueMark = data.getStringExtra("uniqueMark") ?: ""

                // In combined mode, the bank step's uniqueMark is passed to the face step. The
                // face result later arrives with requestCodeFace and continues below.
                if (bothAuth && requestCode == requestCodeBank) {
                    // 支持银行+人脸
                    faceAuth(uniqueMark)
                    return
                }

                // Without user info from the launching intent, nothing further happens here.
                if (stsUserInfo != null) {
                    val userInfoRegister = stsUserInfo as StsUserInfo
                    // Only name, card type and card number are copied. A null returned object
                    // blanks all three.
                    userInfoRegister.userName = userInfo?.userName ?: ""
                    userInfoRegister.cardType = userInfo?.cardType ?: ""
                    userInfoRegister.cardNum = userInfo?.cardNum ?: ""

                    // When spi is "1" and no pin was preset, the PIN screen takes over the request
                    // and this screen closes. When a pin was preset, its hash and the biometric
                    // flag are cached and the request is sent from here.
                    if ("1" == spi) {
                        if (TextUtils.isEmpty(pin)) {
                            val pinActivityIntent = Intent(this, StsInputPinActivity::class.java)
                            pinActivityIntent.putExtra("stsUserInfo", userInfoRegister)
                            pinActivityIntent.putExtra("certType", StsConTable.cert_type_user)
                            pinActivityIntent.putExtra("uniqueMark", uniqueMark)
                            startActivity(pinActivityIntent)
                            finish()
                        } else {
                            val hashPin = StsBaseUtil.getMd5Str(pin)
                            StsCacheUtil.setPIN(this, hashPin)
                            StsCacheUtil.setFingerprintFlag(this, biometricFlag)
                            certApply(userInfoRegister, uniqueMark)
                        }
                    } else {
                        certApply(userInfoRegister, uniqueMark)
                    }
                }
            } else {
                // An OK result carrying no data reports the SDK data error code and closes the
                // screen.
                ApplyCertFlow.callback?.invoke(
                    ApplyCertResult(
                        StsCodeTable.rtnCode_sdk_data_error,
                        "SDK\u5185\u90e8\u6570\u636e\u4f20\u8f93\u9519\u8bef"
                    )
                )
                finish()
            }
        }
    }

    /**
     * Reports the cancel code through the shared callback before finishing. The back icon also
     * routes here.
     */
    override fun onBackPressed() {
        ApplyCertFlow.callback?.invoke(
            ApplyCertResult(
                StsCodeTable.rtnCode_canceled,
                "\u7528\u6237\u53d6\u6d88"
            )
        )
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                onBackPressed()
                return
            }
            R.id.iv_bank -> bankAuth()
            R.id.iv_face -> faceAuth("")
        }
    }

    /**
     * The theme color is read in onStart, so a changed cached color shows the next time the screen
     * becomes visible.
     */
    override fun onStart() {
        super.onStart()
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title)
            .setBackgroundColor(themeColor)
    }

    /**
     * 银行卡认证
     */
    private fun bankAuth() {
        // Forwards the current user info so the bank screen can prefill and lock the name and ID
        // number.
        val bankActivityIntent = Intent(this, PersonalBankActivity::class.java)
        bankActivityIntent.putExtra("stsUserInfo", stsUserInfo)
        startActivityForResult(bankActivityIntent, requestCodeBank)
    }

    /**
     * 人脸认证
     */
    private fun faceAuth(uniqueMark: String) {
        // The face check needs both license values cached. If either is empty, 10511 is reported,
        // but unlike in init the screen is not finished.
        val licenseID = StsCacheUtil.getFaceLicenseID(this)
        val licenseFileName = StsCacheUtil.getFaceLicenseFileName(this)
        if (TextUtils.isEmpty(licenseID) || TextUtils.isEmpty(licenseFileName)) {
            val applyCallback = ApplyCertFlow.callback
            applyCallback?.invoke(
                ApplyCertResult(
                    10511,
                    "\u672a\u521d\u59cb\u5316\u4eba\u8138\u8bc6\u522b\u53c2\u6570"
                )
            )
            return
        }

        val faceActivityIntent = Intent(
            this,
            PersonalFaceActivity::class.java
        )
        faceActivityIntent.putExtra("stsUserInfo", stsUserInfo)
        // The mark is empty when face runs alone and carries the bank step's mark when chained.
        faceActivityIntent.putExtra("bankUniqueMark", uniqueMark)
        startActivityForResult(faceActivityIntent, requestCodeFace)
    }

    /**
     * 申请证书
     */
    private fun certApply(userInfo: StsUserInfo, uniqueMark: String) {
        // Builds the flat string map for CertServiceClient.requestCertBundle. This activity is
        // passed as both context and NetworkCallback, so the outcome returns to onNetworkSuccess
        // or onNetworkFailure.
        val parameterMap: MutableMap<String, String> = HashMap()
        parameterMap["app_key"] = StsCacheUtil.getAppKey(this)
        parameterMap["secret_key"] = StsCacheUtil.getSecretKey(this)
        parameterMap["cert_category"] = "USER"
        parameterMap["dept_no"] = userInfo.departmentNo
        parameterMap["user_name"] = userInfo.userName
        parameterMap["card_type"] = userInfo.cardType
        parameterMap["card_num"] = userInfo.cardNum
        parameterMap["phone_num"] = userInfo.phoneNum
        parameterMap["user_city"] = userInfo.userCity
        parameterMap["user_email"] = userInfo.userEmail
        parameterMap["cert_ext2"] = userInfo.certExt2
        parameterMap["cert_ext3"] = userInfo.certExt3
        parameterMap["cert_ext4"] = userInfo.certExt4
        parameterMap["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        parameterMap["version"] = StsConTable.sdk_version
        parameterMap["equipment_type"] = StsConTable.equipment_type
        parameterMap["unique_mark"] = uniqueMark
        // A fresh nonce and a millisecond timestamp are added on every call.
        parameterMap["nonce"] = StsBaseUtil.getRandomNumber()
        parameterMap["time"] = System.currentTimeMillis().toString()
        parameterMap["ci"] = "a"

        CertServiceClient.requestCertBundle(
            this, parameterMap,
            this
        )
    }

    /**
     * Success and failure are handled the same way; only the passed code tells the caller which
     * one happened.
     */
    override fun onNetworkSuccess(code: Int, resultMsg: String) {
        applyCompelet(code, resultMsg)
    }

    override fun onNetworkFailure(code: Int, resultMsg: String) {
        applyCompelet(code, resultMsg)
    }

    /**
     * 证书申请结果回传
     */
    private fun applyCompelet(code: Int, resultMsg: String) {
        // The certificates are read from the cache, not from the response, so whatever the cache
        // holds is returned even alongside a failure code.
        val encCert = StsCacheUtil.getEncCert(this)
        val signCert = StsCacheUtil.getSignCert(this)
        val signCertInfo = StsCacheUtil.getSignCertInfo(this)
        ApplyCertFlow.callback?.invoke(
            ApplyCertResult(
                code,
                resultMsg,
                encCert,
                signCert,
                signCertInfo,
                stsUserInfo
            )
        )
        finish()
    }
}
