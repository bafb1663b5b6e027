/*
 * Checks that once AuthStatusApi.logout reports done to the view, the user made by
 * StandIn.loggedIn has no device left on the server, so the session is ended there.
 */
package app.account.api

import app.RecordingView
import app.StandIn
import app.StandIn.await
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthStatusApiTest {

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        val user = StandIn.loggedIn("13900000010")
        val view = RecordingView()

        AuthStatusApi.logout(view, "13900000010")
        await { "done" in view.calls }

        assertNull(user.device)
    }
}
