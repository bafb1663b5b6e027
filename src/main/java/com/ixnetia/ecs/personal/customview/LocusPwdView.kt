/*
 * Gesture pattern view. Touch events fill the ordered point list selected, and onDraw paints
 * rings, connecting lines and a trailing line to the finger from that list. On ACTION_UP,
 * complete() checks the finished pattern. Errors turn the pattern red, and clearing can be delayed
 * through one posted Runnable; ACTION_DOWN always clears at once. The 3×3 grid fills a square of
 * side min(width, height) anchored at the top-left corner.
 */
package com.ixnetia.ecs.personal.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 手势密码控件：3×3 个点按顺序连线，抬手时把经过的点的序号（0-8）拼成密码交给 OnCompleteListener。
 * 少于 4 个点只提示；设置了第一次的密码时，提示两次绘制是否一致。
 */
class LocusPwdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnCompleteListener {
        fun onComplete(password: String)
        fun onPrompt(prompt: String)
    }

    private var listener: OnCompleteListener? = null
    private var firstPassword = ""
    private val selected = ArrayList<Int>()
    private var error = false
    private var touchX = 0f
    private var touchY = 0f
    private var drawing = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One shared Runnable lets removeCallbacks cancel a pending delayed clear.
     */
    private val clearTask = Runnable { clearNow() }

    fun setOnCompleteListener(listener: OnCompleteListener) {
        this.listener = listener
    }

    /**
     * 第一次绘制的密码（或原密码），下一次绘制与它比较后给出提示；空串表示没有
     */
    fun setFirstPassword(password: String) {
        firstPassword = password
    }

    /**
     * delay 毫秒后清除图案，0 为立即清除
     */
    fun clearPattern(delay: Long = 0L) {
        // Any earlier pending clear is dropped first, so only the latest call's timing applies.
        removeCallbacks(clearTask)
        if (delay > 0) postDelayed(clearTask, delay) else clearNow()
    }

    /**
     * 图案标为错误（红色），delay 毫秒后清除；0 则保留到下一次绘制
     */
    fun markError(delay: Long) {
        error = true
        invalidate()
        // With delay 0, the red pattern stays until the next ACTION_DOWN clears it.
        if (delay > 0) clearPattern(delay)
    }

    private fun clearNow() {
        selected.clear()
        error = false
        invalidate()
    }

    private val cell: Float get() = minOf(width, height) / 3f

    /**
     * An index maps to column index % 3 and row index / 3. With a 300 px cell, index 5 is column
     * 2, row 1, centred at (750, 450).
     */
    private fun centerX(index: Int) = cell * (index % 3 + 0.5f)

    private fun centerY(index: Int) = cell * (index / 3 + 0.5f)

    private fun pointAt(x: Float, y: Float): Int? = (0..8).firstOrNull {
        val dx = x - centerX(it)
        val dy = y - centerY(it)
        // The hit radius is sqrt(0.1) ≈ 0.32 cell, about 95 px for a 300 px cell. Centres are a
        // full cell apart, so at most one point matches.
        dx * dx + dy * dy < cell * cell * 0.1f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                clearPattern()
                drawing = true
                select(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> select(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                drawing = false
                complete()
            }
            MotionEvent.ACTION_CANCEL -> {
                drawing = false
                clearNow()
            }
        }
        // Returning true for every event keeps MOVE and UP coming after DOWN.
        return true
    }

    private fun select(x: Float, y: Float) {
        touchX = x
        touchY = y
        val point = pointAt(x, y)
        if (point != null && !selected.contains(point)) {
            selected.add(point)
        }
        invalidate()
    }

    private fun complete() {
        if (selected.isEmpty()) return
        // Fewer than four points: a prompt, red for one second, then cleared, and onComplete is
        // not called.
        if (selected.size < 4) {
            listener?.onPrompt("至少连接4个点，请重新绘制")
            markError(1000L)
            return
        }
        // Indices are single digits, so each character stands for one point; for example, [0, 4,
        // 8, 5] gives "0485".
        val password = selected.joinToString("")
        when {
            firstPassword.isEmpty() -> listener?.onPrompt("请再次绘制手势密码")
            firstPassword == password -> listener?.onPrompt("手势密码一致")
            else -> {
                listener?.onPrompt("与上次绘制不一致，请重新绘制")
                markError(0L)
            }
        }
        // Reached in all three comparison branches, including a mismatch, so the listener gets the
        // password either way.
        listener?.onComplete(password)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val color = if (error) Color.parseColor("#E53935") else Color.parseColor("#1E88E5")
        paint.strokeWidth = cell * 0.04f
        for (i in 0..8) {
            paint.style = Paint.Style.STROKE
            paint.color = if (selected.contains(i)) color else Color.parseColor("#9E9E9E")
            canvas.drawCircle(centerX(i), centerY(i), cell * 0.25f, paint)
            if (selected.contains(i)) {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(centerX(i), centerY(i), cell * 0.1f, paint)
            }
        }
        paint.color = color
        for (i in 1 until selected.size) {
            canvas.drawLine(centerX(selected[i - 1]), centerY(selected[i - 1]),
                    centerX(selected[i]), centerY(selected[i]), paint)
        }
        if (drawing && selected.isNotEmpty()) {
            canvas.drawLine(centerX(selected.last()), centerY(selected.last()), touchX, touchY, paint)
        }
    }
}
