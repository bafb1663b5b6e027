/*
 * Drives UserApi's user query, certificate-based upgrade and cached-token submission against
 * StandIn.server, and records each callback's code and message in replies. Session problems on the
 * server are expected as LoginEvents entries rather than callbacks. A certificate already bound to
 * another device must raise a confirmation dialog before it is rebound. A certificate from a
 * different authority must come back as 440 with a refresh event.
 */
package app.network

import android.app.Activity
import android.app.AlertDialog
import app.LoginEvents
import app.StandIn
import app.StandIn.await
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.App
import com.ixnetia.sts.standin.StandInCa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UserApiTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val replies = mutableListOf<Pair<Int, String>>()

    @Test
    fun userInfoBecomesTheCurrentUserAndIsSaved() {
        // The server user's name and grade must reach both App.instance.userInfo and the user that
        // CacheRepository reports as logged in.
        StandIn.loggedIn("13900000001", grade = 2).apply { name = "Li Si"; idCard = "110101199002022345" }

        UserApi.queryUserInfo(activity, "13900000001") { code, msg -> replies.add(code to msg) }
        await { replies.isNotEmpty() }

        assertEquals(200, replies[0].first)
        assertEquals("Li Si", App.instance.userInfo!!.idCardName)
        assertEquals(2, CacheRepository.getLoggedInUser()!!.grade)
    }

    @Test
    fun aSessionOnAnotherDevicePostsAForcedLogout() {
        StandIn.loggedIn("13900000002").device = "another device"
        val events = LoginEvents()

        // No activity is passed here; the test expects a forced-logout event with the refresh flag
        // set and no callback at all.
        UserApi.queryUserInfo(null, "13900000002") { code, msg -> replies.add(code to msg) }
        await { events.events.isNotEmpty() }

        assertTrue(events.events[0].autoLogout && events.events[0].refreshInfo)
        assertTrue(replies.isEmpty())
    }

    @Test
    fun upgradeWithACertificateBoundElsewhereAsksAndRebindsOnYes() {
        val user = StandIn.loggedIn("13900000003").apply { certDevice = "another device" }

        UserApi.authenticate(activity, StandIn.installCertificate(activity), "13900000003", "") { code, msg -> replies.add(code to msg) }
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The positive button is the yes answer that lets the rebind go ahead, and the callback
        // only arrives after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { replies.isNotEmpty() }

        assertEquals(200, replies[0].first)
        assertEquals(3, user.grade)
        // The server's grade is asserted right away, but the app's copy is awaited, because it may
        // update after the callback.
        await { App.instance.userInfo?.grade == 3 }
    }

    @Test
    fun aCertificateFromAnotherAuthorityIsRefusedWithTheServersMessageAndRefreshes() {
        val user = StandIn.loggedIn("13900000005")
        val stranger = StandInCa()
        val events = LoginEvents()

        UserApi.authenticate(activity, StandIn.certificateFrom(stranger, stranger.newKeyPair().public), "13900000005", "") { code, msg -> replies.add(code to msg) }
        await { events.events.isNotEmpty() }

        assertTrue(events.events[0].refreshInfo && !events.events[0].autoLogout)
        // The refused upgrade leaves the server grade at 1.
        assertEquals(1, user.grade)
        assertEquals(listOf(440 to "证书已失效，请重新申请证书"), replies)
    }

    @Test
    fun cachedTokenIsStoredForTheProject() {
        val user = StandIn.loggedIn("13900000004")

        UserApi.submitCachedToken(activity, "13900000004", "", "0", "") { code, msg -> replies.add(code to msg) }
        await { replies.isNotEmpty() }

        assertEquals(200 to "提交成功", replies[0])
        assertEquals("@0", user.cacheTokens[""])
    }
}
