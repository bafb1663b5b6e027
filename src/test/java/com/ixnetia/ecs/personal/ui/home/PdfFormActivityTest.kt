/*
 * Drives business processing end to end. Each test logs a user in through StandIn, builds
 * MainActivity, and walks from a home grid item through BusinessProcessingActivity and
 * PdfFormActivity to PdfImgShowActivity. form() and confirm() both run StandIn.drive, giving it a
 * callback that acts on each screen as it appears and a condition that ends the loop. confirm()
 * sets the signed flag whenever StsSignatureActivity appears, so a test can tell which sealing
 * path was taken. Setup clears any certificate first, so each test decides whether one is
 * installed.
 */
package com.ixnetia.ecs.personal.ui.home

import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import app.StandIn
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.standin.UserApiServer
import com.ixnetia.ecs.personal.ui.MainActivity
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.api.StsApiDriver
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsInputPinActivity
import com.ixnetia.sts.view.StsSignatureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Business processing from the main screen's grid: the agreement form sealed, and the document the server returns shown. */
@RunWith(RobolectricTestRunner::class)
class PdfFormActivityTest {

    /**
     * Kept so closeMain can destroy the home screen; it stays null if setup fails before the
     * controller is built.
     */
    private var main: ActivityController<MainActivity>? = null
    private lateinit var user: UserApiServer.User
    private lateinit var home: MainActivity

    @Before
    fun loggedIn() {
        // Removes any certificate left by an earlier test, so only tests that call
        // installCertificate have one.
        StsApi.clearCert(App.instance)
        StandIn.signedOut()
        StandIn.bindDownloadService()
        user = StandIn.loggedIn(PHONE)
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // Written before MainActivity is built, so the screen is created with this name and ID
        // number already stored locally.
        App.instance.updateUserInfo(UserInfo(null, true, "Zhang San", CARD, PHONE, 1))
        home = Robolectric.buildActivity(MainActivity::class.java).also { main = it }.setup().get()
        // Needs the built activity as its context, which is why it comes after setup().
        StsApi.initUseId(home, PHONE) // as the login screen does
    }

    @After
    fun closeMain() {
        main?.destroy()
    }

    /** Opens the grid item, applies on the business page and ticks the agreement: the form, ready to confirm. */
    private fun form(gridItem: Int): PdfFormActivity {
        // The view argument is null because the grid's click listener only needs the position.
        home.findViewById<GridView>(R.id.gv_home).performItemClick(null, gridItem, 0)
        var form: PdfFormActivity? = null
        // The callback runs for each screen reached: the business page gets its apply tap, and the
        // loop stops once the form screen has been captured.
        StandIn.drive(home, {
            if (it is BusinessProcessingActivity) it.findViewById<View>(R.id.tv_apply).performClick()
            if (it is PdfFormActivity) form = it
        }) { form != null }
        // The non-null assertion holds here because the drive loop only ends once form is set.
        form!!.findViewById<View>(R.id.iv_form_check).performClick()
        return form!!
    }

    /**
     * JUnit makes a new instance for each test, so this starts false in every test and stays true
     * once the sign panel has appeared.
     */
    private var signed = false

    /** Confirms the form and returns the document page shown; [signed] tells whether the sign panel was drawn on. */
    private fun confirm(form: PdfFormActivity): Bitmap {
        // After the confirm tap, the sign panel is drawn on, the document screen ends the loop,
        // and any other screen that appears gets the PIN entered.
        form.findViewById<View>(R.id.tv_confirm).performClick()
        var shown: PdfImgShowActivity? = null
        StandIn.drive(form, {
            when (it) {
                is StsSignatureActivity -> StsApiDriver.draw(it).also { signed = true }
                is PdfImgShowActivity -> shown = it
                else -> StsApiDriver.enterPin(it)
            }
        }) { shown != null }
        return (shown!!.findViewById<ImageView>(R.id.iv_pdf).drawable as BitmapDrawable).bitmap
    }

    @Test
    fun withTheSignPanelTheHandSignedDocumentIsShown() {
        StandIn.installCertificate(home)
        // The cached PIN is stored as its MD5 digest, so the PIN entered later matches it.
        StsCacheUtil.setPIN(home, StsBaseUtil.getMd5Str(StsApiDriver.PIN))

        val page = confirm(form(1))
        assertEquals(800, page.height)
        assertTrue(signed)
    }

    @Test
    fun withoutTheSignPanelTheFixedSealDocumentIsShown() {
        StandIn.installCertificate(home)
        StsCacheUtil.setPIN(home, StsBaseUtil.getMd5Str(StsApiDriver.PIN))

        // Grid item 3 reaches the same document without the sign panel ever opening.
        val page = confirm(form(3))
        assertEquals(800, page.height)
        assertFalse(signed)
    }

    @Test
    fun withNoCertificateOneIsAppliedForFirstThenTheDocumentIsSealed() {
        // Li Si with NEW_CARD has no certificate installed, because setup cleared it and this test
        // never calls installCertificate.
        App.instance.updateUserInfo(UserInfo(null, true, "Li Si", NEW_CARD, PHONE, 1))
        // The map is written while holding the certServer lock, the same lock the other tests take
        // around it.
        synchronized(StandIn.certServer) { StandIn.certServer.users[NEW_CARD] = "Li Si" } // a holder with no certificate yet
        val form = form(3)
        form.findViewById<View>(R.id.tv_confirm).performClick()
        // Any PIN screen gets a PIN set, and the loop ends once the server's user record has a
        // certificate serial.
        StandIn.drive(form, { if (it is StsInputPinActivity) StsApiDriver.setPin(it) }) { user.certSerial != null }

        // The serial the server holds must be the one now cached on the device.
        assertEquals(StsCacheUtil.getSignCertInfo(form)!!.certSN, user.certSerial)
        // Confirming the same form again now seals the document with the new certificate.
        assertEquals(800, confirm(form).height)
    }

    private companion object {
        const val PHONE = "13900000091"
        const val CARD = "110101199003073456"
        const val NEW_CARD = "110101199006066789"
    }
}
