package com.ixnetia.ecs.personal.ui.mine.user

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.UserInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MineQrCodeActivityTest {

    @Test
    fun theQrCodeCarriesNameIdCardAndPhone() {
        App.instance.updateUserInfo(UserInfo(null, true, "张三", "110101199001011234", "13900000010", 3))

        val activity = Robolectric.buildActivity(MineQrCodeActivity::class.java).setup().get()
        val bitmap = (activity.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text

        assertTrue(text, text.matches(Regex("张三&110101199001011234&13900000010&\\d{16}")))
    }
}
