package com.ixnetia.ecs.personal.customview

import android.os.SystemClock
import android.view.MotionEvent

/** Draws a pattern (point numbers 0-8, row by row) on the view with one touch stroke. */
fun LocusPwdView.draw(pattern: String) {
    val cell = minOf(width, height) / 3f
    val points = pattern.map { it - '0' }.map { cell * (it % 3 + 0.5f) to cell * (it / 3 + 0.5f) }
    val time = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
}
