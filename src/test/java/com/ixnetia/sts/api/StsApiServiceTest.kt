/*
 * Drives StsApi service jobs end to end under Robolectric, each reaching the CertServer test
 * server through the base URL that StsCacheUtil holds. Every test goes through the driver's call
 * helper. Its optional first lambda reacts to the screens and dialogs a flow brings up, such as
 * the PIN keypad, the signature pad, the permission request and the reset screens. Its second
 * lambda starts the StsApi job with the callback that call waits on. Ten of the fourteen tests
 * apply a personal certificate with applyPersonal before the job under test. Results are checked
 * on the returned object and also on the server's own records: scanSignedBy, signWithToken,
 * lastSmsCode and reviewReset.
 */
package com.ixnetia.sts.api

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.view.View
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.ixnetia.sts.R
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.standin.CertServer
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsModifyPinActivity
import com.ixnetia.sts.view.StsPermissionActivity
import com.ixnetia.sts.view.StsResetApplyActivity
import com.ixnetia.sts.view.StsResetPinActivity
import com.ixnetia.sts.view.StsSignatureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import java.util.concurrent.Executor

/** The SDK's service jobs through StsApi, its flows and screens, against the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StsApiServiceTest : StsApiDriver() {

    /** A finger on the sensor: each biometric prompt the SDK opens succeeds once the main looper runs. */
    @Implements(BiometricPrompt::class)
    class TouchedBiometricPrompt : ShadowBiometricPrompt() {
        /**
         * Each overload first lets the shadow record the session through super, then queues the
         * success on the executor the SDK passed in.
         */
        @Implementation
        override fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
            // super has to run before the success is queued, because
            // authenticateCurrentSessionSuccessfully acts on the session that this call registers
            // with the shadow.
            super.authenticate(cancel, executor, callback)
            // The success goes through the executor rather than being called directly, so it
            // reaches the callback after authenticate has returned, as a real sensor's answer
            // would.
            executor.execute { authenticateCurrentSessionSuccessfully() }
        }

        /**
         * The CryptoObject overload does the same, so a prompt that is bound to a key also passes.
         */
        @Implementation
        override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
            super.authenticate(crypto, cancel, executor, callback)
            executor.execute { authenticateCurrentSessionSuccessfully() }
        }
    }

    /**
     * This is a getter, so it reads StsCacheUtil on each use and reflects the base URL cached at
     * that moment rather than a value fixed when the class is built.
     */
    private val baseUrl get() = StsCacheUtil.getBaseUrl(activity)

    /** Screens are used by touch, as on a phone, so no field takes the focus on opening (the reset PIN screen ignores a tap on a focused field). */
    @Before
    fun touchMode() = InstrumentationRegistry.getInstrumentation().setInTouchMode(true)

    /**
     * Signs a fixed text with format "default", type "1" and an empty pn, and types pin on the
     * keypad. The PIN defaults to the driver's PIN, and tests pass another one after changing or
     * resetting it.
     */
    private fun sign(pin: String = PIN) = call<CertSignResult>({ enterPin(it, pin) }) { StsApi.signCert(activity, "原文", "default", "1", "", it) }

    /**
     * Called with no handler, so nothing in this helper answers a screen.
     */
    private fun querySignImage() = call<SignImgResult> { StsApi.querySignImage(activity, it) }

    @Test
    fun signImageQueriedAfterUpload() {
        // Before any upload the server answers NO_SIGN_IMAGE, so the later query shows that the
        // upload stored the image.
        assertEquals(CertServer.NO_SIGN_IMAGE, querySignImage().resultCode)
        // Only string equality is checked afterwards, so the image content plays no part.
        val image = "iVBORw0KGgo="
        assertEquals(1, call<SignImgResult> { StsApi.uploadSignImage(activity, image, it) }.resultCode)
        assertEquals(image, querySignImage().signImg)
        // With an image held, signImage hands it back and opens no signature pad.
        assertEquals(image, call<SignImgResult> { StsApi.signImage(activity, null, it) }.signImg)
    }

    @Test
    fun signImageDrawnOnThePad() {
        val setting = StsSignImgSetting(standardWidth = 300, standardHeight = 150)
        // The handler draws only when it is given StsSignatureActivity and ignores everything
        // else. The setting asks for a 300 by 150 pad.
        val preview = call({ if (it is StsSignatureActivity) draw(it) }) { StsApi.previewSignImage(activity, setting, it) }
        assertEquals(1, preview.resultCode)
        assertTrue(preview.signImg.isNotEmpty())
        // A preview only returns the drawing: the server still has no stored image afterwards.
        assertEquals(CertServer.NO_SIGN_IMAGE, querySignImage().resultCode)

        // Unlike the preview, signImage uploads the drawing, so the image the server then returns
        // matches the one handed back here.
        val drawn = call({ if (it is StsSignatureActivity) draw(it) }) { StsApi.signImage(activity, setting, it) }
        assertEquals(1, drawn.resultCode)
        assertEquals(drawn.signImg, querySignImage().signImg)
    }

    @Test
    fun aRefusedStoragePermissionEndsThePadCallsWithTheFailure() {
        // The storage permission is refused up front, so both pad calls have to pass through the
        // permission screen.
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Holds the permission screen when it appears, so the refusal made in the later dialog can
        // be delivered to that same screen.
        var asking: StsPermissionActivity? = null
        val refuse = { it: Any ->
            if (it is StsPermissionActivity) asking = it
            if (it is AlertDialog) {
                // After the negative button is pressed, the denial is handed to the saved
                // permission screen the way the system reports a result, with request code 0.
                it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                asking?.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
                // Cleared so that the next call's dialog pairs with that call's own permission
                // screen and not a stale one.
                asking = null
            }
        }
        // The same refusing handler serves both pad entry points, previewSignImage and
        // signImageWithSetting, and each must end with result code 10102.
        assertEquals(10102, call<SignImgResult>(refuse) { StsApi.previewSignImage(activity, null, it) }.resultCode)
        assertEquals(10102, call<SignImgResult>(refuse) { StsApi.signImageWithSetting(activity, null, it) }.resultCode)
    }

    @Test
    fun modifiedPinSigns() {
        // The PIN is changed on the certificate applied here. Signing with NEW_PIN afterwards
        // shows that the change took effect.
        applyPersonal()
        val modified = call({
            if (it is StsModifyPinActivity) {
                modifyTo(it, NEW_PIN)
            }
        }) { StsApi.modifyPIN(activity, it) }
        assertEquals(1, modified.resultCode)
        // Signing with NEW_PIN succeeds, so the modified PIN is the one now in force.
        assertEquals(1, sign(NEW_PIN).resultCode)
    }

    @Test
    fun pinResetAfterReviewOrSmsCode() {
        applyPersonal()
        // Another phone than the certificate's: the application waits for the review.
        val reviewed = call({
            when (it) {
                is StsResetApplyActivity -> {
                    // Applying from a phone that is not the certificate's moves the cached reset
                    // status to 2. The test waits for that status before asking the server to
                    // approve the review.
                    it.findViewById<View>(R.id.btn_make_sure_and_apply).performClick()
                    await { StsCacheUtil.getResetApplyStatus(activity) == 2 }
                    // The approval names the unique reset id that the SDK cached when it applied,
                    // so it has to follow the await.
                    assertTrue(server.reviewReset(StsCacheUtil.getUniqueReset(activity), true))
                    // Refreshing after the approval lets the flow go on. The handler then answers
                    // StsResetPinActivity with NEW_PIN.
                    it.findViewById<View>(R.id.btn_refresh_reset_status).performClick()
                }
                is StsResetPinActivity -> resetTo(it, NEW_PIN)
            }
        }) { StsApi.submitUserInfo(activity, userInfo().apply { phoneNum = "13900000000" }, it) }
        assertEquals(1, reviewed.resultCode)

        // The certificate's phone: the SMS code sent to it confirms the application.
        val confirmed = call({
            when (it) {
                is StsResetApplyActivity -> {
                    it.findViewById<View>(R.id.btn_make_sure_and_apply).performClick()
                    // With the certificate's own phone the status becomes 3 instead, and the code
                    // the server last sent to PHONE is typed in.
                    await { StsCacheUtil.getResetApplyStatus(activity) == 3 }
                    it.findViewById<EditText>(R.id.et_valid_code).setText(server.lastSmsCode(PHONE))
                    it.findViewById<View>(R.id.btn_valid_code_ok).performClick()
                }
                is StsResetPinActivity -> resetTo(it, PIN_AFTER_SMS)
            }
        }) { StsApi.submitUserInfo(activity, userInfo(), it) }
        assertEquals(1, confirmed.resultCode)
        // Only PIN_AFTER_SMS is tried, because the second reset replaced NEW_PIN.
        assertEquals(1, sign(PIN_AFTER_SMS).resultCode)
    }

    @Test
    @Config(shadows = [TouchedBiometricPrompt::class])
    fun fingerprintOnAndOff() {
        applyPersonal()
        // Marks the device as having the fingerprint feature, detected hardware and one enrolled
        // fingerprint, so the SDK sees a device that can use fingerprints.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        // Turning fingerprint on asks for the PIN. The TouchedBiometricPrompt shadow answers any
        // biometric prompt that opens.
        assertEquals(1, call<CommonResult>({ enterPin(it) }) { StsApi.setFingerprint(activity, true, it) }.resultCode)
        assertTrue(StsApi.isFingerprintEnabled(activity))
        // Turning it off is called with no PIN handler.
        assertEquals(1, call<CommonResult> { StsApi.setFingerprint(activity, false, it) }.resultCode)
        assertFalse(StsApi.isFingerprintEnabled(activity))
        // Turning it off a second time, when it is already off, must give 10304.
        assertEquals(10304, call<CommonResult> { StsApi.setFingerprint(activity, false, it) }.resultCode)
    }

    @Test
    fun privateKeyCachedAndCleared() {
        applyPersonal()
        // Caching the key for pn asks for the PIN once and returns a token.
        val cached = call<PKCacheResult>({ enterPin(it) }) { StsApi.cachePk(activity, "pn", it) }
        assertEquals(1, cached.resultCode)
        // While the key is cached, the server can sign with the token.
        assertNotNull(server.signWithToken(cached.token, "x"))
        // queryPk with the same pn succeeds, and afterwards the token no longer signs, so the
        // cache has been cleared.
        assertEquals(1, call<PKCacheResult> { StsApi.queryPk(activity, "pn", it) }.resultCode)
        assertNull(server.signWithToken(cached.token, "x"))
    }

    /**
     * Builds a code from a fresh server scan of type "3" over a fixed text. Its url is the
     * scanSign path under the current baseUrl, and ut stays empty unless a value is given.
     */
    private fun scan(ut: String = "") = StsScanInfo().apply {
        qcid = server.newScan("3", "合同原文")
        type = "3"
        flag = "1"
        pn = "pn"
        url = "$baseUrl/sjd/scanApi/scanSign"
        this.ut = ut
    }

    @Test
    fun scannedCodeSigned() {
        applyPersonal()
        val code = scan()
        // The signer the server records for the qcid must be the unique id that StsCacheUtil
        // caches.
        assertEquals(1, call<CommonResult>({ enterPin(it) }) { StsApi.handleScan(activity, code, it) }.resultCode)
        assertEquals(StsCacheUtil.getUniqueId(activity), server.scanSignedBy(code.qcid))
        // The url is on another host and carries baseUrl only inside its query. The test expects
        // 10512 even though baseUrl appears in the text.
        val elsewhere = scan().apply { url = "http://other.example/sign?from=$baseUrl/sjd/scanApi/scanSign" }
        assertEquals(10512, call<CommonResult> { StsApi.handleScan(activity, elsewhere, it) }.resultCode)
    }

    @Test
    fun scannedCodesSignedWithTheCachedKey() {
        applyPersonal()
        // Both codes set ut to "1". Only the first call has a handler, for the PIN keypad.
        val first = scan("1")
        assertEquals(1, call<CommonResult>({ enterPin(it) }) { StsApi.submitScanInfo(activity, first, it) }.resultCode)
        // The key-cache dialog was accepted: the next code is signed with no PIN asked.
        val second = scan("1")
        // There is no handler here, so a PIN screen on this call would find nothing to answer it.
        assertEquals(1, call<CommonResult> { StsApi.submitScanInfo(activity, second, it) }.resultCode)
        assertEquals(StsCacheUtil.getUniqueId(activity), server.scanSignedBy(second.qcid))
    }

    @Test
    fun departments() {
        val result = call<GetDepartmentNoResult> { StsApi.getDepartmentNo(activity, it) }
        // The server's department map turns into ordered pairs of deptNo and deptName, so the list
        // must match in both content and order.
        assertEquals(server.departments.toList(), result.departmentList.map { it.deptNo to it.deptName })
    }

    @Test
    fun qrCodeOfTheCertificate() {
        applyPersonal()
        val qr = call<GetQRCodeResult> { StsApi.fetchQrCode(activity, it) }
        assertEquals(1, qr.resultCode)
        // The code text must begin with baseUrl and contain a backslash followed by qcid=.
        assertTrue(qr.qrCode.startsWith(baseUrl) && qr.qrCode.contains("\\qcid="))
    }

    @Test
    fun deviceStatusFollowsTheCertificate() {
        applyPersonal()
        // The status is 1 while the certificate holds. After removeCert with argument 1, the
        // server reports CERT_FROZEN.
        assertEquals(1, call<CommonResult> { StsApi.fetchDeviceStatus(activity, it) }.resultCode)
        assertEquals(1, call<CommonResult> { StsApi.removeCert(activity, 1, it) }.resultCode)
        assertEquals(CertServer.CERT_FROZEN, call<CommonResult> { StsApi.fetchDeviceStatus(activity, it) }.resultCode)
    }

    @Test
    fun resetServicePostponesTheCertificate() {
        // The first certificate lasts 30 days. Raising certValidDays to 365 before resetService
        // means a reissued certificate must end later, so the larger notAfter shows that a new
        // certificate was cached.
        server.certValidDays = 30
        applyPersonal()
        val notAfter = StsCacheUtil.getSignCertInfo(activity)!!.notAfter
        server.certValidDays = 365
        assertEquals(1, call<CommonResult> { StsApi.resetService(activity, it) }.resultCode)
        assertTrue(StsCacheUtil.getSignCertInfo(activity)!!.notAfter > notAfter)
    }

    @Test
    fun signDataSubmittedIsVerified() {
        applyPersonal()
        // The signature from sign() verifies against the same text with the default format and
        // type "1". Changing the text makes the server answer VERIFY_FAILED.
        val signed = sign()
        assertEquals(1, call<CommonResult> { StsApi.submitSignData(activity, "原文", "default", signed.signData, "1", it) }.resultCode)
        assertEquals(CertServer.VERIFY_FAILED, call<CommonResult> { StsApi.submitSignData(activity, "改过的原文", "default", signed.signData, "1", it) }.resultCode)
    }

    private companion object {
        /**
         * These PINs differ from each other, so each later sign call shows which change took
         * effect.
         */
        const val NEW_PIN = "246801"
        const val PIN_AFTER_SMS = "975310"
    }
}
