/*
 * Calls the stock keyboard drawing first, then paints a drawable over every key whose first code
 * matches the case below, so the image covers that key's default look.
 */
package com.ixnetia.sts.view.custom

import android.content.Context
import android.graphics.Canvas
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.ixnetia.sts.R

class StsKeyboardView : KeyboardView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (key in keyboard.keys) {
            when (key.codes[0]) {
                // 删除键：在按键区域上绘制删除图标
                -35 -> {
                    var rawDrawable = ContextCompat.getDrawable(context, R.drawable.sts_keyboard_delete_bg)
                    if (rawDrawable !== null) {
                        // Bounds span the key's whole rectangle in view coordinates; for example,
                        // a key at x 10, y 20 sized 100 by 50 gets bounds 10, 20, 110, 70.
                        rawDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height)
                    }
                    if(rawDrawable !== null){
                        rawDrawable.draw(canvas);
                    }
                }
            }
        }
    }
}
