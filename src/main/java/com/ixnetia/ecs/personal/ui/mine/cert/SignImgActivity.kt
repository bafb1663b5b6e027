/*
 * Shows the signature image received as a Base64 string in the "img" extra, sized to the full
 * screen width in a 3:2 width-to-height box. It lets a logged-in user redraw the signature on a
 * drawing board, and the Base64 result replaces the shown bitmap in place.
 */
package com.ixnetia.ecs.personal.ui.mine.cert

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.TextView
import app.cert.CertService
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.StsCodeTable

class SignImgActivity : BaseActivity() {

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_modify).setOnClickListener {
            // Drawing requires a current user, and without one the screen closes instead.
            if (getCurrentUser() != null) {
                showToast("手写面板支持自动旋转，将手机横向持握即可")
                CertService.setSignImageWithDrawingBoard(this@SignImgActivity) {
                    showToast(it.resultMsg)
                    if (it.resultCode == StsCodeTable.rtnCode_success) {
                        val signImgBytes = Base64.decode(it.signImg, Base64.NO_WRAP)
                        if (signImgBytes != null) {
                            // Bytes that are not a decodable image yield a null bitmap, which
                            // clears the view.
                            val bitmap = BitmapFactory.decodeByteArray(signImgBytes, 0, signImgBytes.size)
                            findViewById<ImageView>(R.id.iv_sign_img).setImageBitmap(bitmap)
                        }
                    } else if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
                        finish()
                    }
                }
            } else {
                showToast("用户信息为空！")
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_img)
        findViewById<TextView>(R.id.tv_header_title).text = "签名图片"

        val signImg = intent.getStringExtra("img") ?: ""
        val signImgBytes = Base64.decode(signImg, Base64.NO_WRAP)
        val bitmap = BitmapFactory.decodeByteArray(signImgBytes, 0, signImgBytes.size)
        val display = display
        // When no display is available, the view keeps its layout-defined size.
        if (display != null) {
            val layoutParams = findViewById<ImageView>(R.id.iv_sign_img).layoutParams
            val outMetrics = DisplayMetrics()
            // Real metrics give the full physical screen width, including system bars.
            display.getRealMetrics(outMetrics)
            layoutParams.width = outMetrics.widthPixels
            // Integer division runs first: a 1080-pixel width gives 1080 / 3 * 2 = 720, and 1081
            // also gives 720.
            layoutParams.height = outMetrics.widthPixels / 3 * 2
            findViewById<ImageView>(R.id.iv_sign_img).layoutParams = layoutParams
        }
        findViewById<ImageView>(R.id.iv_sign_img).setImageBitmap(bitmap)
    }
}
