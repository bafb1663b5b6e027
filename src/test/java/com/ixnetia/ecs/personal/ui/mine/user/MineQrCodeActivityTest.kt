package com.ixnetia.ecs.personal.ui.mine.user

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import app.StandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.sts.api.StsApi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineQrCodeActivityTest {

    @Test
    fun theProfileOpensTheQrCodeOfNameIdCardAndPhone() {
        StandIn.loggedIn("13900000079").apply { name = "张三"; idCard = "110101199001011234" }
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        App.instance.updateUserInfo(UserInfo(null, true, "张三", "110101199001011234", "13900000079", 1))
        val profile = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        StsApi.initUseId(profile, "13900000079") // as the login screen does
        // The certificate is installed after the SDK user id is set on the same activity.
        StandIn.installCertificate(profile)

        profile.findViewById<View>(R.id.auto_mine_qr_code).performClick()
        var screen: MineQrCodeActivity? = null
        // drive hands each started screen to the lambda, which keeps the QR screen; driving stops
        // once one is found.
        StandIn.drive(profile, { if (it is MineQrCodeActivity) screen = it }) { screen != null }

        val bitmap = (screen!!.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB values row by row with a stride of the width, the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // Expects name, card and phone joined by '&', then exactly 16 digits. The decoded text is
        // the failure message.
        assertTrue(text, text.matches(Regex("张三&110101199001011234&13900000079&\\d{16}")))
    }
}
