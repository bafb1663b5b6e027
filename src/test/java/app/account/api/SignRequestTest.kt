/*
 * Runs SignRequest's two-step scan signing against StandIn.server. submitSign fetches what a scan
 * wants signed, and submitUpload sends a signature made with a certificate installed on the
 * activity. The tests cover a full sign-and-upload, a login scan signed over the wrong text, a
 * user grade below the scan's minimum, and a session dropped on the server. That last case must
 * surface as a forced-logout LoginEvents entry, not as a view call.
 */
package app.account.api

import android.app.Activity
import app.LoginEvents
import app.RecordingView
import app.StandIn
import app.StandIn.await
import com.ixnetia.ecs.personal.standin.UserApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignRequestTest {

    private val view = RecordingView()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun aScannedSigningIsSignedAndUploaded() {
        StandIn.loggedIn("13900000030")
        val certificate = StandIn.installCertificate(activity)
        val qcid = StandIn.server.newScan("3", "contract 2026-001")
        val params = hashMapOf("qcid" to qcid, "type" to "3", "pn" to qcid)

        SignRequest.submitSign(view, 1, params, UserApiServer.SCAN_URL, "13900000030", "", "")
        await { "data 1" in view.calls }
        val data = view.data!!
        assertEquals("contract 2026-001", data["data"])
        // The upload reuses the same params and the url returned by step 1, and it signs exactly
        // the data text step 1 returned. Only then does the server record the signer on the scan.
        SignRequest.submitUpload(view, 2, params, "13900000030", StandIn.sign(activity, data["data"]!!), certificate, "token", data["url"]!!)
        await { "data 2" in view.calls }

        assertEquals("13900000030", StandIn.server.scans[qcid]!!.signedBy)
    }

    @Test
    fun aLoginScanWithAWrongSignatureIsRefused() {
        StandIn.loggedIn("13900000031")
        val certificate = StandIn.installCertificate(activity)
        val qcid = StandIn.server.newScan("2", "")

        // For a type 2 scan the signature is expected over the qcid, so signing any other text
        // must end in the signature-failure toast.
        SignRequest.submitUpload(view, 2, hashMapOf("qcid" to qcid), "13900000031", StandIn.sign(activity, "not the qcid"), certificate, "token", UserApiServer.SCAN_URL)
        await { "progress 2" in view.calls }

        assertTrue("toast 签名验证失败" in view.calls)
    }

    @Test
    fun aGradeTooLowGivesTheProjectToUpgradeFor() {
        StandIn.loggedIn("13900000032")
        // A minimum grade of 3 above the user's grade makes step 1 return rtnCode 315 together
        // with the grade and the project numbers to upgrade for.
        val qcid = StandIn.server.newScan("1", "seal", minGrade = 3, projectNo = "P7", projectKindNo = "K2")

        SignRequest.submitSign(view, 1, hashMapOf("qcid" to qcid), UserApiServer.SCAN_URL, "13900000032", "", "")
        await { "data 1" in view.calls }

        assertEquals(mapOf("rtnCode" to "315", "grade" to "3", "projectNo" to "P7", "projectKindNo" to "K2"), view.data)
    }

    @Test
    fun aSessionEndedOnTheServerPostsAForcedLogout() {
        // Clearing device on the server's user makes the next request find no live session.
        StandIn.loggedIn("13900000033").device = null
        val events = LoginEvents()

        SignRequest.submitSign(view, 1, hashMapOf("qcid" to "0"), UserApiServer.SCAN_URL, "13900000033", "", "")
        await { events.events.isNotEmpty() }

        assertTrue(events.events[0].autoLogout)
    }
}
