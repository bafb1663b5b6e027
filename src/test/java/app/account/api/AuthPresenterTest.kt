/*
 * Drives AuthPresenter's identity checks against StandIn.server. Each test registers an identity
 * with a photo, submits a Base64 PNG, and waits on the calls that RecordingView logs. A matching
 * photo must end in success data carrying the status, name and card number. A different photo must
 * first produce a status call; a later best-image submission must then come back with status 0,
 * and the comparison-failure toast must be the third recorded call.
 */
package app.account.api

import app.RecordingView
import app.StandIn
import app.StandIn.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AuthPresenterTest {

    private val view = RecordingView()

    @Test
    fun aComparedFaceIsFoundBySearchWithItsName() {
        StandIn.online()
        StandIn.server.identities["110101199003033456"] = "Wang Wu" to photo(90)

        AuthPresenter.submitIdCard(view, 6, Base64.getEncoder().encodeToString(photo(90)), "Wang Wu", "110101199003033456")
        await { "success 6" in view.calls }

        assertEquals(mapOf("status" to "1", "userName" to "Wang Wu", "idCard" to "110101199003033456"), view.data)
    }

    @Test
    fun anotherFaceFailsTheComparisonAndIsNotFound() {
        StandIn.online()
        StandIn.server.identities["110101199004044567"] = "Zhao Liu" to photo(30)
        val stranger = Base64.getEncoder().encodeToString(photo(200))

        AuthPresenter.submitIdCard(view, 6, stranger, "Zhao Liu", "110101199004044567")
        await { "status 6" in view.calls }
        AuthPresenter.submitBestImage(view, 5, stranger)
        await { "success 5" in view.calls }

        assertEquals("toast 人脸比对不通过", view.calls[2])
        assertEquals(mapOf("status" to "0"), view.data)
    }

    /** A face-like picture: a grey background of the given shade with a darker oval. */
    private fun photo(shade: Int): ByteArray {
        val image = BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(shade, shade, shade)
            fillRect(0, 0, 120, 160)
            // The oval's colour is derived from the background shade. For example, shade 90 gives
            // RGB (45, 30, 30) and shade 200 gives (100, 66, 66), so the 90 and 200 photos differ
            // in both regions.
            color = Color(shade / 2, shade / 3, shade / 3)
            fillOval(25, 30, 70, 100)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
