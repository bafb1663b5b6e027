/*
 * Checks that the account-security screen's fingerprint switch turns fingerprint use on and then
 * off, with a biometric prompt completed successfully each time, and that the cached
 * "useFingerprint" flag follows it. The test makes biometric authentication possible and stores a
 * gesture pattern. It then builds the activity and clicks the switch twice, idling the main looper
 * before and after each prompt.
 */
package com.ixnetia.ecs.personal.ui.mine.setting

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import app.StandIn
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.greendao.CacheData
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AccountSecurityActivityTest {

    /**
     * Runs before each test so the screen is built from StandIn's signed-out state.
     */
    @Before
    fun noUserNoLock() = StandIn.signedOut()

    @Test
    fun fingerprintIsTurnedOnAndOffThroughThePrompt() {
        // The shadow biometric manager reports that authentication can succeed, so the switch can
        // reach a prompt.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        // Stored before the activity is built, so the screen starts with a gesture pattern already
        // on record.
        CacheRepository.saveCacheData(CacheData("gesturePwd", "0125"))
        val activity = Robolectric.buildActivity(AccountSecurityActivity::class.java).setup().get()
        val switch = activity.findViewById<View>(R.id.switch_fingerprint)

        switch.performClick()
        // Idling runs the work posted by the click, so a prompt session exists before it is
        // authenticated.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Idles again so the success callback's work has run before the cache is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CacheRepository.getCacheBoolean("useFingerprint"))

        // The same click-and-prompt sequence, now starting from the on state, must clear the flag.
        switch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CacheRepository.getCacheBoolean("useFingerprint"))
    }
}
