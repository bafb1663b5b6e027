/*
 * Consumes only ACTION_MOVE touches, so dragging cannot flip an attached switch while taps pass
 * through.
 */
package com.ixnetia.ecs.personal.ui.mine.cert

import android.view.MotionEvent
import android.view.View

object MoveTouchListener: View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return event?.action == MotionEvent.ACTION_MOVE
    }
}
