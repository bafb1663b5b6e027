package com.ixnetia.ecs.personal.ui.mine.cert

import android.app.Dialog
import android.inputmethodservice.KeyboardView
import android.view.MotionEvent
import android.view.View
import app.StandIn
import com.ixnetia.sts.R
import com.ixnetia.sts.view.StsSignatureActivity
import com.ixnetia.sts.view.custom.StsSignView

/** What a user does on the SDK's screens and dialogs that the app's screens open: the PIN keypad and the signature pad. */
object SdkScreens {
    const val PIN = "135790"

    /** Types the digits on the shuffled PIN keypad, finding each digit's key by its label. */
    fun type(keyboardView: KeyboardView, digits: String) {
        val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
            .apply { isAccessible = true }.invoke(keyboardView) as KeyboardView.OnKeyboardActionListener
        for (digit in digits) {
            val key = keyboardView.keyboard.keys.first { it.label == digit.toString() }
            listener.onKey(key.codes[0], key.codes)
        }
    }

    /** Types the PIN on the keypad dialog a certificate operation asks for it on, and accepts it. */
    fun enterPin(dialog: Any) {
        if (dialog !is Dialog) return
        dialog.findViewById<KeyboardView>(R.id.keyboard_view_sign)?.let { type(it, PIN) }
        dialog.findViewById<View>(R.id.tv_dialog_ok)?.performClick()
    }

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
