/*
 * Collects a real name and an ID card number and returns them to the calling screen as an activity
 * result. refreshData wires the confirm button, which shows a toast and keeps the screen open
 * while either field is empty. Once both fields hold text, they go back under the idCardName and
 * idCardNum extras with RESULT_OK. Back returns RESULT_CANCELED with no data.
 */
package com.ixnetia.ecs.personal.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.sts.util.StsToastUtil
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity

class FaceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face)

        val tvHeaderTitle = findViewById<TextView>(R.id.tv_header_title)
        tvHeaderTitle.text = getString(com.ixnetia.sts.R.string.activity_biopsy_authority_title)
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val idCardName = findViewById<EditText>(R.id.et_id_card_name).text.toString()
            val idCardNum = findViewById<EditText>(R.id.et_id_card_num).text.toString()
            // The name is checked before the number, so with both fields empty only the name
            // prompt is shown.
            when {
                TextUtils.isEmpty(idCardName) ->
                    StsToastUtil.showToastShortTime(this@FaceActivity, "请输入真实姓名！")
                TextUtils.isEmpty(idCardNum) ->
                    StsToastUtil.showToastShortTime(this@FaceActivity, "请输入身份证号！")
                else -> {
                    val intent = Intent()
                    intent.putExtra("idCardName", idCardName)
                    intent.putExtra("idCardNum", idCardNum)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Sets the cancel result itself and finishes without calling the parent's back handling.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
