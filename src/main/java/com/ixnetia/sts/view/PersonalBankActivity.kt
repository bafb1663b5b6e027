/*
 * Collects the name, ID number, bank card and bank-reserved phone number, requests an SMS code,
 * then submits everything for bank-card verification and returns the outcome to the screen that
 * started it. The name and ID number are prefilled and locked when the incoming user info carries
 * them. judgeInputInfo both validates the inputs and copies the trimmed text into the four fields,
 * so it runs before either request reads them. A verified result returns RESULT_OK with the server
 * data as uniqueMark plus the updated user info; back returns RESULT_CANCELED.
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
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.custom.StsValidCodeButton

class PersonalBankActivity : StsBaseActivity(), View.OnClickListener {

    /**
     * Comes from the launching intent and is updated and sent back on success. If it is null, a
     * new StsUserInfo is sent instead.
     */
    private var stsUserInfo: StsUserInfo? = null

    /**
     * 身份证姓名
     */
    private var idCardName = ""

    /**
     * 身份证号
     */
    private var idCardNum = ""

    /**
     * 银行预留手机号
     */
    private var bankPhone = ""

    /**
     * 银行卡号
     */
    private var bankCard = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_personal_bank)
        init(intent)
    }

    /**
     * Rerun by onNewIntent. Fields are locked only for non-empty values, and nothing here
     * re-enables a field that is already locked.
     */
    private fun init(intent: Intent) {
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")

        findViewById<StsValidCodeButton>(R.id.tv_valid_code).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)

        // 姓名，身份证号锁死
        if (stsUserInfo != null) {
            if (stsUserInfo!!.userName.isNotEmpty()) {
                findViewById<EditText>(R.id.et_id_card_name)
                    .setText(stsUserInfo!!.userName)
                findViewById<EditText>(R.id.et_id_card_name).isEnabled = false
                findViewById<EditText>(R.id.et_id_card_name).isClickable = false
            }
            if (stsUserInfo!!.cardNum.isNotEmpty()) {
                findViewById<EditText>(R.id.et_id_card_num)
                    .setText(stsUserInfo!!.cardNum)
                findViewById<EditText>(R.id.et_id_card_num).isEnabled = false
                findViewById<EditText>(R.id.et_id_card_num).isClickable = false
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> onBackPressed()
            // The countdown button is reset before sending and started only when the SMS request
            // succeeds. On failure it is reset again, and the server message is toasted in both
            // cases.
            R.id.tv_valid_code -> {
                if (judgeInputInfo()) {
                    findViewById<StsValidCodeButton>(R.id.tv_valid_code).init()
                    val parameter = HashMap<String, String>()
                    parameter["app_key"] = StsCacheUtil.getAppKey(this)
                    parameter["secret_key"] = StsCacheUtil.getSecretKey(this)
                    parameter["version"] = StsConTable.sdk_version
                    parameter["msg_type"] = "1"
                    parameter["phone"] = bankPhone
                    parameter["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                    parameter["equipment_type"] = StsConTable.equipment_type
                    parameter["nonce"] = StsBaseUtil.getRandomNumber()
                    parameter["time"] = System.currentTimeMillis().toString()

                    CertServiceClient.sendSms(this, parameter) { commonResult ->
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
                    val validCode = findViewById<EditText>(R.id.et_valid_code).text.toString().trim()
                    // The code must be exactly six characters after trimming. For example, "12345"
                    // or "1234567" is rejected before any request is made.
                    if (TextUtils.isEmpty(validCode) || validCode.length != 6) {
                        showToast(getString(R.string.sts_please_input_valid_code))
                        return
                    }

                    val parameter = HashMap<String, String>()
                    parameter["app_key"] = StsCacheUtil.getAppKey(this)
                    parameter["secret_key"] = StsCacheUtil.getSecretKey(this)
                    parameter["user_name"] = idCardName
                    parameter["id_card"] = idCardNum
                    parameter["bank_card"] = bankCard
                    parameter["phone"] = bankPhone
                    parameter["verify_code"] = validCode
                    parameter["version"] = StsConTable.sdk_version
                    parameter["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                    parameter["equipment_type"] = StsConTable.equipment_type
                    parameter["nonce"] = StsBaseUtil.getRandomNumber()
                    parameter["time"] = System.currentTimeMillis().toString()

                    // The returned data becomes uniqueMark, which PersonalAuthActivity passes on
                    // to the face step or the certificate request.
                    CertServiceClient.bankVerify(this, parameter) { resultCode, resultMsg, data ->
                        if (resultCode == StsCodeTable.rtnCode_success) {
                            // Sets cardType to the fixed "00" along with the entered name and ID
                            // number. All other fields of an incoming user info are kept as they
                            // are.
                            val userInfo = stsUserInfo ?: StsUserInfo()
                            userInfo.userName = idCardName
                            userInfo.cardType = "00"
                            userInfo.cardNum = idCardNum

                            val intent = Intent()
                            intent.putExtra("uniqueMark", data)
                            intent.putExtra("stsUserInfo", userInfo)
                            setResult(RESULT_OK, intent)
                            finish()
                        } else {
                            // On failure the screen stays open so the input can be corrected and
                            // resubmitted.
                            Toast.makeText(
                                this@PersonalBankActivity,
                                resultMsg,
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the theme color to the title and to the code button's text. It also builds a new
     * rounded background for the confirm button on each start.
     */
    override fun onStart() {
        super.onStart()
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(themeColor)
        findViewById<StsValidCodeButton>(R.id.tv_valid_code).setTextColor(themeColor)
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        gradientDrawable.setColor(themeColor)
        findViewById<TextView>(R.id.tv_confirm).background = gradientDrawable
    }

    /**
     * 判断非空
     */
    private fun judgeInputInfo(): Boolean {
        // Reads what is on screen at tap time, including locked prefilled values, so both requests
        // send the current text.
        idCardName = findViewById<EditText>(R.id.et_id_card_name).text.toString().trim()
        idCardNum = findViewById<EditText>(R.id.et_id_card_num).text.toString().trim()
        bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
        bankPhone = findViewById<EditText>(R.id.et_phone_num).text.toString().trim()

        // Checks run in the order name, ID, card, phone, and only the first empty one is reported.
        // Only emptiness is checked, not format.
        if (TextUtils.isEmpty(idCardName)) {
            showToast(getString(R.string.sts_please_input_id_card_name))
            return false
        }
        if (TextUtils.isEmpty(idCardNum)) {
            showToast(getString(R.string.sts_please_input_id_card_num))
            return false
        }

        if (TextUtils.isEmpty(bankCard)) {
            showToast(getString(R.string.sts_please_input_bank_card_num))
            return false
        }

        if (TextUtils.isEmpty(bankPhone)) {
            showToast(getString(R.string.sts_please_input_bank_phone_num))
            return false
        }
        return true
    }
}
