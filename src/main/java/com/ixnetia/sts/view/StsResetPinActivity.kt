/*
 * Collects a new six-digit PIN twice through an in-app numeric keyboard whose digit keys are
 * reshuffled each time a field is selected. Tapping a field makes it the keyboard target, records
 * which of two buffers it feeds and enlarges it. Keystrokes append the key code as a character to
 * that buffer, while the visible field gets only an asterisk. Confirming checks both lengths and
 * that the buffers match, caches the MD5 of the PIN, resets the cached reset status and reports
 * success through ResetApplyLauncher.pendingCallback before finishing.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ResetApplyLauncher
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.custom.StsKeyboardView
import java.util.ArrayList
import java.util.Random

class StsResetPinActivity : StsBaseActivity(), View.OnClickListener {

    /**
     * Field that currently receives keys. It is null until a field is tapped, and onKey drops
     * every key until then.
     */
    private var mEditText: TextView? = null
    /**
     * Base text size in pixels; the selected field is shown at this size plus 5.
     */
    private var textSize: Float = 0f
    /**
     * Hold the real key values in step with the asterisks shown, so the i-th character matches the
     * i-th asterisk.
     */
    private var sbFirst = StringBuilder()
    private var sbSecond = StringBuilder()
    /**
     * Chooses the buffer onKey writes to; it is always set together with mEditText.
     */
    private var whichEt = ResetMark.ET_FIRST
    private var mNumberKeyboard: Keyboard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_reset_pin)
        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.et_psw_first -> {

                // A tap on a field that already has focus changes nothing, and the keys are not
                // reshuffled.
                if (!findViewById<TextView>(R.id.et_psw_first).hasFocus()) {
                    whichEt = ResetMark.ET_FIRST
                    mEditText = findViewById(R.id.et_psw_first)
                    findViewById<TextView>(R.id.et_psw_first).setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                    findViewById<TextView>(R.id.et_psw_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5)
                    findViewById<TextView>(R.id.et_psw_second).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_second).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    designKeys()
                    findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
                }
            }
            R.id.et_psw_second -> {
                if (!findViewById<TextView>(R.id.et_psw_second).hasFocus()) {
                    whichEt = ResetMark.ET_SECOND
                    mEditText = findViewById(R.id.et_psw_second)
                    findViewById<TextView>(R.id.et_psw_first).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    findViewById<TextView>(R.id.et_psw_second).setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                    findViewById<TextView>(R.id.et_psw_second).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5)
                    designKeys()
                    findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
                }
            }
            R.id.btn_reset_pin_ok -> {
                // Lengths come from the masked fields, which onKey keeps equal to the buffer
                // lengths; for example, five asterisks fail here even when both buffers match.
                if (findViewById<TextView>(R.id.et_psw_first).text.toString().length != 6 || findViewById<TextView>(R.id.et_psw_second).text.toString().length != 6) {
                    showToast("请输入6位数字")
                    return
                }

                if (sbFirst.toString() != sbSecond.toString()) {
                    showToast("两次输入不一致")
                    return
                }

                val md5PIN = StsBaseUtil.getMd5Str(sbFirst.toString())
                // Only the MD5 digest of the first buffer is cached; the raw digits go nowhere
                // else in this method.
                StsCacheUtil.setPIN(this, md5PIN)

                // Puts the reset flow back at its starting status, so StsResetApplyActivity opens
                // on the apply panel next time.
                StsCacheUtil.setResetApplyStatus(this, StsConTable.reset_pin_status_not_apply)
                // When no callback is pending, the screen simply closes without reporting.
                ResetApplyLauncher.pendingCallback?.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val colorInt = StsCacheUtil.getThemeColor(this)

        val title = findViewById<TextView>(R.id.tv_title)
        title.setBackgroundColor(colorInt)

        val drawable = GradientDrawable()
        drawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        drawable.setColor(colorInt)

        val btnOk = findViewById<TextView>(R.id.btn_reset_pin_ok)
        btnOk.background = drawable

        val et = findViewById<TextView>(R.id.et_psw_first)
        // Taken once, before either field is enlarged.
        if (textSize == 0f) textSize = et.textSize
    }

    private val listener: KeyboardView.OnKeyboardActionListener = object : KeyboardView.OnKeyboardActionListener {

        override fun onKey(primaryCode: Int, keyCodes: IntArray) {
            val editText = mEditText ?: return
            val oldText = editText.text.toString()

            // -33: 收起键盘, -35: 删除
            if (primaryCode == -33) {
                // Hide key: both fields return to the plain background and base size, but
                // mEditText stays set.
                findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.GONE
                findViewById<TextView>(R.id.et_psw_first).setBackgroundResource(R.drawable.sts_edit_text_gray)
                findViewById<TextView>(R.id.et_psw_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

                findViewById<TextView>(R.id.et_psw_second).setBackgroundResource(R.drawable.sts_edit_text_gray)
                findViewById<TextView>(R.id.et_psw_second).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                return
            } else if (primaryCode == -35) {
                // Delete removes the last asterisk and the same position from the buffer; with
                // "***" shown, index 2 is removed. An empty field makes this a no-op.
                if (oldText.isNotEmpty()) {
                    editText.text = oldText.substring(0, oldText.length - 1)

                    if (whichEt == ResetMark.ET_FIRST) {
                        sbFirst.delete(oldText.length - 1, oldText.length)
                    } else if (whichEt == ResetMark.ET_SECOND) {
                        sbSecond.delete(oldText.length - 1, oldText.length)
                    }
                }

                return
            }

            // Keys after the sixth are ignored. The stored char is the encoded key code, not the
            // digit printed on the label.
            if (oldText.length < 6) {
                if (whichEt == ResetMark.ET_FIRST) {
                    sbFirst.append(primaryCode.toChar())
                } else if (whichEt == ResetMark.ET_SECOND) {
                    sbSecond.append(primaryCode.toChar())
                }

                editText.append("*")
            }
        }

        override fun onPress(primaryCode: Int) {}

        override fun onRelease(primaryCode: Int) {}

        override fun onText(text: CharSequence) {}

        override fun swipeDown() {}

        override fun swipeLeft() {}

        override fun swipeRight() {}

        override fun swipeUp() {}
    }

    /**
     * 加载键盘
     */
    private fun designKeys() {

        mNumberKeyboard?.let {
            // Gives each digit key a distinct random digit from 0 to 9, drawing again until an
            // unused one comes up. The hide and delete keys keep their codes and labels.
            val usedNumbers = ArrayList<Int>()

            for (key in it.keys) {
                while (true) {
                    if (key.codes[0] == -33 || key.codes[0] == -35) {
                        break
                    }

                    val number = Random().nextInt(10)

                    if (!usedNumbers.contains(number)) {
                        usedNumbers.add(number)
                        key.label = number.toString()
                        // The key code becomes the encoded value, and that value is what onKey
                        // stores in the buffers.
                        key.codes[0] = NativeLoader.encodeKeyValue(number)
                        break
                    }
                }
            }

            val keyboardView = findViewById<StsKeyboardView>(R.id.keyboard_view)
            // Reassigning the keyboard makes the view show the new labels.
            keyboardView.keyboard = it
        }
    }

    private fun init(intent: Intent) {
        // A fresh keyboard is built from XML on every create or new intent; later shuffles rewrite
        // this instance in place.
        mNumberKeyboard = Keyboard(this, R.xml.keyboard_numbers)

        val keyboardView = findViewById<StsKeyboardView>(R.id.keyboard_view)
        keyboardView.isEnabled = true
        keyboardView.isPreviewEnabled = false
        keyboardView.setOnKeyboardActionListener(listener)

        val etFirst = findViewById<TextView>(R.id.et_psw_first)
        etFirst.setOnClickListener(this)
        val etSecond = findViewById<TextView>(R.id.et_psw_second)
        etSecond.setOnClickListener(this)
        val btnOk = findViewById<TextView>(R.id.btn_reset_pin_ok)
        btnOk.setOnClickListener(this)
    }

    /**
     * Names which buffer, first entry or confirmation, the keyboard currently feeds.
     */
    enum class ResetMark {
        ET_FIRST, ET_SECOND
    }

}
