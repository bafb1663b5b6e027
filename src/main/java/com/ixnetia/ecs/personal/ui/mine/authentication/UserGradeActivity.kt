/*
 * Shows the current user's name, phone and grade marker on a real-name authentication screen, and
 * lets the user apply for a personal certificate and then authenticate with it. onCreate sets the
 * layout and title, then calls bindUserInfo. refreshData wires the back button and the
 * senior-grade row. A tap on that row calls CertService.applyPersonalCert. On success, or when the
 * certificate already exists, it calls UserApi.authenticate with the signing certificate and phone
 * number, and then calls bindUserInfo again so the view picks up the changed user data.
 */
package com.ixnetia.ecs.personal.ui.mine.authentication

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.cert.CertService
import app.network.UserApi
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.StsCodeTable

class UserGradeActivity : BaseActivity() {
    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<RelativeLayout>(R.id.auto_senior_grade).setOnClickListener(SeniorGradeClickListener())
    }

    /**
     * Reads getCurrentUser on every call, so running it again after authentication shows fresh
     * values. With no user it shows an error toast and leaves the screen.
     */
    private fun bindUserInfo() {
        val userInfo = getCurrentUser()
        if (null != userInfo) {
            // A null or empty name hides the name row instead of showing blank text.
            if (TextUtils.isEmpty(userInfo.idCardName)) {
                findViewById<TextView>(R.id.tv_grade_user_name).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_grade_user_name).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_grade_user_name).text = userInfo.idCardName
            }

            findViewById<TextView>(R.id.tv_grade_user_phone).text = userInfo.phoneNum

            // Only grade 3 makes the marker visible. No branch here hides it again.
            if (userInfo.grade == 3) {
                findViewById<ImageView>(R.id.iv_senior_grade_sel).visibility = View.VISIBLE
            }
        } else {
            showToast("用户数据有误")
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_grade)

        findViewById<TextView>(R.id.tv_header_title).text = "实名认证"

        bindUserInfo()
    }

    inner class SeniorGradeClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            CertService.applyPersonalCert(this@UserGradeActivity) {
                // The message is shown for every outcome, including failures. Only the two codes
                // checked below go on to authenticate.
                showToast(it.resultMsg)
                // 1: success, 10503: certificate already exists
                if (it.resultCode == StsCodeTable.rtnCode_success || it.resultCode == StsCodeTable.rtnCode_cert_exist) {
                    // The first callback argument is ignored, so bindUserInfo re-reads the user
                    // whatever the result.
                    UserApi.authenticate(this@UserGradeActivity, it.signCert, getCurrentUser()?.phoneNum ?: "", "")  { _, resultMsg ->
                        showToast(resultMsg)
                        bindUserInfo()
                    }
                }
            }
        }
    }

}
