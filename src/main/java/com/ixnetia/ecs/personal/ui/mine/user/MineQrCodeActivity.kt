/*
 * Shows the signed-in user's data as a QR code. onCreate makes the image square at 80% of the real
 * screen width. It joins the user fields with a random number into one text and renders that text
 * through createQrCode. Without a current user it shows a toast and leaves.
 */
package com.ixnetia.ecs.personal.ui.mine.user

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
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
            // When no display is available, the image keeps its size from the layout.
            if (display != null) {
                val layoutParams = findViewById<ImageView>(R.id.iv_qr_code).layoutParams

                val displayMetrics = DisplayMetrics()
                display.getRealMetrics(displayMetrics)
                val width = displayMetrics.widthPixels

                // A screen 1080 pixels wide gives 864 pixels for both width and height.
                layoutParams.width = (width * 0.8).toInt()
                layoutParams.height = (width * 0.8).toInt()

                findViewById<ImageView>(R.id.iv_qr_code).layoutParams = layoutParams
            }

            // The text holds four fields in fixed order joined by "&": name, ID number, phone and
            // the value from HashUtils.generateRandomNumber.
            val fullString = userInfoModel.idCardName + "&" +
                    userInfoModel.idCardNum + "&" +
                    userInfoModel.phoneNum + "&" + HashUtils.generateRandomNumber()

            val bitmap = createQrCode(fullString)
            findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(bitmap)
        } else {
            showToast("用户数据有误")
            onBackPressed()
        }
    }

    // 二维码图片（UTF-8，姓名可为中文）
    private fun createQrCode(text: String): Bitmap {
        // The requested size is 512 by 512, and matrix.width and matrix.height are read back
        // below, not assumed.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixels are filled row by row, so index i maps to x = i % width and y = i / width. With
        // width 512, index 513 is (1, 1). Set modules become black and all others white.
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        // The array is read with the same width as the row stride, which matches the indexing
        // above.
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{
            onBackPressed()
        }
    }
}
