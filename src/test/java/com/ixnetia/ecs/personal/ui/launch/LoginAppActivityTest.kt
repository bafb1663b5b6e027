/*
 * Unlocks the app with a fingerprint. The shadowed BiometricManager reports that authentication is
 * possible, LoginAppActivity is built, and the shadowed BiometricPrompt then reports success,
 * after which the screen must finish with RESULT_OK.
 */
package com.ixnetia.ecs.personal.ui.launch

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class LoginAppActivityTest {

    @Test
    fun aRecognisedFingerprintUnlocksTheApp() {
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        val activity = Robolectric.buildActivity(LoginAppActivity::class.java).setup().get()
        // Idling runs whatever setup posted to the main looper, so a prompt session exists before
        // it is answered.
        shadowOf(Looper.getMainLooper()).idle()

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Runs the success callback posted by the prompt before the activity's state is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
