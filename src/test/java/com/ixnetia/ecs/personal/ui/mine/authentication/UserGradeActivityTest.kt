/*
 * Raises a user to grade 3 from UserGradeActivity. With a certificate installed for the logged-in
 * phone, tapping the senior-grade row must update both the local user record and the server's
 * record.
 */
package com.ixnetia.ecs.personal.ui.mine.authentication

import android.Manifest
import android.view.View
import app.StandIn
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.sts.api.StsApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserGradeActivityTest {

    @Test
    fun theSeniorGradeIsGrantedWithTheCertificateOnTheDevice() {
        val user = StandIn.loggedIn("13900000078")
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // The local record starts at grade 1.
        App.instance.updateUserInfo(UserInfo(null, true, "", "", "13900000078", 1))
        val screen = Robolectric.buildActivity(UserGradeActivity::class.java).setup().get()
        StsApi.initUseId(screen, "13900000078") // as the login screen does
        StandIn.installCertificate(screen)

        screen.findViewById<View>(R.id.auto_senior_grade).performClick()
        // The loop ends on the local grade, and the assertion below then checks that the server
        // record agrees.
        StandIn.drive(screen) { App.instance.userInfo!!.grade == 3 }

        assertEquals(3, user.grade)
    }
}
