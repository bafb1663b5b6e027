package com.ixnetia.ecs.personal.ui.scan

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import app.StandIn
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.standin.UserApiServer
import com.ixnetia.ecs.personal.ui.MainActivity
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.api.StsApiDriver.Companion.PIN
import com.ixnetia.sts.api.StsApiDriver.Companion.enterPin
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The /scan link from the signing platform's QR code, opened by the main screen and confirmed on the scan screen. */
@RunWith(RobolectricTestRunner::class)
class ScanLinkTest {

    private var controller: ActivityController<MainActivity>? = null

    private fun main(link: String): MainActivity {
        // Granted before the main screen is built.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)
        StandIn.bindDownloadService()
        // The link arrives as ACTION_VIEW data, and the controller is kept before setup runs.
        return Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .also { controller = it }.setup().get()
    }

    /** Unregisters it from the EventBus, which outlives the test. */
    @After
    fun closeMain() {
        controller?.destroy()
    }

    /**
     * The target url is encoded as one parameter, and qcid is sent again as pn. For example, qcid
     * "43" and type "2" give "&qcid=43&type=2&pn=43".
     */
    private fun link(url: String, qcid: String, type: String) =
        "http://online.example:88/scan?url=" + Uri.encode(url) + "&qcid=$qcid&type=$type&pn=$qcid"

    /** Logs the user in with a certificate on the device, opens the link, confirms on [screen] and types the PIN; the screen closes once posted. */
    private fun confirmScan(phone: String, type: String, data: String, screen: Class<out Activity>): UserApiServer.Scan {
        StandIn.loggedIn(phone)
        App.instance.updateUserInfo(UserInfo(null, true, "", "", phone, 1))
        // newScan returns the id under which the server's scans map holds the record read below.
        val qcid = StandIn.server.newScan(type, data)
        val main = main(link(UserApiServer.SCAN_URL, qcid, type))
        StsApi.initUseId(main, phone) // as the login screen does
        // The certificate is installed after the SDK user id is set, on the same activity.
        StandIn.installCertificate(main)
        StsCacheUtil.setPIN(main, StsBaseUtil.getMd5Str(PIN)) // as the SDK's PIN screen keeps it
        val scan = StandIn.server.scans[qcid]!!
        var confirm: Activity? = null

        // Each started screen of the expected class has its confirm button clicked, and any dialog
        // gets the PIN typed.
        StandIn.drive(main, {
            if (screen.isInstance(it)) confirm = (it as Activity).apply { findViewById<View>(R.id.btn_push_ok).performClick() }
            if (it is Dialog) enterPin(it)
        }) { scan.signedBy != null && confirm!!.isFinishing }
        return scan
    }

    @Test
    fun aScannedLoginSignsTheQrCodeIdAndPostsToTheScanUrl() {
        // Type "2" with no data; the signer recorded is the logged-in phone.
        assertEquals("13900000081", confirmScan("13900000081", "2", "", CertLoginActivity::class.java).signedBy)
    }

    @Test
    fun aScannedSealSignsTheDocumentTheScanUrlSendsAndUploadsIt() {
        assertEquals("13900000082", confirmScan("13900000082", "1", "seal contract 2026-002", CertSealActivity::class.java).signedBy)
    }

    @Test
    fun aScannedSigningSignsTheDocumentTheScanUrlSendsAndUploadsIt() {
        assertEquals("13900000083", confirmScan("13900000083", "3", "contract 2026-003", CertSignActivity::class.java).signedBy)
    }

    @Test
    fun aLinkToAnotherServerOpensNoScanScreen() {
        val main = main(link("https://elsewhere.example:88/qrcode/scan", "43", "2"))
        // No started activity means no scan screen was opened.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
