/*
 * Checks UpdateRequest.requestUpdate against the release and minVersion set on StandIn.server. A
 * newer release must report update 200 with type 1, the package's MD5 and size, and the notes each
 * followed by a newline. A minVersion of 85 must turn the result into a forced 365. Without a
 * StandIn.online call, the network-error text must come back as updateError 1.
 */
package app.account.api

import app.RecordingView
import app.StandIn
import app.StandIn.await
import com.ixnetia.ecs.personal.standin.UserApiServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRequestTest {

    private val view = RecordingView()
    /**
     * 4096 bytes where each byte is its index times 7, truncated to a byte; its MD5 and length are
     * what the update info must echo.
     */
    private val apk = ByteArray(4096) { (it * 7).toByte() }

    @Test
    fun aNewerVersionGivesTheFullPackageToCheck() {
        StandIn.online()
        StandIn.server.release = UserApiServer.Release(83, "1.8.3", apk, listOf("Faster signing", "Fixes"))
        StandIn.server.minVersion = 0

        UpdateRequest.requestUpdate(view, "")
        await { view.calls.isNotEmpty() }

        assertEquals(listOf("update 200"), view.calls)
        val info = view.update!!
        assertEquals(1, info.updateType)
        assertEquals(UserApiServer.md5(apk) to 4096L, info.newApkMD5 to info.newApkSize)
        assertEquals("Faster signing\nFixes\n", info.content)
    }

    @Test
    fun aVersionNoLongerMaintainedIsForced() {
        StandIn.online()
        StandIn.server.release = UserApiServer.Release(90, "2.0", apk, listOf())
        StandIn.server.minVersion = 85

        UpdateRequest.requestUpdate(view, "")
        await { view.calls.isNotEmpty() }

        assertEquals(listOf("update 365"), view.calls)
    }

    @Test
    fun withoutNetworkTheErrorSaysSo() {
        UpdateRequest.requestUpdate(view, "")
        await { view.calls.isNotEmpty() }

        assertEquals(listOf("updateError 1 网络连接异常，请检查移动数据或WIFI连接等"), view.calls)
    }
}
