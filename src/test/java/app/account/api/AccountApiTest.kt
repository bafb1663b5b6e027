package app.account.api

import android.app.Activity
import app.LoginEvents
import app.RecordingView
import app.StandIn
import app.StandIn.await
import app.cert.HashUtils
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {

    private val view = RecordingView()
    /**
     * A bare Activity hosts the calls that need one: installing the certificate, signing, and the
     * certificate login.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun theSmsCodeSentLogsThisDeviceIn() {
        StandIn.online()

        AccountApi.sendVerifyCode(view, 1, "13900000040", "3")
        await { "select 1" in view.calls }
        AccountApi.login(view, 2, "13900000040", StandIn.server.lastSmsCode("13900000040")!!)
        await { "select 2" in view.calls }

        assertEquals(HashUtils.getDeviceId(), StandIn.server.users["13900000040"]!!.device)
    }

    @Test
    fun noNetworkOrAWrongCodeResetsTheCodeButton() {
        // Sent before online(), so the connectivity check fails and request 1 ends with the
        // network toast.
        AccountApi.sendVerifyCode(view, 1, "13900000041", "3")
        await { "remove 1" in view.calls }
        StandIn.online()
        AccountApi.login(view, 2, "13900000041", "000000")
        await { "remove 2" in view.calls }

        // Order matters: each request shows loading, then finish, then its toast, then the failure
        // callback.
        assertEquals(listOf("loading", "finish", "toast 网络连接异常，请检查移动数据或WIFI连接等", "remove 1",
            "loading", "finish", "toast 验证码错误", "remove 2"), view.calls)
    }

    @Test
    fun theCertificateTheUserBoundLogsIn() {
        // Clearing device makes the certificate login, not an earlier phone login, the step that
        // binds this device.
        val user = StandIn.loggedIn("13900000042").apply { device = null }
        val certificate = StandIn.installCertificate(activity)
        // Recording the installed certificate's serial on the user is what makes the server accept
        // the certificate; the next test leaves it unset.
        user.certSerial = StsCacheUtil.getSignCertInfo(activity)!!.certSN

        AccountApi.loginWithCert(view, 3, activity, "13900000042", certificate, "13900000042", StandIn.sign(activity, "13900000042"))
        await { "select 3" in view.calls }

        assertEquals(HashUtils.getDeviceId(), user.device)
    }

    @Test
    fun aCertificateTheServerRefusesIsClearedFromTheDevice() {
        StandIn.loggedIn("13900000043")
        val certificate = StandIn.installCertificate(activity)

        AccountApi.loginWithCert(view, 3, activity, "13900000043", certificate, "13900000043", StandIn.sign(activity, "13900000043"))
        await { "remove 3" in view.calls }

        assertTrue("toast 证书已失效，请重新申请证书" in view.calls)
        assertFalse(StsApi.isLocalCertExist(activity))
    }

    @Test
    fun thePhoneChangesToTheNewNumberWithItsCode() {
        val user = StandIn.loggedIn("13900000044")

        AccountApi.sendVerifyCode(view, 1, "13900000045", "3")
        await { "select 1" in view.calls }
        AccountApi.changePhone(view, 4, "13900000044", "13900000045", StandIn.server.lastSmsCode("13900000045")!!)
        await { "select 4" in view.calls }

        assertEquals("13900000045", user.phone)
    }

    @Test
    fun aSessionEndedOnTheServerPostsAForcedLogout() {
        // With no device recorded, the server treats this device's session as ended.
        StandIn.loggedIn("13900000046").device = null
        val events = LoginEvents()

        AccountApi.changePhone(view, 4, "13900000046", "13900000047", "123456")
        await { events.events.isNotEmpty() }

        assertTrue(events.events[0].autoLogout)
        // The forced logout comes instead of the failure callback for request 4.
        assertFalse("remove 4" in view.calls)
    }
}
