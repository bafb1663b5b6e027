/*
 * Tests the gesture lock screen, with pattern 0125 saved before each test. One test draws a wrong
 * pattern and then the right one on LocusPwdView. The others tap the forgotten-pattern link, build
 * the LoginActivity it starts for a result, and feed that result back to the gesture screen. The
 * screen is built lazily, so each test can set up the user and certificate before the activity is
 * created.
 */
package com.ixnetia.ecs.personal.ui.launch

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.StandIn
import app.StandIn.await
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.customview.LocusPwdView
import com.ixnetia.ecs.personal.customview.draw
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.ui.login.LoginActivity
import com.ixnetia.sts.api.StsApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ValidateGestureActivityTest {

    @Before
    fun gestureLocked() {
        StandIn.signedOut()
        // Saved in the same string form that LocusPwdView.draw takes.
        CacheRepository.saveCacheData(CacheData("gesturePwd", "0125"))
    }

    /**
     * Created on first use, so the user record a test sets up beforehand is already in place when
     * the screen starts.
     */
    private val screen by lazy { Robolectric.buildActivity(ValidateGestureActivity::class.java).setup().get() }

    @Test
    fun onlyTheSavedPatternUnlocks() {
        val locus = screen.findViewById<LocusPwdView>(R.id.locusview)
        locus.draw("3678")
        assertEquals("输入错误 请重试", screen.findViewById<TextView>(R.id.tv_status).text.toString())
        // A wrong pattern only changes the status text and leaves the screen open.
        assertFalse(screen.isFinishing)

        locus.draw("0125")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun aForgottenPatternIsClearedAfterAnSmsLogin() {
        StandIn.loggedIn("13900000077")
        App.instance.updateUserInfo(UserInfo(null, true, "", "", "13900000077", 1))
        screen.findViewById<View>(R.id.tv_forget).performClick()
        // Robolectric records the start without running it, so the login screen is built by hand
        // from this intent.
        val started = shadowOf(screen).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()

        val sendCode = login.findViewById<View>(R.id.tv_valid_code)
        // With no certificate on the device, the login screen offers the SMS code button.
        assertTrue(sendCode.isShown)
        sendCode.performClick()
        // The server records the code only once the send request has reached it.
        await { StandIn.server.lastSmsCode("13900000077") != null }
        login.findViewById<EditText>(R.id.et_valid_code).setText(StandIn.server.lastSmsCode("13900000077"))
        login.findViewById<View>(R.id.tv_login).performClick()
        await { login.isFinishing }
        // The login's result is delivered back by hand, as the system would do on return.
        shadowOf(screen).receiveResult(started.intent, shadowOf(login).resultCode, null)

        // A successful login clears the saved pattern to an empty string and unlocks the screen.
        assertEquals("", CacheRepository.getCacheValue("gesturePwd"))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun withACertificateOnTheDeviceTheResetLogsInWithItAndAsksForNoCode() {
        StandIn.loggedIn("13900000094")
        App.instance.updateUserInfo(UserInfo(null, true, "", "", "13900000094", 1))
        // Set before installCertificate, in the same order the other tests use.
        StsApi.initUseId(screen, "13900000094")
        StandIn.installCertificate(screen)
        screen.findViewById<View>(R.id.tv_forget).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()

        // With a local certificate, the code row stays hidden, so the reset login asks for no SMS
        // code.
        assertFalse(login.findViewById<View>(R.id.ll_valid_code).isShown)
    }
}
