/*
 * Collects company and legal-person details for a company certificate, checks them with an SMS
 * code, and then either opens a PIN screen or requests the certificate bundle directly. init fills
 * in and locks any fields supplied by the intent's StsCompanyInfo. judgeInputInfo copies every
 * field into the activity's string properties, which both click paths and the verification
 * callback then read. After verification succeeds, the spi extra picks the route. The back path
 * and both callbacks of the certificate request report an ApplyCertResult to
 * CertApplyManager.pendingCallback and then finish.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertApplyManager
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.custom.StsValidCodeButton
import java.util.HashMap

/**
 * Handles clicks on the back icon, the code button and the confirm button, and receives the result
 * of the certificate-bundle request through NetworkCallback.
 */
class CompanyAuthActivity : StsBaseActivity(), View.OnClickListener, NetworkCallback {

    /**
     * Set from the launching intent and null when that extra is absent; after verification it is
     * filled with the entered values and passed on.
     */
    private var stsCompanyInfo: StsCompanyInfo? = null
    /**
     * Compared with "1" after verification to choose the PIN-screen route; an empty string when
     * the extra is missing.
     */
    private var spi = ""

    /**
     * These six hold trimmed field text and are overwritten by every judgeInputInfo call, even one
     * that fails, so requests and the copied company info use the values read at the last
     * validation.
     */
    private var companyName = ""
    private var companyNum = ""
    private var idCardName = ""
    private var idCardNum = ""
    private var bankCard = ""
    private var phoneNum = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_company_auth)
        init(intent)
    }

    /**
     * The theme colour is read again on each start, so a changed cached colour shows when the user
     * returns; the confirm button gets a rounded drawable of radius sts_dp_4 filled with that
     * colour.
     */
    override fun onStart() {
        super.onStart()
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(themeColor)
        findViewById<StsValidCodeButton>(R.id.tv_valid_code).setTextColor(themeColor)
        val btnGradientDrawable = GradientDrawable()
        btnGradientDrawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        btnGradientDrawable.setColor(themeColor)
        findViewById<TextView>(R.id.tv_confirm).background = btnGradientDrawable
    }

    /**
     * Runs init again so a reused instance picks up new extras; fields locked by an earlier intent
     * stay disabled because init only ever disables them.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    /**
     * Reads the extras and wires the three click listeners. Each non-empty value among company
     * name, company number, user name and card number is written into its field, which is then
     * disabled so supplied data cannot be edited. Bank card and phone number are always left to
     * the user.
     */
    private fun init(intent: Intent) {
        stsCompanyInfo = intent.getParcelableExtra("stsCompanyInfo")
        spi = intent.getStringExtra("spi") ?: ""
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<StsValidCodeButton>(R.id.tv_valid_code).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        // With no company info every field stays editable.
        stsCompanyInfo?.let {
            if (it.companyName.isNotEmpty()) {
                findViewById<EditText>(R.id.et_company_name).setText(it.companyName)
                findViewById<EditText>(R.id.et_company_name).isEnabled = false
                findViewById<EditText>(R.id.et_company_name).isClickable = false
            }
            if (it.companyNo.isNotEmpty()) {
                findViewById<EditText>(R.id.et_company_num).setText(it.companyNo)
                findViewById<EditText>(R.id.et_company_num).isEnabled = false
                findViewById<EditText>(R.id.et_company_num).isClickable = false
            }
            if (it.userName.isNotEmpty()) {
                findViewById<EditText>(R.id.et_id_card_name).setText(it.userName)
                findViewById<EditText>(R.id.et_id_card_name).isEnabled = false
                findViewById<EditText>(R.id.et_id_card_name).isClickable = false
            }
            if (it.cardNum.isNotEmpty()) {
                findViewById<EditText>(R.id.et_id_card_num).setText(it.cardNum)
                findViewById<EditText>(R.id.et_id_card_num).isEnabled = false
                findViewById<EditText>(R.id.et_id_card_num).isClickable = false
            }
        }
    }

    /**
     * Reports a cancelled result to the pending callback, if one is set, then closes; the back
     * icon also routes here.
     */
    override fun onBackPressed() {
        CertApplyManager.pendingCallback?.invoke(
            ApplyCertResult(StsCodeTable.rtnCode_canceled, "用户取消")
        )
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            // A code is requested only after all six fields pass. The button's init() is called
            // before the request and again on failure, and start() only on success.
            R.id.tv_valid_code -> {
                if (judgeInputInfo()) {
                    findViewById<StsValidCodeButton>(R.id.tv_valid_code).init()
                    // nonce and time are generated fresh for each request.
                    val params: HashMap<String, String> = HashMap()
                    params["app_key"] = StsCacheUtil.getAppKey(this)
                    params["secret_key"] = StsCacheUtil.getSecretKey(this)
                    params["version"] = StsConTable.sdk_version
                    params["msg_type"] = "2"
                    params["phone"] = phoneNum
                    params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                    params["equipment_type"] = StsConTable.equipment_type
                    params["nonce"] = StsBaseUtil.getRandomNumber()
                    params["time"] = System.currentTimeMillis().toString()
                    CertServiceClient.sendSms(
                        this,
                        params
                    ) { commonResult ->
                        if (commonResult.resultCode == StsCodeTable.rtnCode_success) {
                            findViewById<StsValidCodeButton>(R.id.tv_valid_code).start()
                            findViewById<EditText>(R.id.et_valid_code).requestFocus()
                        } else {
                            findViewById<StsValidCodeButton>(R.id.tv_valid_code).init()
                        }
                        showToast(commonResult.resultMsg)
                    }
                }
            }
            R.id.tv_confirm -> {
                if (judgeInputInfo()) {
                    // The trimmed code must be exactly six characters: "12345" shows the prompt
                    // and returns, while "123456" is sent.
                    val validCode = findViewById<EditText>(R.id.et_valid_code).text.toString().trim()
                    if (TextUtils.isEmpty(validCode) || validCode.length != 6) {
                        showToast(getString(R.string.sts_please_input_valid_code))
                        return
                    }
                    // The verification request carries all six entered fields together with the
                    // code.
                    val params: HashMap<String, String> = HashMap()
                    params["app_key"] = StsCacheUtil.getAppKey(this)
                    params["secret_key"] = StsCacheUtil.getSecretKey(this)
                    params["ent_name"] = companyName
                    params["szhyh"] = companyNum
                    params["user_name"] = idCardName
                    params["id_card"] = idCardNum
                    params["bank_card"] = bankCard
                    params["phone"] = phoneNum
                    params["verify_code"] = validCode
                    params["version"] = StsConTable.sdk_version
                    params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                    params["equipment_type"] = StsConTable.equipment_type
                    params["nonce"] = StsBaseUtil.getRandomNumber()
                    params["time"] = System.currentTimeMillis().toString()
                    CertServiceClient.entAndBankVerify(
                        this,
                        params
                    ) { resultCode, resultMsg, uniqueMark ->
                        if (resultCode == StsCodeTable.rtnCode_success) {
                            // The intent's info object is reused when present, so values only the
                            // caller set, such as departmentNo, userEmail and certExt2 to
                            // certExt4, are carried into the certificate request; otherwise a
                            // default object is used. Five fields are then overwritten with the
                            // entered values.
                            val stsCompanyInfo = stsCompanyInfo ?: StsCompanyInfo()
                            stsCompanyInfo.apply {
                                this.companyName = this@CompanyAuthActivity.companyName
                                this.companyNo = companyNum
                                this.userName = idCardName
                                this.cardNum = idCardNum
                                this.phoneNum = this@CompanyAuthActivity.phoneNum
                            }
                            // The PIN screen receives the info, the company certificate type and
                            // uniqueMark; this route does not call pendingCallback here.
                            if ("1" == spi) {
                                startActivity(Intent(this, StsInputPinActivity::class.java).apply {
                                    putExtra("stsCompanyInfo", stsCompanyInfo)
                                    putExtra("certType", StsConTable.cert_type_company)
                                    putExtra("uniqueMark", uniqueMark)
                                })
                            } else {
                                // The request is built from the info object: user_name carries the
                                // company name and legal_person carries the entered user name.
                                val applyCertParams = HashMap<String, String>().apply {
                                    this["app_key"] = StsCacheUtil.getAppKey(this@CompanyAuthActivity)
                                    this["secret_key"] = StsCacheUtil.getSecretKey(this@CompanyAuthActivity)
                                    this["cert_category"] = "ENT"
                                    this["dept_no"] = stsCompanyInfo.departmentNo
                                    this["user_name"] = stsCompanyInfo.companyName
                                    this["ent_register_no"] = stsCompanyInfo.companyNo
                                    this["legal_person"] = stsCompanyInfo.userName
                                    this["card_num"] = stsCompanyInfo.cardNum
                                    this["phone_num"] = stsCompanyInfo.phoneNum
                                    this["user_email"] = stsCompanyInfo.userEmail
                                    this["cert_ext2"] = stsCompanyInfo.certExt2
                                    this["cert_ext3"] = stsCompanyInfo.certExt3
                                    this["cert_ext4"] = stsCompanyInfo.certExt4
                                    this["phone_info"] = StsBaseUtil.getDeviceIdentification(this@CompanyAuthActivity)
                                    this["version"] = StsConTable.sdk_version
                                    this["equipment_type"] = StsConTable.equipment_type
                                    this["unique_mark"] = uniqueMark
                                    this["nonce"] = StsBaseUtil.getRandomNumber()
                                    this["time"] = System.currentTimeMillis().toString()
                                    this["ci"] = "a"
                                }
                                // This activity is the NetworkCallback, so the outcome arrives
                                // through onNetworkSuccess or onNetworkFailure.
                                CertServiceClient.requestCertBundle(this, applyCertParams, this)
                            }
                            // Called on both routes right after the next step is started, without
                            // waiting for the certificate request to return.
                            finish()
                        } else {
                            // On failure the activity stays open, so the user can correct the
                            // fields and try again.
                            Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads and trims all six fields, then checks them in a fixed order and stops at the first
     * empty one, showing its prompt. For example, with the name filled and the company number
     * blank, it shows the uscc prompt and returns false without checking the rest.
     */
    private fun judgeInputInfo(): Boolean {
        companyName = findViewById<EditText>(R.id.et_company_name).text.toString().trim()
        companyNum = findViewById<EditText>(R.id.et_company_num).text.toString().trim()
        idCardName = findViewById<EditText>(R.id.et_id_card_name).text.toString().trim()
        idCardNum = findViewById<EditText>(R.id.et_id_card_num).text.toString().trim()
        bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
        phoneNum = findViewById<EditText>(R.id.et_phone_num).text.toString().trim()

        when {
            TextUtils.isEmpty(companyName) -> {
                showToast(getString(R.string.sts_please_input_company_name))
                return false
            }
            TextUtils.isEmpty(companyNum) -> {
                showToast(getString(R.string.sts_please_input_uscc))
                return false
            }
            TextUtils.isEmpty(idCardName) -> {
                showToast(getString(R.string.sts_please_input_id_card_name))
                return false
            }
            TextUtils.isEmpty(idCardNum) -> {
                showToast(getString(R.string.sts_please_input_id_card_num))
                return false
            }
            TextUtils.isEmpty(bankCard) -> {
                showToast(getString(R.string.sts_please_input_bank_card_num))
                return false
            }
            TextUtils.isEmpty(phoneNum) -> {
                showToast(getString(R.string.sts_please_input_bank_phone_num))
                return false
            }
            else -> {
                return true
            }
        }
    }

    /**
     * Success and failure both go to the same handler, so the caller tells them apart only by
     * resultCode.
     */
    override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
        applyCompelet(resultCode, resultMsg)
    }

    override fun onNetworkFailure(resultCode: Int, resultMsg: String) {
        applyCompelet(resultCode, resultMsg)
    }

    /**
     * Bundles the code and message with whatever StsCacheUtil currently holds for the encryption
     * certificate, signing certificate and signing-certificate info, plus the company info. These
     * values are sent even on failure.
     */
    private fun applyCompelet(resultCode: Int, resultMsg: String) {
        val encCertBase64 = StsCacheUtil.getEncCert(this)
        val signCertBase64 = StsCacheUtil.getSignCert(this)
        val signCertInfo = StsCacheUtil.getSignCertInfo(this)
        CertApplyManager.pendingCallback?.invoke(
            ApplyCertResult(
                resultCode,
                resultMsg,
                encCertBase64,
                signCertBase64,
                signCertInfo,
                stsCompanyInfo
            )
        )
        // Closes the activity once the result has been handed to the pending callback.
        finish()
    }

}
