/*
 * Drives the PIN reset request screen, showing one of three panels (apply, waiting for review,
 * verification code) according to the reset status kept in StsCacheUtil, and moving on to
 * StsResetPinActivity once that status reads reviewed. init reads the certificate type and holder
 * details from the intent, wires the click handlers and calls refreshView. Each button builds a
 * parameter map from cached credentials plus device id, nonce and timestamp, and passes it to
 * CertServiceClient with this activity as the NetworkCallback. Both callbacks re-run refreshView,
 * so the panel shown follows the status that is cached once the request returns.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsToastUtil
import java.util.HashMap

class StsResetApplyActivity : StsBaseActivity(), NetworkCallback, View.OnClickListener {

    /**
     * Selects which holder fields go into the apply request; it falls back to the personal type
     * when the intent has no certType extra.
     */
    private var certType = StsConTable.cert_type_user
    /**
     * Holder details from the intent. Only the one matching certType is read, and if it is null
     * its fields are sent as empty strings.
     */
    private var stsUserInfo: StsUserInfo? = null
    private var stsCompanyInfo: StsCompanyInfo? = null
    private var stsVHInfo: StsVHInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_apply_reset)

        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-reads the extras, so the new intent's values replace the old ones. An extra missing
        // from the new intent becomes null rather than keeping its previous value.
        init(intent)
    }

    override fun onStart() {
        super.onStart()

        // Each start tints the title bar and the three action buttons with the cached theme color;
        // all three buttons get the same rounded drawable instance.
        val colorInt = StsCacheUtil.getThemeColor(this)

        val title = findViewById<TextView>(R.id.tv_title)
        title.setBackgroundColor(colorInt)

        val drawable = GradientDrawable()
        drawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        drawable.setColor(colorInt)

        val btnMakeSureApply = findViewById<TextView>(R.id.btn_make_sure_and_apply)
        btnMakeSureApply.background = drawable
        val btnRefreshReset = findViewById<TextView>(R.id.btn_refresh_reset_status)
        btnRefreshReset.background = drawable
        val btnValidCode = findViewById<TextView>(R.id.btn_valid_code_ok)
        btnValidCode.background = drawable
    }

    private fun init(intent: Intent) {
        certType = intent.getIntExtra("certType", StsConTable.cert_type_user)
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")
        stsCompanyInfo = intent.getParcelableExtra("stsCompanyInfo")
        stsVHInfo = intent.getParcelableExtra("stsVHInfo")

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener(this)
        val btnMakeSureApply = findViewById<TextView>(R.id.btn_make_sure_and_apply)
        btnMakeSureApply.setOnClickListener(this)
        val btnRefreshResetStatus = findViewById<TextView>(R.id.btn_refresh_reset_status)
        btnRefreshResetStatus.setOnClickListener(this)
        val btnValidCodeOk = findViewById<TextView>(R.id.btn_valid_code_ok)
        btnValidCodeOk.setOnClickListener(this)

        refreshView()
    }

    private fun refreshView() {
        // Shows exactly one of the three panels for the cached status, or leaves for PIN entry. A
        // status outside the four cases leaves the views as the layout or an earlier call set
        // them.
        val applyStatus = StsCacheUtil.getResetApplyStatus(this)
        when (applyStatus) {
            // 输入验证码
            StsConTable.reset_pin_status_valid_code -> {
                val title = findViewById<TextView>(R.id.tv_title)
                title.text = resources.getString(R.string.activity_reset_valid_code_title)
                val apply = findViewById<RelativeLayout>(R.id.rl_apply)
                apply.visibility = View.GONE
                val refresh = findViewById<RelativeLayout>(R.id.rl_refresh)
                refresh.visibility = View.GONE
                val rlValidCode = findViewById<LinearLayout>(R.id.rl_valid_code)
                rlValidCode.visibility = View.VISIBLE
                // Prefills the phone field from the st value of the cached signing certificate's
                // subject; with no cached certificate the field is left untouched.
                val certInfo = StsCacheUtil.getSignCertInfo(this)
                certInfo?.let {
                    val etPhoneNum = findViewById<EditText>(R.id.et_phone_num)
                    etPhoneNum.setText(it.subjectDN.st)
                }
                return
            }

            // 申请重置
            StsConTable.reset_pin_status_not_apply -> {
                val title = findViewById<TextView>(R.id.tv_title)
                title.text = resources.getString(R.string.activity_apply_reset_title)
                val apply = findViewById<RelativeLayout>(R.id.rl_apply)
                apply.visibility = View.VISIBLE
                val refresh = findViewById<RelativeLayout>(R.id.rl_refresh)
                refresh.visibility = View.GONE
                val rlValidCode = findViewById<LinearLayout>(R.id.rl_valid_code)
                rlValidCode.visibility = View.GONE
                return
            }

            // 等待审核
            StsConTable.reset_pin_status_reviewing -> {
                val title = findViewById<TextView>(R.id.tv_title)
                title.text = resources.getString(R.string.activity_reset_review_title)
                val apply = findViewById<RelativeLayout>(R.id.rl_apply)
                apply.visibility = View.GONE
                val refresh = findViewById<RelativeLayout>(R.id.rl_refresh)
                refresh.visibility = View.VISIBLE
                val rlValidCode = findViewById<LinearLayout>(R.id.rl_valid_code)
                rlValidCode.visibility = View.GONE
                return
            }

            // 可以重置 PIN
            StsConTable.reset_pin_status_reviewed -> {
                // Review approved: hands over to PIN entry and finishes, so going back does not
                // land on this screen.
                startActivity(Intent(this, StsResetPinActivity::class.java))
                finish()
                return
            }
        }
    }

    override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
        // Redraws from the cached status; resultCode and resultMsg are not consulted on success.
        refreshView()
    }

    override fun onNetworkFailure(resultCode: Int, resultMsg: String) {
        // Shows the returned message, then redraws from the cached status just as on success.
        showToast(resultMsg)
        refreshView()
    }

    override fun onBackPressed() {
        // The activity finishes first. Leaving from the verification-code step then rolls the
        // cached status back to not applied, so the next visit opens on the apply panel instead of
        // the code panel.
        super.onBackPressed()

        if (StsCacheUtil.getResetApplyStatus(this) == StsConTable.reset_pin_status_valid_code) {
            StsCacheUtil.setResetApplyStatus(this, StsConTable.reset_pin_status_not_apply)
            return
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        when (v.id) {
            R.id.iv_back -> {
                // The toolbar arrow goes through the same back path, including the status
                // rollback.
                onBackPressed()
            }
            R.id.btn_refresh_reset_status -> {
                // Status query: the shared credential keys plus unique_reset, with a fresh nonce
                // and millisecond timestamp on every tap.
                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(this)
                params["secret_key"] = StsCacheUtil.getSecretKey(this)
                params["unique_id"] = StsCacheUtil.getUniqueId(this)
                params["unique_reset"] = StsCacheUtil.getUniqueReset(this)
                params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()
                CertServiceClient.queryPasswordResetResult(this, params, this)
            }
            R.id.btn_valid_code_ok -> {
                val etValidCode = findViewById<EditText>(R.id.et_valid_code)
                // Blank or whitespace-only input is rejected locally with a toast, and no request
                // is sent.
                val verifyCode = etValidCode.text.toString().trim()
                if (TextUtils.isEmpty(verifyCode)) {
                    StsToastUtil.showToastLongTime(this, "请输入验证码")
                    return
                }

                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(this)
                params["secret_key"] = StsCacheUtil.getSecretKey(this)
                params["unique_id"] = StsCacheUtil.getUniqueId(this)
                params["unique_reset"] = StsCacheUtil.getUniqueReset(this)
                params["verify_code"] = verifyCode
                params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()
                // Same keys as the status query plus verify_code, sent to a different endpoint.
                CertServiceClient.queryPasswordResetResult2(this, params, this)
            }
            R.id.btn_make_sure_and_apply -> {
                // Apply request: common keys first, then holder fields chosen by certType, then
                // device id, nonce and time.
                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(this)
                params["secret_key"] = StsCacheUtil.getSecretKey(this)
                params["unique_id"] = StsCacheUtil.getUniqueId(this)

                when (certType) {
                    // 个人证书
                    StsConTable.cert_type_user -> {
                        params["user_name"] = stsUserInfo?.userName ?: ""
                        params["card_type"] = stsUserInfo?.cardType ?: ""
                        params["card_num"] = stsUserInfo?.cardNum ?: ""
                        params["phone_num"] = stsUserInfo?.phoneNum ?: ""
                    }
                    // 企业证书
                    StsConTable.cert_type_company -> {
                        params["user_name"] = stsCompanyInfo?.companyName ?: ""
                        params["ent_register_no"] = stsCompanyInfo?.companyNo ?: ""
                    }
                    else -> {
                        // Any certType other than the personal and company types falls here and
                        // sends only the name from stsVHInfo.
                        params["user_name"] = stsVHInfo?.userName ?: ""
                    }
                }

                params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()

                CertServiceClient.resetPassword(this, params, this)
            }
        }
    }

}
