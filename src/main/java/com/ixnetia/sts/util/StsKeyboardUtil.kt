/*
 * Shows a dialog docked to the bottom of the screen with a six-digit PIN keyboard whose digit keys
 * are shuffled, checks the MD5 string of the input against the stored PIN, and reports the outcome
 * through a callback. init resets the input state, builds the six masked-digit views and the
 * shuffled keyboard, attaches the shared key listener and shows the dialog. The listener updates
 * passNum, sbPsw and keyboardFlag and dismisses the dialog on cancel or on the sixth digit. The
 * dismiss listener then turns keyboardFlag into a CommonResult. All state lives in this singleton,
 * so each init call overwrites the state of the one before.
 */
package com.ixnetia.sts.util

import android.app.Activity
import android.app.Dialog
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView

import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.view.custom.StsKeyboardView

import java.util.Random

object StsKeyboardUtil {
    /**
     * Six masked-digit views, filled in order; slot passNum - 1 holds the latest digit.
     */
    val passwordArray: ArrayList<TextView> = ArrayList()
    /**
     * Count of digits entered, from 0 to 6; it is also the index of the next empty slot.
     */
    var passNum: Int = 0
    /**
     * Holds the key codes themselves as chars. Because init replaces each digit key's code with
     * NativeLoader.encodeKeyValue, the string that gets hashed is built from encoded values, not
     * from the plain digits.
     */
    private val sbPsw: StringBuilder by lazy { StringBuilder() }
    /**
     * Stored value loaded in init and compared for equality with getMd5Str of the input.
     */
    var pin = ""
    var keyboardDialog: Dialog? = null
    /**
     * Outcome read by the dismiss listener to choose the callback result.
     */
    var keyboardFlag = StsConTable.keyboard_flag_failed
    private val keyboardActionListener: KeyboardView.OnKeyboardActionListener =
        object : KeyboardView.OnKeyboardActionListener {
            override fun onKey(keyCode: Int, keys: IntArray) {
                when (keyCode) {
                    -35 -> { //删除键
                        // Decrementing first points at the last filled slot: with three digits
                        // entered, index 2 is removed and cleared.
                        if (passNum > 0) {
                            passNum--
                            sbPsw.deleteCharAt(passNum)
                            passwordArray[passNum].text = ""
                        }
                    }
                    -33 -> { //取消键
                        keyboardDialog?.dismiss()
                        keyboardFlag = StsConTable.keyboard_flag_cancel
                    }
                    else -> { //其它普通按键
                        // Keys pressed after the sixth digit are ignored.
                        if (passNum < 6) {
                            passNum++
                            sbPsw.append(keyCode.toChar())
                            passwordArray[passNum - 1].text = "*"
                            // The check runs only on the sixth digit; dismissing the dialog fires
                            // the callback through the dismiss listener.
                            if (passNum == 6) {
                                val inputPin = StsBaseUtil.getMd5Str(sbPsw.toString())
                                keyboardFlag = if (inputPin == pin) {
                                    StsConTable.keyboard_flag_ok
                                } else {
                                    StsConTable.keyboard_flag_failed
                                }
                                keyboardDialog?.dismiss()
                            }
                        }
                    }
                }
            }

            override fun onPress(i: Int) {}

            override fun onRelease(i: Int) {}

            override fun onText(charSequence: CharSequence) {}

            override fun swipeDown() {}

            override fun swipeLeft() {}

            override fun swipeRight() {}

            override fun swipeUp() {}

        }

    /**
     * Resets the input, builds and shows the keyboard dialog, and delivers the result to callback
     * from the dismiss listener.
     */
    fun init(activity: Activity, callback: (result: CommonResult) -> Unit) {
        sbPsw.clear()
        passwordArray.clear()
        passNum = 0
        pin = StsCacheUtil.getPIN(activity)
        val signView = LayoutInflater.from(activity).inflate(R.layout.sts_dialog_sign, null)

        // 设置密码
        passwordArray.add(signView.findViewById(R.id.password_one))
        passwordArray.add(signView.findViewById(R.id.password_two))
        passwordArray.add(signView.findViewById(R.id.password_three))
        passwordArray.add(signView.findViewById(R.id.password_four))
        passwordArray.add(signView.findViewById(R.id.password_five))
        passwordArray.add(signView.findViewById(R.id.password_six))

        // 数字键随机
        val signKeyboard = Keyboard(activity, R.xml.keyboard_numbers)
        val keyList = ArrayList<Int>()
        for (key in signKeyboard.keys) {
            // The cancel and delete keys keep their codes; only the other keys get shuffled
            // digits.
            if (key.codes[0] == -33 || key.codes[0] == -35) {
                continue
            }
            var keyNum: Int
            // Draws from 0 to 9 until it gets an unused digit. The layout must have no more than
            // ten other keys, or this loop can never find one.
            do {
                keyNum = Random().nextInt(10)
            } while (keyList.contains(keyNum))
            keyList.add(keyNum)
            key.label = keyNum.toString()
            // The label shows the digit, but onKey receives the encoded value.
            key.codes[0] = NativeLoader.encodeKeyValue(keyNum)
        }
        val keyboardView = signView.findViewById<StsKeyboardView>(R.id.keyboard_view_sign)
        keyboardView.keyboard = signKeyboard
        keyboardView.isEnabled = true
        keyboardView.isPreviewEnabled = false
        keyboardView.setOnKeyboardActionListener(keyboardActionListener)
        keyboardDialog = Dialog(activity, R.style.sts_style_dialog_keyboard).apply {
            setContentView(signView)
            setCanceledOnTouchOutside(false)
            // Back presses and outside touches are ignored, so the dialog closes only through the
            // cancel key or the sixth digit.
            setCancelable(false)
            window?.apply {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                setGravity(Gravity.BOTTOM or Gravity.LEFT or Gravity.RIGHT)
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
        keyboardDialog?.setOnDismissListener {
            // The closed dialog and its views are let go, so the screen they belong to can be freed.
            keyboardDialog = null
            passwordArray.clear()
            // Maps the flag to a result code: ok gives success, cancel gives user-canceled, and
            // anything else gives PIN error.
            when (keyboardFlag) {
                StsConTable.keyboard_flag_ok -> {
                    callback.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))
                }
                StsConTable.keyboard_flag_cancel -> {
                    callback.invoke(CommonResult(StsCodeTable.rtnCode_user_canceled, "失败，用户点击取消"))
                }
                else -> {
                    callback.invoke(CommonResult(StsCodeTable.rtnCode_pin_error, "失败，PIN错误"))
                }
            }
        }
        keyboardDialog?.show()
    }
}
