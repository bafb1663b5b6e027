/*
 * Tests the gesture screen that account security opens in three modes (set, modify and close) and
 * the reset of a forgotten pattern by SMS code. Each test taps a control on the account-security
 * screen and builds SetGesturePwdActivity from the intent that screen started for a result. It
 * then draws patterns on the locus view with the draw extension and reads the cached "gesturePwd"
 * value. The security screen is lazy, so any pattern a test saves first is already in place when
 * that screen is built.
 */
package com.ixnetia.ecs.personal.ui.mine.setting

import android.app.Activity
import android.view.View
import android.widget.EditText
import app.StandIn
import app.StandIn.await
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.customview.LocusPwdView
import com.ixnetia.ecs.personal.customview.draw
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.ui.launch.ResetGestureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetGesturePwdActivityTest {

    /**
     * Resets to StandIn.signedOut() before each test, ahead of the first use of the lazy security
     * screen.
     */
    @Before
    fun noUserNoLock() = StandIn.signedOut()

    /**
     * Built on first use, which in every test comes after any saveCacheData call, so the screen
     * sees that pattern.
     */
    private val security by lazy { Robolectric.buildActivity(AccountSecurityActivity::class.java).setup().get() }

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The gesture screen that account security opened. */
    private fun gestureScreen(): SetGesturePwdActivity = Robolectric.buildActivity(SetGesturePwdActivity::class.java,
        shadowOf(security).nextStartedActivityForResult.intent).setup().get()

    /**
     * Extension property so each test can reach the drawing view of the gesture screen it built.
     */
    private val SetGesturePwdActivity.locus: LocusPwdView get() = findViewById(R.id.locusview)

    /**
     * Reads the stored pattern; the close and reset tests expect it emptied.
     */
    private fun saved() = CacheRepository.getCacheValue("gesturePwd")

    @Test
    fun setIsDrawnTwiceThenConfirmed() {
        tap(security, R.id.switch_gesture)
        val screen = gestureScreen()
        screen.locus.draw("0125")
        screen.locus.draw("0125")
        tap(screen, R.id.btn_confirm)

        assertEquals("0125", saved())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun modifyTakesTheOldPatternThenTheNewOneTwice() {
        // Modify needs the saved "0125" first, then the new "3678" twice before confirming.
        CacheRepository.saveCacheData(CacheData("gesturePwd", "0125"))
        tap(security, R.id.auto_modify_gesture)
        val screen = gestureScreen()
        screen.locus.draw("0125")
        screen.locus.draw("3678")
        screen.locus.draw("3678")
        tap(screen, R.id.btn_confirm)

        assertEquals("3678", saved())
    }

    @Test
    fun closeTakesTheSavedPatternAndAWrongOneKeepsIt() {
        CacheRepository.saveCacheData(CacheData("gesturePwd", "0125"))
        tap(security, R.id.switch_gesture)
        val screen = gestureScreen()
        // A wrong pattern leaves the saved value at "0125" and does not close the screen.
        screen.locus.draw("3678")
        assertEquals("0125", saved())
        // The matching pattern clears the value and finishes the screen by itself, with no confirm
        // tap.
        screen.locus.draw("0125")

        assertEquals("", saved())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aForgottenPatternIsResetWithAnSmsCode() {
        StandIn.loggedIn("13900000070")
        CacheRepository.saveCacheData(CacheData("gesturePwd", "0125"))
        tap(security, R.id.auto_modify_gesture)
        val screen = gestureScreen()
        tap(screen, R.id.tv_forget)
        // Robolectric does not launch started activities, so the reset screen is built from the
        // intent captured here.
        val started = shadowOf(screen).nextStartedActivityForResult
        val reset = Robolectric.buildActivity(ResetGestureActivity::class.java, started.intent).setup().get()

        reset.findViewById<EditText>(R.id.et_phone).setText("13900000070")
        tap(reset, R.id.tv_valid_code)
        // Polls, idling the main looper, until the server has sent a code to this number.
        await { StandIn.server.lastSmsCode("13900000070") != null }
        reset.findViewById<EditText>(R.id.et_valid_code).setText(StandIn.server.lastSmsCode("13900000070"))
        tap(reset, R.id.tv_reset)
        await { reset.isFinishing }
        // The reset screen's result is delivered to the gesture screen by hand, completing the
        // round trip.
        shadowOf(screen).receiveResult(started.intent, shadowOf(reset).resultCode, null)

        assertEquals("", saved())
    }
}
