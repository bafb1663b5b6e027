/*
 * Tests LoginActivity against StandIn's server. codeSentTo, shared through the companion, brings
 * the screen to the point where an SMS code has been sent, and a test then enters either the right
 * code or a wrong one. The third test logs in without a code, using a certificate registered on
 * the device and its PIN.
 */
package com.ixnetia.ecs.personal.ui.login

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import app.LoginEvents
import app.StandIn
import app.StandIn.await
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.api.StsApiDriver.Companion.PIN
import com.ixnetia.sts.api.StsApiDriver.Companion.enterPin
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Runs before every test so no user or lock is left over from an earlier test.
     */
    @Before
    fun noUserNoLock() = StandIn.signedOut()

    /**
     * Public so that other test classes can reuse the same path to a sent code.
     */
    companion object {
        /** The login screen with the phone typed, the agreement opened and an SMS code sent. */
        fun codeSentTo(phone: String): LoginActivity {
            StandIn.online()
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.findViewById<EditText>(R.id.et_login_phone).setText(phone)
            login.findViewById<View>(R.id.tv_user_agreement).performClick()
            // nextStartedActivity also removes the agreement screen from the started list, so
            // later checks do not see it.
            assertEquals(UserAgreementActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
            login.findViewById<View>(R.id.tv_valid_code).performClick()
            // Waits until the server has recorded a code for this phone, which means the request
            // went through.
            await { StandIn.server.lastSmsCode(phone) != null }
            return login
        }
    }

    @Test
    fun theSmsCodeLogsInAndTheUserIsLoaded() {
        val login = codeSentTo("13900000075")
        // Created before the login tap, so events[0] comes from this login.
        val events = LoginEvents()
        login.findViewById<EditText>(R.id.et_valid_code).setText(StandIn.server.lastSmsCode("13900000075"))
        login.findViewById<View>(R.id.tv_login).performClick()
        await { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("13900000075", App.instance.userInfo!!.phoneNum)
        assertTrue(events.events[0].refreshInfo)
    }

    @Test
    fun aWrongCodeIsRefused() {
        val login = codeSentTo("13900000076")
        // Uses 000000 unless that happens to be the sent code, in which case it uses 111111, so
        // the code entered is always wrong.
        login.findViewById<EditText>(R.id.et_valid_code).setText("000000".takeIf { it != StandIn.server.lastSmsCode("13900000076") } ?: "111111")
        login.findViewById<View>(R.id.tv_login).performClick()
        // The refusal arrives as a toast after the server replies, so the test waits for it and
        // then checks that the screen stayed open.
        await { ShadowToast.getTextOfLatestToast() == "验证码错误" }

        assertFalse(login.isFinishing)
    }

    @Test
    fun aLocalCertificateLogsInWithItsPin() {
        // The server user has no device bound, so the login is not treated as a session held on
        // another device.
        val user = StandIn.loggedIn("13900000077").apply { device = null }
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The certificate server must know the holder before a certificate can be applied for.
        synchronized(StandIn.certServer) { StandIn.certServer.users["110101199011113456"] = "Zhang San" } // a holder with no certificate yet
        StsApi.initUseId(login, "13900000077")
        val holder = StsUserInfo().apply { userName = "Zhang San"; cardType = "00"; cardNum = "110101199011113456"; phoneNum = "13900000077" }
        var applied: ApplyCertResult? = null
        // Sets the PIN and applies for a certificate for the holder; the callback fires when the
        // application ends, which ends the drive loop.
        StsApi.setPinAndRegister(login, PIN, false, holder) { applied = it }
        StandIn.drive(login) { applied != null }
        // The server user gets the serial of the certificate just installed, so the login can
        // match the device's certificate to the account.
        user.certSerial = StsCacheUtil.getSignCertInfo(login)!!.certSN

        login.findViewById<EditText>(R.id.et_login_phone).setText("13900000077")
        // Each screen that appears gets the PIN entered, until the login screen finishes.
        StandIn.drive(login, { enterPin(it) }) { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("13900000077", App.instance.userInfo!!.phoneNum)
    }
}
