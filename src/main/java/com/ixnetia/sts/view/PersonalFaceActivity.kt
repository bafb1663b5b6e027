/*
 * Collects an ID-card name and number, runs a liveness check in PersonalFaceResultActivity, then
 * sends the result for verification and returns it to the caller. init fills and locks fields from
 * the launching intent. onClick validates the input and starts the check. onActivityResult
 * receives the best image, builds the request map and calls CertServiceClient.policeVerify.
 * idCardName and idCardNum are written by judgeInputInfo and read later in onActivityResult, so
 * validation must run before the check starts. The caller gets RESULT_OK with uniqueMark and
 * stsUserInfo, or RESULT_CANCELED with no data on back.
 */
package com.ixnetia.sts.view

import android.app.Activity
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
import java.util.HashMap

/**
 * 个人活体检测界面
 */
class PersonalFaceActivity : StsBaseActivity(), View.OnClickListener {
    /**
     * Passed in by the caller; when present, this same object is updated and returned on success.
     */
    private var stsUserInfo: StsUserInfo? = null
    private var idCardName = ""
    private var idCardNum = ""
    private var bankUniqueMark = ""
    /**
     * Stops the check from starting twice: confirm clears it when it launches the check, and
     * onStart sets it again when this screen becomes visible after the check closes.
     */
    private var clickAble = false
    // The views of sts_activity_personal_face, looked up by id.
    private val tv_title: TextView get() = findViewById(R.id.tv_title)
    /**
     * Each of these getters calls findViewById on every access instead of caching the view.
     */
    private val tv_confirm: TextView get() = findViewById(R.id.tv_confirm)
    private val iv_back: ImageView get() = findViewById(R.id.iv_back)
    private val et_id_card_name: EditText get() = findViewById(R.id.et_id_card_name)
    private val et_id_card_num: EditText get() = findViewById(R.id.et_id_card_num)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_personal_face)
        init(intent)
    }

    /**
     * When an intent is delivered to this existing instance, init reads the new extras and locks
     * the fields again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    override fun onStart() {
        super.onStart()
        val themeColor = StsCacheUtil.getThemeColor(this)
        tv_title.setBackgroundColor(themeColor)
        val backgroundDrawable = GradientDrawable()
        // The confirm button gets a rounded background tinted with the theme color, with the
        // corner radius taken from the sts_dp_4 dimension.
        backgroundDrawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        backgroundDrawable.setColor(themeColor)
        tv_confirm.background = backgroundDrawable
        clickAble = true
    }

    private fun init(intent: Intent) {
        // If the extras are missing, stsUserInfo stays null and bankUniqueMark stays empty, and
        // both input fields stay editable.
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")
        bankUniqueMark = intent.getStringExtra("bankUniqueMark") ?: ""
        iv_back.setOnClickListener(this)
        tv_confirm.setOnClickListener(this)
        stsUserInfo?.let {
            // Each prefilled value is locked so it cannot be edited; an empty value leaves that
            // field open for input.
            if (it.getUserName().isNotEmpty()) {
                et_id_card_name.setText(it.getUserName())
                et_id_card_name.isEnabled = false
                et_id_card_name.isClickable = false
            }
            if (it.getCardNum().isNotEmpty()) {
                et_id_card_num.setText(it.getCardNum())
                et_id_card_num.isEnabled = false
                et_id_card_num.isClickable = false
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> onBackPressed()
            R.id.tv_confirm -> {
                // Both the guard and validation must pass; failed validation shows a toast and
                // leaves clickAble true so the user can try again.
                if (clickAble && judgeInputInfo()) {
                    clickAble = false
                    // 跳转到活体检测界面
                    startActivityForResult(
                        Intent(
                            this,
                            PersonalFaceResultActivity::class.java
                        ), 7201
                    )
                }
            }
        }
    }

    private fun judgeInputInfo(): Boolean {
        idCardName = et_id_card_name.text.toString().trim()
        idCardNum = et_id_card_num.text.toString().trim()
        // The name is checked first, so with both fields blank only the name prompt appears;
        // values are trimmed, so input made only of spaces counts as empty.
        return when {
            TextUtils.isEmpty(idCardName) -> {
                showToast(getString(R.string.sts_please_input_id_card_name))
                false
            }
            TextUtils.isEmpty(idCardNum) -> {
                showToast(getString(R.string.sts_please_input_id_card_num))
                false
            }
            else -> true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no intent is ignored with no message, and the user stays on this screen.
        if (data == null) {
            return
        }
        // 用户取消或者失败，直接返回
        if (resultCode != Activity.RESULT_OK) {
            // The liveness screen puts its reason in resultMsg on each cancel path it sets itself.
            val resultMsg = data.getStringExtra("resultMsg")
            Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show()
            return
        }
        // 获得活体检测最优图片
        val bestImage = data.getStringExtra("bestImage") ?: ""
        // The request carries the cached keys, the identity validated by judgeInputInfo, the
        // image, device details, a random nonce and the current time in epoch milliseconds.
        val map = HashMap<String, String>()
        map["app_key"] = StsCacheUtil.getAppKey(this)
        map["secret_key"] = StsCacheUtil.getSecretKey(this)
        map["user_name"] = idCardName
        map["id_card"] = idCardNum
        map["best_image"] = bestImage
        map["version"] = StsConTable.sdk_version
        map["equipment_type"] = StsConTable.equipment_type
        map["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        map["unique_mark"] = bankUniqueMark
        map["nonce"] = StsBaseUtil.getRandomNumber()
        map["time"] = System.currentTimeMillis().toString()
        // 请求个人人脸对比
        CertServiceClient.policeVerify(
            this, map
        ) { resultCode, resultMsg, uniqueMark ->
            if (resultCode == StsCodeTable.rtnCode_success) {
                // 返回成功
                val userInfo = if (stsUserInfo != null) stsUserInfo!! else StsUserInfo()
                // On success the name and number typed here overwrite the caller's object, if one
                // was passed, before it is returned.
                userInfo.setUserName(idCardName)
                userInfo.setCardType("00")
                userInfo.setCardNum(idCardNum)
                val intent = Intent()
                intent.putExtra("uniqueMark", uniqueMark)
                intent.putExtra("stsUserInfo", userInfo)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // 返回失败
                Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Cancels without a data intent, so the caller sees RESULT_CANCELED with a null Intent.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
