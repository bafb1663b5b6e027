/*
 * Checks three StsApi jobs through the driver's call helper against CertServer: applying a
 * personal certificate through the bank check, signing after the PIN keypad, and the error codes
 * the SDK returns for wrong input.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsInputPinActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's jobs through StsApi, its flows and screens, against the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StsApiTest : StsApiDriver() {
    @Test
    fun personalApplyAfterBankAuthCachesTheCertificateOnce() {
        // With these server config values set, the handler looks for a screen whose simple class
        // name is PersonalBankActivity and runs the bank check on it. It also sets the PIN on
        // StsInputPinActivity.
        server.config["auci"] = "4"
        server.config["at"] = "1"
        val applied = call({
            when (it) {
                is StsInputPinActivity -> setPin(it)
                is Activity -> if (it.javaClass.simpleName == "PersonalBankActivity") bankAuth(it)
            }
        }) { StsApi.registerUser(activity, userInfo(), it) }
        // The result must carry the same certificate that StsCacheUtil cached, and its subject CN
        // must equal NAME.
        assertEquals(listOf(1, StsCacheUtil.getSignCert(activity), NAME), listOf(applied.resultCode, applied.signCert, applied.stsCertInfo!!.subjectDN.cn))
        assertTrue(StsCacheUtil.isCertExist(activity))

        // A second registerUser on a device that already holds a certificate must give 10503.
        assertEquals(10503, call { StsApi.registerUser(activity, userInfo(), it) }.resultCode)
    }

    @Test
    fun signAfterPinKeypad() {
        applyPersonal()
        val signed = call({ enterPin(it) }) { StsApi.signCert(activity, "原文", "default", "1", "", it) }
        assertEquals(1, signed.resultCode)
        assertTrue(signed.signData.isNotEmpty())
        // The key-cache dialog was accepted at its 2 hours: the server holds the key under the token.
        assertTrue(server.signWithToken(signed.token, "x") != null)
    }

    @Test
    fun mistakesTheCodeChecksFor() {
        // Before any certificate exists, submitting empty sign data gives 10501.
        assertEquals(10501, call<CommonResult> { StsApi.submitSignData(activity, "原文", "default", "", "1", it) }.resultCode)
        applyPersonal()
        // A wrong PIN on the keypad gives 10302.
        assertEquals(10302, call({ enterPin(it, "000000") }) { StsApi.sealCert(activity, "", it) }.resultCode)
        StsCacheUtil.setBaseUrl(activity, "")
        // With the base URL cleared, signCert is called with no handler and must give 10508.
        assertEquals(10508, call { StsApi.signCert(activity, "原文", "default", "1", "", it) }.resultCode)
    }
}
