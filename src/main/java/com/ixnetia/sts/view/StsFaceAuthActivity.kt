/*
 * Collects a name and an ID-card number, starts the liveness screen, and on an OK result sends
 * both with the captured best image to face verification. The outcome goes to a callback held in a
 * companion field, so setCallback has to be called before this screen starts. Going back reports
 * cancel, while a failed liveness check keeps the user here to retry.
 */
package com.ixnetia.sts.view

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import java.util.HashMap

/**
 * 人脸认证界面（签名等操作前的用户校验）：姓名、身份证号 → 活体检测 → 人脸认证。
 * 结果交给 setCallback 设置的回调：1 为通过，10306 为用户取消，其余为服务端返回。
 */
class StsFaceAuthActivity : StsBaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Shared by all instances and not cleared here, so it keeps the last callback set even
         * after the screen closes.
         */
        private var pendingCallback: ((CommonResult) -> Unit)? = null

        fun setCallback(callback: (CommonResult) -> Unit) {
            pendingCallback = callback
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_personal_face)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        // 姓名取自本地证书持有人，不可修改
        StsCacheUtil.getSignCertInfo(this)?.subjectDN?.cn?.takeIf { it.isNotEmpty() }?.let {
            findViewById<EditText>(R.id.et_id_card_name).setText(it)
            findViewById<EditText>(R.id.et_id_card_name).isEnabled = false
        }
    }

    /**
     * Runs each time the screen returns to the foreground, so a theme colour changed while it was
     * hidden reaches the title bar and the rounded confirm button.
     */
    override fun onStart() {
        super.onStart()
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(themeColor)
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        backgroundDrawable.setColor(themeColor)
        findViewById<TextView>(R.id.tv_confirm).background = backgroundDrawable
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> onBackPressed()
            R.id.tv_confirm -> when {
                // The name is checked before the number, so with both empty only the name prompt
                // is shown.
                idCardName().isEmpty() -> showToast(getString(R.string.sts_please_input_id_card_name))
                idCardNum().isEmpty() -> showToast(getString(R.string.sts_please_input_id_card_num))
                else -> startActivityForResult(Intent(this, PersonalFaceResultActivity::class.java), 7201)
            }
        }
    }

    /**
     * Both fields are trimmed, so input of only spaces counts as empty and blocks the confirm
     * step.
     */
    private fun idCardName() = findViewById<EditText>(R.id.et_id_card_name).text.toString().trim()

    private fun idCardNum() = findViewById<EditText>(R.id.et_id_card_num).text.toString().trim()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 活体检测取消或失败时留在本页
        if (resultCode != Activity.RESULT_OK) {
            // Shows the liveness screen's resultMsg if there is one; with no data, nothing is
            // shown.
            data?.getStringExtra("resultMsg")?.let { showToast(it) }
            return
        }
        val map = HashMap<String, String>()
        map["app_key"] = StsCacheUtil.getAppKey(this)
        map["secret_key"] = StsCacheUtil.getSecretKey(this)
        map["unique_id"] = StsCacheUtil.getUniqueId(this)
        map["user_name"] = idCardName()
        map["id_card"] = idCardNum()
        // A missing image is sent as an empty string rather than left out.
        map["best_image"] = data?.getStringExtra("bestImage") ?: ""
        map["version"] = StsConTable.sdk_version
        map["equipment_type"] = StsConTable.equipment_type
        map["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        map["nonce"] = StsBaseUtil.getRandomNumber()
        map["time"] = System.currentTimeMillis().toString()
        // Hands faceVerify's result on, pass or failure, and closes this screen either way.
        CertServiceClient.faceVerify(this, map) { finishWith(it) }
    }

    /**
     * Also replaces the system back action, so leaving by back reports cancel too.
     */
    override fun onBackPressed() = finishWith(CommonResult(StsCodeTable.rtnCode_canceled, "用户取消"))

    private fun finishWith(result: CommonResult) {
        finish()
        pendingCallback?.invoke(result)
    }
}
