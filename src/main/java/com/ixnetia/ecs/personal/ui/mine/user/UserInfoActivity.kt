/*
 * A profile screen that shows the phone number and authentication grade and offers changing the
 * phone, showing the QR code and logging out. The QR entry chains three asynchronous steps.
 * CertService.applyPersonalCert runs first. On success or an existing certificate,
 * UserApi.authenticate is called with the signCert. MineQrCodeActivity opens only from that call's
 * callback. Any other result shows its message.
 */
package com.ixnetia.ecs.personal.ui.mine.user

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.beans.LoginEvent
import app.network.UserApi
import app.cert.CertService
import app.cert.HashUtils
import com.ixnetia.sts.StsCodeTable
import org.greenrobot.eventbus.EventBus

class UserInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        val headerTitle = findViewById<TextView>(R.id.tv_header_title)
        headerTitle.text = "我的资料"

        val userInfoModel = currentUser
        if (userInfoModel != null) {
            findViewById<TextView>(R.id.tv_phone_num).text = userInfoModel.phoneNum
            // The label from HashUtils.getTypeLabel for the grade is followed by the suffix 认证.
            findViewById<TextView>(R.id.tv_authentication_grade).text =
                String.format("%s认证", HashUtils.getTypeLabel(userInfoModel.grade))
        } else {
            showToast("用户数据有误")
            onBackPressed()
        }
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{
            onBackPressed()
        }

        findViewById<RelativeLayout>(R.id.auto_user_info_phone).setOnClickListener{
            startActivity(Intent(this, RevisePhoneActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.auto_mine_qr_code).setOnClickListener{
            CertService.applyPersonalCert(this) {
                when (it.resultCode) {
                    // An existing certificate counts the same as a newly issued one, so repeat
                    // taps go on to authentication.
                    StsCodeTable.rtnCode_success, StsCodeTable.rtnCode_cert_exist -> {
                        // The callback ignores both of its arguments and opens the QR screen
                        // whenever it is called.
                        UserApi.authenticate(this, it.signCert, currentUser?.phoneNum ?: "", "") { _, _ ->
                            startActivity(Intent(this, MineQrCodeActivity::class.java))
                        }
                    }
                    else -> showToast(it.resultMsg)
                }
            }
        }

        findViewById<AppCompatButton>(R.id.tv_logout).setOnClickListener{
            // This posts the same event as SettingActivity's onUpdateError, with autoLogout and
            // refreshInfo set, and then leaves the screen.
            val loginEvent = LoginEvent()
            loginEvent.autoLogout = true
            loginEvent.refreshInfo = true
            EventBus.getDefault().post(loginEvent)
            onBackPressed()
        }
    }
}
