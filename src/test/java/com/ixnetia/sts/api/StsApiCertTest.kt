package com.ixnetia.sts.api

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.EditText
import com.ixnetia.sts.R
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.CompanyAuthActivity
import com.ixnetia.sts.view.StsFaceAuthActivity
import com.ixnetia.sts.view.StsInputPinActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager

/** The certificate jobs of StsApi (apply, use, manage), through the SDK's flows and screens, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StsApiCertTest : StsApiDriver() {

    /** Holds a personal certificate, applied for with the caller's PIN (and fingerprint flag). */
    private fun hold(fingerprint: Boolean = false, departmentNo: String = "") {
        // The department number defaults to empty; downloadByPhoneAfterPin sets "0001" to fetch
        // the certificate by it.
        val info = userInfo().apply { this.departmentNo = departmentNo }
        // The PIN is passed straight to setPinAndRegister, so no PIN screen is handled; 1 is
        // success throughout.
        assertEquals(1, call<ApplyCertResult> { StsApi.setPinAndRegister(activity, PIN, fingerprint, info, it) }.resultCode)
    }

    @Test
    fun applyWithTheCallersPin() {
        // The five-digit "13579" is refused with 10515, while the driver's six-digit PIN applies.
        assertEquals(10515, call<ApplyCertResult> { StsApi.setPinAndRegister(activity, "13579", false, userInfo(), it) }.resultCode)
        val applied = call<ApplyCertResult> { StsApi.setPinAndRegister(activity, PIN, false, userInfo(), it) }
        // The certificate's common name is the user's name.
        assertEquals(listOf(1, NAME), listOf(applied.resultCode, applied.stsCertInfo!!.subjectDN.cn))
        assertTrue(StsApi.isLocalCertExist(activity))
    }

    @Test
    fun companyApplyAfterCompanyAuthAndPin() {
        server.config["aeci"] = "4"
        server.users[COMPANY_NO] = COMPANY
        val company = StsCompanyInfo().apply { companyName = COMPANY; companyNo = COMPANY_NO; userName = NAME; cardNum = CARD }
        val applied = call({
            when (it) {
                is StsInputPinActivity -> setPin(it)
                is CompanyAuthActivity -> bankAuth(it)
            }
        }) { StsApi.registerCompany(activity, company, it) }
        // For a company certificate, the common name is the company and the given name is the
        // person.
        assertEquals(listOf(1, COMPANY, NAME), listOf(applied.resultCode, applied.stsCertInfo!!.subjectDN.cn, applied.stsCertInfo!!.subjectDN.givenname))
    }

    @Test
    fun vhApplyAfterPin() {
        server.users[ORGANISATION] = NAME
        val vh = StsVHInfo().apply { userName = NAME; certO = ORGANISATION }
        server.config["avci"] = "4" // a level this flow has no step for
        // An unsupported level ends the flow with 10102 before any screen needs handling.
        assertEquals(10102, call<ApplyCertResult> { StsApi.registerVh(activity, vh, it) }.resultCode)
        server.config["avci"] = "2"
        // At level "2" the flow shows the PIN screen and then applies.
        val applied = call({ if (it is StsInputPinActivity) setPin(it) }) { StsApi.registerVh(activity, vh, it) }
        // The organisation lands in the subject's O field.
        assertEquals(listOf(1, ORGANISATION), listOf(applied.resultCode, applied.stsCertInfo!!.subjectDN.o))

    }

    /** The holder's QR code, scanned on a device without the certificate, moves the certificate there. */
    @Test
    fun qrApplyMovesTheCertificate() {
        hold()
        // The QR code is fetched while the holder's certificate is still on the device.
        val qrCode = call<GetQRCodeResult> { StsApi.fetchQrCode(activity, it) }.qrCode
        val oldId = StsCacheUtil.getUniqueId(activity)
        // The old unique id is kept first, because clearing the cache makes the device look new.
        StsCacheUtil.clearCache(activity)
        // Both strings give 10512, including the second one, which is on the SDK's base URL.
        assertEquals(10512, call<ApplyCertResult> { StsApi.applyCertByQr(activity, "http://other.example\\qcid=1", it) }.resultCode)
        assertEquals(10512, call<ApplyCertResult> { StsApi.applyCertByQr(activity, StsCacheUtil.getBaseUrl(activity) + "/qcid=1", it) }.resultCode)

        // The holder's real code leads to a PIN screen and a new certificate.
        val applied = call({ if (it is StsInputPinActivity) setPin(it) }) { StsApi.applyCertByQr(activity, qrCode, it) }
        assertEquals(1, applied.resultCode)
        assertTrue(StsApi.isLocalCertExist(activity))
        // A moved certificate comes with a new unique id.
        assertNotEquals(oldId, StsCacheUtil.getUniqueId(activity))
    }

    @Test
    fun loginAfterFaceCheckAndKeyCacheDialog() {
        hold()
        // With this entry and the camera granted, login goes through the face screen.
        server.config["sfi"] = "1"
        app.grantPermissions(Manifest.permission.CAMERA)
        val login = call({
            if (it is StsFaceAuthActivity) {
                it.findViewById<EditText>(R.id.et_id_card_num).setText(CARD)
                it.findViewById<View>(R.id.tv_confirm).performClick()
            } else if (it is Dialog) it.findViewById<View>(R.id.tv_dialog_ok)?.performClick() // the key-cache dialog; no PIN typed
        }) { StsApi.loginCert(activity, "login-challenge", "default", "3", "", it) }
        assertEquals(1, login.resultCode)
        // The signing certificate returned matches the one cached locally.
        assertEquals(StsCacheUtil.getSignCert(activity), login.signCert)
        // The key-cache dialog was accepted at its 2 hours: the server holds the key under the token.
        assertNotNull(server.signWithToken(login.token, "x"))
    }

    @Test
    fun sealAfterFingerprint() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        // The device reports fingerprint hardware and one enrolled fingerprint, so the certificate
        // can be applied with fingerprint on.
        Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        hold(fingerprint = true)
        // Sealing is answered by a successful biometric prompt rather than a PIN.
        val sealed = call({ if (it is BiometricPrompt) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }) {
            StsApi.sealCert(activity, "", it)
        }
        assertEquals(1, sealed.resultCode)
        // The returned token lets the server sign "document".
        assertNotNull(server.signWithToken(sealed.token, "document"))
    }

    @Test
    fun encryptThenDecryptAfterPinKeypad() {
        hold()
        // Encryption needs no UI here, but decryption shows the keypad dialog, which enterPin
        // fills.
        val encrypted = call { StsApi.encryptData(activity, "机密数据", "default", "1", it) }
        assertEquals(1, encrypted.resultCode)
        val decrypted = call({ enterPin(it) }) { StsApi.decryptData(activity, encrypted.encryptData, "default", "1", "", it) }
        assertEquals(listOf(1, "机密数据"), listOf(decrypted.resultCode, decrypted.decryptData))
    }

    @Test
    fun localCertificateRead() {
        // Before any certificate is applied for, reading gives 10502.
        assertEquals(10502, call<GetCertResult> { StsApi.getLocalCert(activity, 1, it) }.resultCode)
        hold()
        val read = call<GetCertResult> { StsApi.getLocalCert(activity, 1, it) }
        assertEquals(listOf(1, NAME), listOf(read.resultCode, read.stsCertInfo!!.subjectDN.cn))
    }

    /** On a device without the certificate, the holder's certificate comes down by phone and department. */
    @Test
    fun downloadByPhoneAfterPin() {
        hold(departmentNo = "0001")
        val oldId = StsCacheUtil.getUniqueId(activity)
        StsCacheUtil.clearCache(activity)
        // One lambda sets the PIN for both requests.
        val pin: (Any) -> Unit = { if (it is StsInputPinActivity) setPin(it) }
        // An unknown phone gives 323, even with the right department.
        assertEquals(323, call<GetCertResult>(pin) { StsApi.requestCert(activity, "13900000000", "0001", 1, it) }.resultCode)

        // The holder's phone and department bring the certificate down, checked by its common
        // name.
        val downloaded = call<GetCertResult>(pin) { StsApi.requestCert(activity, PHONE, "0001", 1, it) }
        assertEquals(listOf(1, NAME), listOf(downloaded.resultCode, downloaded.stsCertInfo!!.subjectDN.cn))
        assertNotEquals(oldId, StsCacheUtil.getUniqueId(activity))
    }

    @Test
    fun removeFreezesUnfreezesAndRevokes() {
        hold()
        // Returns only the encryption result code, so each state can be probed.
        val encrypt = { call<CertEncryptResult> { StsApi.encryptData(activity, "x", "default", "1", it) }.resultCode }
        // After mode 1 encryption gives 360, after mode 2 it works again, and mode 3 leaves no
        // local certificate.
        assertEquals(1, call<CommonResult> { StsApi.removeCert(activity, 1, it) }.resultCode)
        assertEquals(360, encrypt())
        assertEquals(1, call<CommonResult> { StsApi.removeCert(activity, 2, it) }.resultCode)
        assertEquals(1, encrypt())
        assertEquals(1, call<CommonResult> { StsApi.removeCert(activity, 3, it) }.resultCode)
        assertFalse(StsApi.isLocalCertExist(activity))
    }

    @Test
    fun clearForgetsTheCertificate() {
        hold()
        // clearCert returns at once; a second clear finds nothing and gives 10502.
        assertEquals(1, StsApi.clearCert(activity).resultCode)
        assertFalse(StsApi.isLocalCertExist(activity))
        assertEquals(10502, StsApi.clearCert(activity).resultCode)
    }

    /**
     * The company name, company number and organisation that the company and VH flows send and
     * check.
     */
    private companion object {
        const val COMPANY = "某某科技有限公司"
        const val COMPANY_NO = "91340100MA2N000000"
        const val ORGANISATION = "某某工作室"
    }
}
