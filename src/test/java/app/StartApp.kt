package app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixnetia.ecs.personal.ui.launch.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its host does (README): LaunchActivity against the stand-in servers, then each screen it
 * opens in turn; prints the screen it reaches and the text that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StandIn.online()
        StandIn.bindDownloadService()
        var screen: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Waits because the launch screen may start the next screen only after looper work, such
        // as a server reply, has run.
        StandIn.await { shadowOf(screen).peekNextStartedActivity() != null }
        // Follows the chain without idling in between, so it stops at the first screen that starts
        // nothing during its own setup.
        while (shadowOf(screen).peekNextStartedActivity() != null) {
            val next = shadowOf(screen).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("Screen: " + screen.javaClass.name)
        shown(screen.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            shown(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    /**
     * Works depth-first: a hidden view hides its whole subtree, and only non-blank TextView texts
     * are kept, in layout order.
     */
    private fun shown(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> listOf()
    }
}
