/*
 * Launches StsSignatureActivity under Robolectric, with a StsSignImgSetting in the
 * "signImgSetting" extra, and checks the signature pad. The first test draws a stroke by sending
 * touch events, then reads pixels of the cropped bitmap, which native graphics mode makes real.
 * The second delivers the same intent again through newIntent and compares a button's text size
 * before and after.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.view.custom.StsSignView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Real pixels, to read the crop's colours. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StsSignatureActivityTest {

    private fun launch(setting: StsSignImgSetting) =
        Intent(RuntimeEnvironment.getApplication(), StsSignatureActivity::class.java).putExtra("signImgSetting", setting)

    @Test
    fun theCropIsInTheSettingsColoursAndRepeatsTheSame() {
        val screen = Robolectric.buildActivity(StsSignatureActivity::class.java,
            launch(StsSignImgSetting(paintColor = Color.RED, imgBackgroundColor = Color.WHITE))).setup().get()
        val pad = screen.findViewById<StsSignView>(R.id.mySignView)
        // Before any stroke there is nothing to crop, so getCropBitmap gives null.
        assertNull(pad.getCropBitmap(300, 150))
        // Runs pending main-thread work before the pad's width and height are read for the stroke.
        shadowOf(Looper.getMainLooper()).idle()

        val (w, h) = pad.width.toFloat() to pad.height.toFloat()
        // One horizontal stroke at half height, from a quarter to three quarters of the pad's
        // width: down, move, up.
        listOf(MotionEvent.ACTION_DOWN to w / 4, MotionEvent.ACTION_MOVE to w / 2, MotionEvent.ACTION_UP to w * 3 / 4)
            .forEach { (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, h / 2, 0)) }
        val crop = pad.getCropBitmap(300, 150)!!

        // The corner keeps the background colour, the middle row of the 300x150 crop holds a
        // strongly red pixel, and a second crop matches pixel for pixel.
        assertEquals(Color.WHITE, crop.getPixel(0, 0))
        assertTrue((0 until 300).any { crop.getPixel(it, 75).let { p -> Color.red(p) > 200 && Color.green(p) < 50 } })
        assertTrue(crop.sameAs(pad.getCropBitmap(300, 150)))
    }

    @Test
    fun aSecondLaunchInPortraitKeepsTheButtonSizes() {
        val intent = launch(StsSignImgSetting(userOrientation = 3))
        val controller = Robolectric.buildActivity(StsSignatureActivity::class.java, intent).setup()
        val size = controller.get().findViewById<TextView>(R.id.signature_cancel).textSize
        // The intent is replayed on the live activity, and the cancel button's text size must stay
        // the same.
        controller.newIntent(intent)
        assertEquals(size, controller.get().findViewById<TextView>(R.id.signature_cancel).textSize)
    }
}
