/*
 * Draws the standard keyboard first. It then paints the keyboard_delete_press drawable on top of
 * every key whose first code is -35, stretched to that key's bounds.
 */
package com.ixnetia.ecs.personal.customview

import android.content.Context
import android.graphics.Canvas
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.ixnetia.ecs.personal.R

class EcsKeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KeyboardView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Reads the keyboard on each draw, so one must be set before the view is drawn. The
        // drawable is fetched again for every matching key.
        for (key in keyboard.keys) {
            if (key.codes[0] == -35) {
                val drawable = ContextCompat.getDrawable(context, R.drawable.keyboard_delete_press)
                drawable?.setBounds(key.x, key.y, key.x + key.width, key.y + key.height)
                drawable?.draw(canvas)
            }
        }
    }

}
