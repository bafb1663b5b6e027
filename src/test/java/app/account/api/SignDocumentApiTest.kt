/*
 * Exercises SignDocumentApi against a logged-in or a merely online StandIn. Fetching a document
 * must hand the view a Base64 image under the doc key, which the test checks by decoding it and
 * reading its height. Signing without a session must record loading, finish, a re-login toast and
 * retry, in exactly that order.
 */
package app.account.api

import app.RecordingView
import app.StandIn
import app.StandIn.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SignDocumentApiTest {

    private val view = RecordingView()

    @Test
    fun theFixedSealDocumentComesBackAsAnImage() {
        StandIn.loggedIn("13900000020")

        SignDocumentApi.fetchDocument(view, "13900000020", "105", "seal-token", "1")
        await { "message" in view.calls }

        val page = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(view.data!!["doc"])))
        assertEquals(800, page.height)
    }

    @Test
    fun aHandwrittenSignWithoutASessionAsksToRetry() {
        StandIn.online()

        SignDocumentApi.signDocument(view, "13900000021", "106", "seal-token", "", "1")
        await { "retry" in view.calls }

        assertEquals(listOf("loading", "finish", "toast 登录已失效，请重新登录", "retry"), view.calls)
    }
}
