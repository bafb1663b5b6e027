package com.ixnetia.ecs.personal.ui.mine.cert

import android.view.MotionEvent
import android.view.View
import app.StandIn
import com.ixnetia.sts.R
import com.ixnetia.sts.view.StsSignatureActivity
import com.ixnetia.sts.view.custom.StsSignView

/** What a user does on the SDK's signature pad that the app's screens open (the PIN keypad: [com.ixnetia.sts.api.StsApiDriver]). */
object SdkScreens {
    /** Draws one stroke across the signature pad and completes it. */
    fun draw(screen: StsSignatureActivity) {
        val pad = screen.findViewById<StsSignView>(R.id.mySignView)
        StandIn.await { pad.width > 0 }
        val (w, h) = pad.width.toFloat() to pad.height.toFloat()
        listOf(MotionEvent.ACTION_DOWN to (w / 4 to h / 2), MotionEvent.ACTION_MOVE to (w / 2 to h / 3),
            MotionEvent.ACTION_MOVE to (w * 3 / 4 to h / 2), MotionEvent.ACTION_UP to (w * 3 / 4 to h / 2))
            .forEach { (action, at) -> pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.first, at.second, 0)) }
        screen.findViewById<View>(R.id.signature_complete).performClick()
    }
}
