package com.ixnetia.ecs.personal.ui.mine.user

import android.view.View
import android.widget.EditText
import app.StandIn
import app.StandIn.await
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RevisePhoneActivityTest {

    @Test
    fun thePhoneIsChangedWithACodeSentToTheNewNumber() {
        val user = StandIn.loggedIn("13900000060")
        App.instance.updateUserInfo(UserInfo(null, true, "", "", "13900000060", 1))
        val profile = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.auto_user_info_phone).performClick()
        // Built from the profile's started intent, since Robolectric does not launch it.
        val screen = Robolectric.buildActivity(RevisePhoneActivity::class.java,
            shadowOf(profile).nextStartedActivity).setup().get()

        screen.findViewById<EditText>(R.id.et_new_phone).setText("13900000061")
        screen.findViewById<View>(R.id.tv_valid_code).performClick()
        // The code must be recorded for the new number, not the logged-in one.
        await { StandIn.server.lastSmsCode("13900000061") != null }
        screen.findViewById<EditText>(R.id.et_valid_code).setText(StandIn.server.lastSmsCode("13900000061"))
        screen.findViewById<View>(R.id.tv_revise).performClick()
        // Finishing marks the end of the change, so both stores can be read afterwards.
        await { screen.isFinishing }

        assertEquals("13900000061", user.phone)
        assertEquals("13900000061", App.instance.userInfo!!.phoneNum)
    }
}
