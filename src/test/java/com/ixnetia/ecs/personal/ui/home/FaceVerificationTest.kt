package com.ixnetia.ecs.personal.ui.home

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.GridView
import app.StandIn
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FaceVerificationTest {

    /**
     * One test, as the stand-in keeps a compared face for face search: the face not yet known, the ID step opens;
     * a name that the ID number doesn't carry is refused, then the right name matches, the user on this device
     * gets the name, ID number and grade 2, and the face search that follows finds the face.
     */
    @Test
    fun faceAndIdAMismatchIsRefusedAMatchRaisesTheGrade() {
        StandIn.server.faces.clear() // faces compared by earlier tests would be found first
        val user = StandIn.loggedIn("13900000091")
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)
        StandIn.bindDownloadService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()

        verify(main, "Li Si", toasts = 2) // 未找到, then the refusal
        assertEquals("姓名与身份证号不符", ShadowToast.getTextOfLatestToast())
        assertEquals(1, user.grade)

        verify(main, "Sun Qi", toasts = 3) // 未找到, 比对成功, then the face found again
        assertEquals("识别成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(2, "Sun Qi", ID), listOf(user.grade, user.name, user.idCard))
        controller.destroy() // unregisters it from the EventBus, which outlives the test
    }

    /** The home grid's face entry: liveness, face search, then the name and ID number typed on FaceActivity. */
    private fun verify(main: MainActivity, name: String, toasts: Int) {
        ShadowToast.reset()
        val grid = main.findViewById<GridView>(R.id.gv_home)
        grid.performItemClick(grid.getChildAt(2), 2, 2)
        StandIn.drive(main, {
            if (it is FaceResultActivity) liveness = it
            if (it is FaceActivity) {
                // the registry holds the face that the liveness check captures
                StandIn.server.identities.getOrPut(ID) { "Sun Qi" to Base64.getDecoder().decode(shadowOf(liveness).resultIntent.getStringExtra("bestImage")) }
                it.findViewById<EditText>(R.id.et_id_card_name).setText(name)
                it.findViewById<EditText>(R.id.et_id_card_num).setText(ID)
                it.findViewById<View>(R.id.tv_confirm).performClick()
            }
        }) { ShadowToast.shownToastCount() >= toasts }
    }

    private var liveness: FaceResultActivity? = null

    private companion object {
        const val ID = "110101199005055678"
    }
}
