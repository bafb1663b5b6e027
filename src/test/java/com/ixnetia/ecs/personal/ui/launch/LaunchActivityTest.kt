/*
 * Checks which screen LaunchActivity opens and with what extras. launch() sets the server's
 * release and minimum version, builds the screen, waits until it starts another activity, and
 * returns that intent. Each test first arranges local state, such as a saved gesture pattern, a
 * fingerprint flag or a session held on another device, and then reads the intent's target and
 * extras.
 */
package com.ixnetia.ecs.personal.ui.launch

import android.content.Intent
import app.StandIn
import app.StandIn.await
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.standin.UserApiServer
import com.ixnetia.ecs.personal.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    /**
     * Runs before every test so that no user or lock from an earlier test decides where the launch
     * screen goes.
     */
    @Before
    fun noUserNoLock() = StandIn.signedOut()

    /** Starts the launch screen against the stand-in and returns the screen it opens. */
    private fun launch(versionCode: Int = 83, minVersion: Int = 0): Intent {
        StandIn.online()
        // The release has a single note, and the main screen later receives it as content "Faster
        // signing\n", with a trailing newline.
        StandIn.server.release = UserApiServer.Release(versionCode, "2.0", ByteArray(64), listOf("Faster signing"))
        StandIn.server.minVersion = minVersion
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The screen decides where to go asynchronously, so this waits. peek leaves the intent in
        // place for nextStartedActivity to take.
        await { shadowOf(launch).peekNextStartedActivity() != null }
        return shadowOf(launch).nextStartedActivity
    }

    @Test
    fun withNoLockTheMainScreenGetsTheOptionalUpdate() {
        val main = launch()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(2, main.getIntExtra("updateFlag", 0))
        assertEquals("Faster signing\n", main.getParcelableExtra<UpdateInfo>("updateInfo")!!.content)
    }

    @Test
    fun anUnmaintainedVersionIsAForcedUpdate() {
        assertEquals(3, launch(90, 85).getIntExtra("updateFlag", 0))
    }

    @Test
    fun aSessionEndedElsewhereLogsOut() {
        // The server record's device no longer matches this one, while the local user keeps the
        // same phone, so the launch must pass autoLogout.
        StandIn.loggedIn("13900000072").device = "another device"
        App.instance.updateUserInfo(UserInfo(null, true, "", "", "13900000072", 1))
        val main = launch()
        assertTrue(main.getBooleanExtra("autoLogout", false))
    }

    @Test
    fun aGestureLockOpensTheGestureCheck() {
        // A saved gesture pattern sends the launch to ValidateGestureActivity instead of the main
        // screen.
        CacheRepository.saveCacheData(CacheData("gesturePwd", "0125"))
        assertEquals(ValidateGestureActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun aFingerprintLockOpensTheFingerprintCheck() {
        // The third argument set to true marks fingerprint use, which sends the launch to
        // LoginAppActivity.
        CacheRepository.saveCacheData(CacheData("useFingerprint", "", true))
        assertEquals(LoginAppActivity::class.java.name, launch().component!!.className)
    }
}
