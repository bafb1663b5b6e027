/*
 * Drives each row of CertManagerActivity. manager() builds MainActivity, installs a certificate
 * with PIN set, taps the third entry of the mine list, and builds CertManagerActivity from the
 * intent that tap started. row() taps one view and passes the callback and stop condition to
 * StandIn.drive. main is kept so closeMain can destroy the home screen after each test, and the
 * server user from setup lets tests check what reached the server.
 */
package com.ixnetia.ecs.personal.ui.mine.cert

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.fingerprint.FingerprintManager
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.platform.app.InstrumentationRegistry
import app.StandIn
import app.StandIn.await
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.standin.UserApiServer
import com.ixnetia.ecs.personal.ui.MainActivity
import com.ixnetia.sts.api.StsApiDriver.Companion.PIN
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.api.StsApiDriver
import com.ixnetia.sts.api.StsApiServiceTest
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsModifyPinActivity
import com.ixnetia.sts.view.StsResetApplyActivity
import com.ixnetia.sts.view.StsResetPinActivity
import com.ixnetia.sts.view.StsSignatureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** Each row of the certificate manager, opened from the main screen's "mine" list, with the certificate on the device. */
@RunWith(RobolectricTestRunner::class)
class CertManagerActivityTest {

    private var main: ActivityController<MainActivity>? = null
    /**
     * The server's record for PHONE, read by tests that check what the app reported to the server.
     */
    private lateinit var user: UserApiServer.User

    @Before
    fun loggedInWithACertificate() {
        StandIn.signedOut()
        StandIn.bindDownloadService()
        user = StandIn.loggedIn(PHONE)
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // Zhang San is the name the certificate details screen is expected to show as the subject.
        App.instance.updateUserInfo(UserInfo(null, true, "Zhang San", "110101199003073456", PHONE, 1))
        // Screens are used by touch, as on a phone (the reset PIN screen ignores a tap on a focused field).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @After
    fun closeMain() {
        main?.destroy()
    }

    /** The certificate manager as the main screen's "mine" list opens it, the certificate installed with [PIN] set. */
    private fun manager(): CertManagerActivity {
        // Saved in main so closeMain can destroy it after the test.
        val home = Robolectric.buildActivity(MainActivity::class.java).also { main = it }.setup().get()
        StsApi.initUseId(home, PHONE) // as the login screen does
        StandIn.installCertificate(home)
        // The cached PIN is the MD5 digest of PIN, the form the PIN screens compare against.
        StsCacheUtil.setPIN(home, StsBaseUtil.getMd5Str(PIN))
        // Position 2 is the entry that starts the certificate manager; the null view is enough for
        // the list's listener.
        home.findViewById<ListView>(R.id.lv_mine).performItemClick(null, 2, 0)
        // The started intent is only recorded, so the manager is built from it.
        return Robolectric.buildActivity(CertManagerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /**
     * The ui callback sees each screen that appears and does nothing by default; done decides when
     * the loop stops.
     */
    private fun row(screen: CertManagerActivity, id: Int, ui: (Any) -> Unit = {}, done: () -> Boolean) {
        screen.findViewById<View>(id).performClick()
        StandIn.drive(screen, ui, done)
    }

    @Test
    fun certificateDetailsShowTheLocalCertificate() {
        val screen = manager()
        var info: CertInfoActivity? = null
        row(screen, R.id.auto_cert_info, { if (it is CertInfoActivity) info = it }) { info != null }

        assertEquals("Zhang San", info!!.findViewById<TextView>(R.id.tv_cert_info_subject_cn).text.toString())
        // The serial shown must equal the serial of the certificate loaded from local storage.
        assertEquals(StsApi.loadLocalCert(screen, 1).stsCertInfo!!.certSN, info!!.findViewById<TextView>(R.id.tv_cert_info_cert_sn).text.toString())
    }

    @Test
    fun theStoredSignImageIsShownAndRedrawnOnThePad() {
        val screen = manager()
        // A 300 by 150 solid red PNG, Base64 encoded without line breaks; pixel (150, 75) is its
        // centre.
        val stored = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }
        var uploaded = false
        // A resultCode of 1 counts as a successful upload.
        StsApi.uploadSignImage(screen, stored) { uploaded = it.resultCode == 1 }
        StandIn.drive(screen) { uploaded }

        var shown: SignImgActivity? = null
        row(screen, R.id.auto_set_sign_img, { if (it is SignImgActivity) shown = it }) { shown != null }
        val image = { (shown!!.findViewById<ImageView>(R.id.iv_sign_img).drawable as BitmapDrawable).bitmap }
        // A red centre shows that the stored image, not a fresh one, is on screen.
        assertEquals(Color.RED, image().getPixel(150, 75))

        shown!!.findViewById<View>(R.id.tv_modify).performClick()
        // Drawing on the sign pad replaces the shown image, so the loop ends once the centre is no
        // longer red.
        StandIn.drive(shown!!, { if (it is StsSignatureActivity) StsApiDriver.draw(it) }) { image().getPixel(150, 75) != Color.RED }
        var held: SignImgResult? = null
        StsApi.querySignImage(screen) { held = it }
        StandIn.drive(screen) { held != null }
        // The server now holds a different image from the one uploaded.
        assertNotEquals(stored, held!!.signImg)
        val redrawn = Base64.decode(held!!.signImg, Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // sameAs compares pixels, so the server's image must be exactly the bitmap now shown.
        assertTrue(redrawn.sameAs(image()))
    }

    @Test
    fun clearingTheLocalCertificateClosesTheScreen() {
        val screen = manager()
        // Clearing happens without any further screens, so the result is checked right away
        // without a drive loop.
        screen.findViewById<View>(R.id.auto_clear_local_cert).performClick()

        assertFalse(StsApi.isLocalCertExist(screen))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun clearingThePkCacheTimeReportsAnEmptyTokenToTheServer() {
        val screen = manager()
        // The loop waits for the toast, which comes after the server has answered.
        row(screen, R.id.auto_clear_cache_time) { ShadowToast.getTextOfLatestToast() == "提交成功" }

        // The test expects the server record to hold "@0" for this key.
        assertEquals("@0", user.cacheTokens[""])
    }

    @Test
    fun aReviewedPinResetTakesTheNewPin() {
        val screen = manager()
        // The reset is applied for, reviewed on the certificate server, refreshed, and then
        // completed on the reset PIN screen with NEW_PIN.
        row(screen, R.id.auto_reset_pin, {
            when (it) {
                is StsResetApplyActivity -> {
                    it.findViewById<View>(R.id.btn_make_sure_and_apply).performClick()
                    // Blocks inside the callback until the cached application status is 2, which
                    // the test requires before the review.
                    await { StsCacheUtil.getResetApplyStatus(screen) == 2 }
                    // The review is made for the unique reset ID the device cached, and the test
                    // requires it to return true.
                    assertTrue(StandIn.certServer.reviewReset(StsCacheUtil.getUniqueReset(screen), true))
                    it.findViewById<View>(R.id.btn_refresh_reset_status).performClick()
                }
                is StsResetPinActivity -> StsApiDriver.resetTo(it, NEW_PIN)
            }
        }) { StsCacheUtil.getPIN(screen) == StsBaseUtil.getMd5Str(NEW_PIN) && ShadowToast.shownToastCount() > 0 }

        assertEquals("成功", ShadowToast.getTextOfLatestToast())
        // A successful reset leaves the manager open.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aModifiedPinIsTheOneKept() {
        val screen = manager()
        row(screen, R.id.auto_modify_pin, {
            if (it is StsModifyPinActivity) StsApiDriver.modifyTo(it, NEW_PIN)
        }) { ShadowToast.shownToastCount() > 0 }

        assertEquals("成功", ShadowToast.getTextOfLatestToast())
        assertEquals(StsBaseUtil.getMd5Str(NEW_PIN), StsCacheUtil.getPIN(screen))
    }

    @Test
    fun modifyingThePinWithoutACertificateClosesTheScreen() {
        val screen = manager()
        // Clearing the certificate after the manager is open makes the modify row find none.
        StsApi.clearCert(screen)
        // If the modify screen appears it is finished at once; the loop ends when the manager
        // itself finishes.
        row(screen, R.id.auto_modify_pin, { if (it is StsModifyPinActivity) it.finish() }) { screen.isFinishing }

        assertEquals("证书不存在或已损坏", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [StsApiServiceTest.TouchedBiometricPrompt::class])
    fun theFingerprintSwitchTurnsOnAfterThePinAndFinger() {
        val screen = manager()
        // The device reports fingerprint hardware with one enrolled fingerprint, so the switch can
        // go ahead.
        shadowOf(screen.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(screen.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        val switch = screen.findViewById<SwitchCompat>(R.id.switch_fingerprint)
        assertFalse(switch.isChecked)

        // Every screen the switch opens gets the PIN entered, until fingerprint use is enabled.
        row(screen, R.id.switch_fingerprint, { StsApiDriver.enterPin(it) }) { StsApi.isFingerprintEnabled(screen) }
        assertEquals("成功", ShadowToast.getTextOfLatestToast())
        assertTrue(switch.isChecked)
    }

    private companion object {
        const val PHONE = "13900000090"
        const val NEW_PIN = "246801"
    }
}
