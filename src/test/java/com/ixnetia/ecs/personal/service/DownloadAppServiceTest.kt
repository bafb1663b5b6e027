/*
 * Runs DownloadAppService's update flow end to end. checkUpdate gets an UpdateInfo from
 * UpdateRequest, and the binder's startUpdate queues a download. completeDownload then plays the
 * system's part: it writes what the queued URL serves to the request's destination and broadcasts
 * completion. The tests check that the app verified the file, launched the installer on a
 * FileProvider uri, and, for a patch, rebuilt the full package from the installed APK.
 */
package com.ixnetia.ecs.personal.service

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import app.RecordingView
import app.StandIn
import app.StandIn.await
import app.account.api.UpdateRequest
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.standin.UserApiServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.net.URL
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadAppServiceTest {

    private val app = App.instance
    /**
     * The service comes from StandIn already bound, so its binder and download manager can be
     * taken from it at construction.
     */
    private val service = StandIn.bindDownloadService()
    private val binder = service.onBind(Intent()) as DownloadAppService.DownloadAppBinder
    private val downloads = shadowOf(service.getSystemService(DownloadManager::class.java))
    private val newApk = File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Security.apk")

    /** FileProvider keeps its roots for the life of the process; Robolectric gives each test new folders. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The version check the app makes, against the stand-in's release. */
    private fun checkUpdate(release: UserApiServer.Release): UpdateInfo {
        StandIn.online()
        StandIn.server.release = release
        val view = RecordingView()
        UpdateRequest.requestUpdate(view, "")
        await { view.update != null }
        return view.update!!
    }

    /** Ends the last download as the system does: what the server serves, at the request's destination, then the broadcast. */
    private fun completeDownload(): String {
        // Takes the most recently queued download request.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        // The server's current release is read here, not when the update was checked, which lets a
        // test swap the release in between.
        File(request.destination.path!!).writeBytes(URL(request.uri.toString()).readBytes())
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        return request.uri.toString()
    }

    /**
     * Only a VIEW intent counts as an install; any other started activity is ignored.
     */
    private fun installed(): Intent? = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }

    @Test
    fun theFullApkIsInstalledWhenItsChecksumHoldsAndDeletedWhenNot() {
        val apk = Random.nextBytes(4096)
        binder.startUpdate(app, checkUpdate(UserApiServer.Release(83, "2.0", apk, listOf())))
        // Swapping the release after the check makes the downloaded bytes miss the checked MD5.
        // The file must then be deleted, an error toast shown, and nothing installed.
        StandIn.server.release = UserApiServer.Release(84, "2.1", Random.nextBytes(4096), listOf())
        completeDownload()
        assertFalse(newApk.exists())
        assertEquals("数据出错，终止操作", ShadowToast.getTextOfLatestToast())
        assertNull(installed())

        binder.startUpdate(app, checkUpdate(UserApiServer.Release(83, "2.0", apk, listOf())))
        // The second check and download use the same release, so the checksum holds and the full
        // package URL is the one fetched.
        assertEquals("https://api.example:88/wqyd/download/android/axduser_android.apk", completeDownload())
        val install = installed()!!
        assertEquals("content://com.ixnetia.ecs.personal/download/Security.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The permission change runs in a separate process, so the test waits before reading the
        // file's modes.
        Thread.sleep(300) // the chmod runs as its own process
        assertFalse(PosixFilePermission.OTHERS_WRITE in Files.getPosixFilePermissions(newApk.toPath()))
        assertArrayEquals(apk, newApk.readBytes())
    }

    @Test
    fun aPatchOnTheInstalledApkMakesTheNewOne() {
        val oldApk = File(app.packageResourcePath).readBytes()
        // The new package keeps all but the last 2048 bytes of the installed one and appends 4096
        // random bytes, so the patch has a shared base to build from.
        val apk = oldApk.copyOf(oldApk.size - 2048) + Random.nextBytes(4096)
        val update = checkUpdate(UserApiServer.Release(83, "2.0", apk, listOf(), patchFrom = 82, baseApk = oldApk))
        // Type 2 marks a patch update, where a full package gives 1.
        assertEquals(2, update.updateType)

        binder.startUpdate(app, update)
        assertEquals("https://api.example:88/wqyd/download/android/patch", completeDownload())
        // The rebuilt file must equal the new package byte for byte.
        assertArrayEquals(apk, newApk.readBytes())
        assertEquals("content://com.ixnetia.ecs.personal/download/Security.apk", installed()!!.data.toString())
    }
}
