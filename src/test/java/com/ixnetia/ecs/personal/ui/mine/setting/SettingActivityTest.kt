package com.ixnetia.ecs.personal.ui.mine.setting

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.View
import app.StandIn
import app.StandIn.await
import app.cert.CacheRepository
import app.network.ApiEndpoints
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.service.DownloadAppService
import com.ixnetia.ecs.personal.standin.UserApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned only inside the lazy block, so reading it before settings is touched throws.
     */
    private lateinit var service: DownloadAppService

    /** The settings screen with the download service bound as the system would bind it. */
    private val settings by lazy {
        // Bound before the activity is built, in the way the system would bind it.
        service = StandIn.bindDownloadService()
        Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    /**
     * With release 83 and minimum 0 the dialog offers a neutral button. With release 90 and
     * minimum 85 the dialog cannot be cancelled and has no visible neutral button.
     */
    private fun checkUpdate(versionCode: Int, minVersion: Int): AlertDialog {
        StandIn.online()
        // The release carries a 64-byte payload and one note line, which the dialog shows followed
        // by a newline.
        StandIn.server.release = UserApiServer.Release(versionCode, "2.0", ByteArray(64), listOf("Faster signing"))
        StandIn.server.minVersion = minVersion
        settings.findViewById<View>(R.id.auto_check_update).performClick()
        // Polls, idling the main looper, until the check has produced a dialog.
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun anOptionalUpdateCanBeHiddenFromNowOn() {
        val dialog = checkUpdate(83, 0)
        assertEquals("Faster signing\n", shadowOf(dialog).message)

        // The neutral button stores "hideUpdateDialog" once the looper has run the click.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CacheRepository.getCacheBoolean("hideUpdateDialog"))
    }

    @Test
    fun aForcedUpdateOnlyDownloads() {
        val dialog = checkUpdate(90, 85)
        assertFalse(shadowOf(dialog).isCancelable)
        // takeIf turns a button that is present but not visible into null.
        assertNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).takeIf { it.visibility == View.VISIBLE })

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button enqueues a download through the service's DownloadManager. The first
        // request must target ApiEndpoints.downloadUrl.
        val downloads = shadowOf(service.getSystemService(DownloadManager::class.java))
        assertEquals(ApiEndpoints.downloadUrl, shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun contactUsDialsSupport() {
        settings.findViewById<View>(R.id.rl_contact_us).performClick()

        val dial = shadowOf(settings).nextStartedActivity
        // Action and data are compared as one pair, so a failure shows both.
        assertEquals(Intent.ACTION_DIAL to "tel:400-000-0000", dial.action to dial.data.toString())
    }
}
