package com.ixnetia.ecs.personal.ui.mine.user

import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.TextView
import c.a.a.j.c_2
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import app.cert.HashUtils

class MineQrCodeActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_qr_code)
        val headerTitle = findViewById<TextView>(R.id.tv_header_title)
        headerTitle.text = "我的二维码"

        val userInfoModel = currentUser
        if (userInfoModel != null) {
            val display = display
            if (display != null) {
                val layoutParams = findViewById<ImageView>(R.id.iv_qr_code).layoutParams

                val displayMetrics = DisplayMetrics()
                display.getRealMetrics(displayMetrics)
                val width = displayMetrics.widthPixels

                // The image is a square sized to 80% of the real screen width, system bars
                // included. For example, 1080 px wide gives 864 x 864.
                layoutParams.width = (width * 0.8).toInt()
                layoutParams.height = (width * 0.8).toInt()

                findViewById<ImageView>(R.id.iv_qr_code).layoutParams = layoutParams
            }

            // The payload is name, ID number, phone and the generateRandomNumber value, joined
            // with "&" in that fixed order.
            val fullString = userInfoModel.idCardName + "&" +
                    userInfoModel.idCardNum + "&" +
                    userInfoModel.phoneNum + "&" + HashUtils.generateRandomNumber()

            val bitmap = c_2.b().a(fullString)
            findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(bitmap)
        } else {
            // Without user data, the screen shows a toast and closes at once.
            showToast("用户数据有误")
            onBackPressed()
        }
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{
            onBackPressed()
        }
    }
}
