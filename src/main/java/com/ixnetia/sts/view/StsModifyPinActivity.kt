/*
 * Lets the user change a six-digit PIN with an in-app number keyboard whose digit keys are
 * reshuffled each time a PIN field is tapped. onClick picks the active field (old, new, confirm)
 * by setting whichEt and mEditText. It highlights and enlarges that field and shows the keyboard.
 * The listener then writes a masked "*" into that field and appends the real key character to the
 * matching StringBuilder. The confirm button checks the three buffers against each other and
 * against the cached MD5 PIN, caches the new MD5, reports success through
 * ModifyPinLauncher.pendingCallback and finishes. textSize, captured in onStart, is the base size
 * fields are reset to and enlarged from.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ModifyPinLauncher
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.custom.StsKeyboardView

import java.util.Random

class StsModifyPinActivity : StsBaseActivity(), View.OnClickListener {

    /**
     * Rebuilt by init; designKeys rewrites its digit keys in place and reattaches it to the
     * keyboard view.
     */
    var mNumberKeyboard: Keyboard? = null

    /**
     * Field currently receiving keys; null until a PIN field is clicked, and onKey ignores every
     * key while it is null.
     */
    var mEditText: TextView? = null

    /**
     * Base text size in pixels, taken from the old-PIN field in onStart; the active field is drawn
     * at this plus 5.
     */
    var textSize = 0f

    /**
     * Selects which buffer onKey edits; onClick sets it together with mEditText so the two point
     * at the same field.
     */
    var whichEt = ResetMark.ET_OLD
    /**
     * Each buffer holds the real key characters for one field while the field itself shows only
     * "*"; buffer and field grow and shrink by one character together, which keeps their lengths
     * equal.
     */
    var sbOld = StringBuilder()
    var sbNew1 = StringBuilder()
    var sbNew2 = StringBuilder()

    enum class ResetMark {
        ET_OLD, ET_NEW_1, ET_NEW_2
    }

    /**
     * 键盘动作事件
     */
    val listener: KeyboardView.OnKeyboardActionListener = object : KeyboardView.OnKeyboardActionListener {
        override fun onKey(primaryCode: Int, keyCodes: IntArray) {
            // 获取焦点的View为null时不处理
            mEditText?.let {
                val text = it.text.toString()
                // The done key hides the keyboard and returns all three fields to the plain
                // background and base size, but leaves whichEt and mEditText set.
                if (primaryCode == -33) { // 完成键，收起键盘
                    findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.GONE
                    findViewById<TextView>(R.id.et_psw_old).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_old).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    findViewById<TextView>(R.id.et_psw_new1).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_new1).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    findViewById<TextView>(R.id.et_psw_new2).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_new2).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                } else if (primaryCode == -35) { // 删除键
                    // Delete removes the last "*" from the field and the last character from the
                    // active buffer; text is the content before removal, so with 4 characters it
                    // deletes buffer index 3.
                    if (text.isNotEmpty()) {
                        it.text = text.substring(0, text.length - 1)
                        when (whichEt) {
                            ResetMark.ET_OLD -> {
                                sbOld.delete(text.length - 1, text.length)
                            }
                            ResetMark.ET_NEW_1 -> {
                                sbNew1.delete(text.length - 1, text.length)
                            }
                            ResetMark.ET_NEW_2 -> {
                                sbNew2.delete(text.length - 1, text.length)
                            }
                        }
                    }
                } else {
                    // Any other key counts as a digit; input stops at 6 characters, so a seventh
                    // press is ignored. The buffer gets primaryCode as a char, which is the code
                    // designKeys stored from NativeLoader.encodeKeyValue, not the visible label.
                    if (text.length < 6) {
                        when (whichEt) {
                            ResetMark.ET_OLD -> {
                                sbOld.append(primaryCode.toChar())
                            }
                            ResetMark.ET_NEW_1 -> {
                                sbNew1.append(primaryCode.toChar())
                            }
                            ResetMark.ET_NEW_2 -> {
                                sbNew2.append(primaryCode.toChar())
                            }
                        }
                        it.append("*")
                    }
                }
            }
        }

        // The remaining callbacks are required by the interface and do nothing.
        override fun onPress(primaryCode: Int) {

        }

        override fun onRelease(primaryCode: Int) {

        }

        override fun onText(text: CharSequence) {

        }

        override fun swipeLeft() {

        }

        override fun swipeRight() {

        }

        override fun swipeDown() {

        }

        override fun swipeUp() {

        }
    }

    /**
     * 打乱按钮顺序
     */
    private fun designKeys() {
        // 获取数字键盘上的数组
        val keys = mNumberKeyboard?.keys ?: return
        // 声明一个列表，用于去重
        val usedNumbers = ArrayList<Int>()
        // Gives each digit key a distinct random digit 0 to 9 by redrawing until the value is not
        // in usedNumbers, e.g. with 3 and 8 used, a draw of 3 is redrawn. The done and delete keys
        // keep their codes and labels.
        var nextNum = 0
        for (i in keys.indices) {
            // [-33,...]
            val key = keys[i]
            while (true) {
                val codes = key.codes
                if (codes[0] == -33 || codes[0] == -35) break
                nextNum = Random().nextInt(10)
                if (!usedNumbers.contains(nextNum)) break
            }
            // The while loop exits at once for done and delete keys, so this skip keeps them from
            // being relabelled with the previous key's nextNum.
            if (key.codes[0] == -33 || key.codes[0] == -35) continue
            usedNumbers.add(nextNum)
            key.label = nextNum.toString()
            // The label shows the plain digit while the key code becomes the encoded value that
            // onKey appends, so the buffers and the MD5 input are built from these codes.
            key.codes[0] = NativeLoader.encodeKeyValue(nextNum)
        }
        // Reassigning the keyboard makes the view show the new labels.
        findViewById<StsKeyboardView>(R.id.keyboard_view).keyboard = mNumberKeyboard
    }

    /**
     * 主界面初始化
     */
    private fun init(intent: Intent) {

        // Each call builds a fresh keyboard from XML and drops earlier shuffled labels; the PIN
        // buffers are not cleared here.
        mNumberKeyboard = Keyboard(this, R.xml.keyboard_numbers)

        findViewById<StsKeyboardView>(R.id.keyboard_view).isEnabled = true
        // Key previews are off, so a pressed digit is not shown in a popup above the key.
        findViewById<StsKeyboardView>(R.id.keyboard_view).isPreviewEnabled = false
        findViewById<StsKeyboardView>(R.id.keyboard_view).setOnKeyboardActionListener(listener)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.et_psw_old).setOnClickListener(this)
        findViewById<TextView>(R.id.et_psw_new1).setOnClickListener(this)
        findViewById<TextView>(R.id.et_psw_new2).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_modify_pin_ok).setOnClickListener(this)
    }

    /**
     * 点击响应事件
     */
    override fun onClick(v: View) {
        val id = v.id

        // Each field branch runs only when that field lacks focus. It retargets input, highlights
        // that field at base size plus 5 px and resets the other two, then reshuffles and shows
        // the keyboard. Switching fields keeps each buffer's contents.
        if (id == R.id.et_psw_old && !findViewById<TextView>(R.id.et_psw_old).hasFocus()) {
            whichEt = ResetMark.ET_OLD
            // 对焦的EditText初始化
            mEditText = findViewById(R.id.et_psw_old)
            findViewById<TextView>(R.id.et_psw_old).setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
            findViewById<TextView>(R.id.et_psw_old).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5f)
            findViewById<TextView>(R.id.et_psw_new1).setBackgroundResource(R.drawable.sts_edit_text_gray)
            findViewById<TextView>(R.id.et_psw_new1).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.et_psw_new2).setBackgroundResource(R.drawable.sts_edit_text_gray)
            findViewById<TextView>(R.id.et_psw_new2).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // 打乱键盘
            designKeys()
            findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
        } else if (id == R.id.et_psw_new1 && !findViewById<TextView>(R.id.et_psw_new1).hasFocus()) {
            whichEt = ResetMark.ET_NEW_1
            // 对焦的EditText初始化
            mEditText = findViewById(R.id.et_psw_new1)
            findViewById<TextView>(R.id.et_psw_old).setBackgroundResource(R.drawable.sts_edit_text_gray)
            findViewById<TextView>(R.id.et_psw_old).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.et_psw_new1).setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
            findViewById<TextView>(R.id.et_psw_new1).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5f)
            findViewById<TextView>(R.id.et_psw_new2).setBackgroundResource(R.drawable.sts_edit_text_gray)
            findViewById<TextView>(R.id.et_psw_new2).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // 打乱键盘
            designKeys()
            findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
        } else if (id == R.id.et_psw_new2 && !findViewById<TextView>(R.id.et_psw_new2).hasFocus()) {
            whichEt = ResetMark.ET_NEW_2
            // 对焦的EditText初始化
            mEditText = findViewById(R.id.et_psw_new2)
            findViewById<TextView>(R.id.et_psw_old).setBackgroundResource(R.drawable.sts_edit_text_gray)
            findViewById<TextView>(R.id.et_psw_old).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.et_psw_new1).setBackgroundResource(R.drawable.sts_edit_text_gray)
            findViewById<TextView>(R.id.et_psw_new1).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.et_psw_new2).setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
            findViewById<TextView>(R.id.et_psw_new2).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5f)
            // 打乱键盘
            designKeys()
            findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
        } else if (id == R.id.btn_modify_pin_ok) { // pin修改
            // Checks run in this order, and each failure shows a toast and returns without
            // touching the cache: all three lengths, then the old PIN against the cached MD5, then
            // the two new entries against each other.
            if (sbOld.length != 6 || sbNew1.length != 6 || sbNew2.length != 6) {
                showToast("请输入6位数字的密码")
                return
            }
            if (StsBaseUtil.getMd5Str(sbOld.toString()) != StsCacheUtil.getPIN(this)) {
                showToast("旧密码错误")
                return
            }
            if (sbNew1.toString() != sbNew2.toString()) {
                showToast("两次输入的新密码不一致")
                return
            }
            // Only the MD5 of the new buffer is cached, in the same form the old-PIN check
            // compares against.
            StsCacheUtil.setPIN(this, StsBaseUtil.getMd5Str(sbNew1.toString()))
            // The callback is invoked only if a launcher has set it; the activity finishes either
            // way.
            ModifyPinLauncher.pendingCallback?.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))
            finish()
        } else if (id == R.id.iv_back) {
            // Leaving by back invokes no callback.
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_modify_pin)

        init(intent)
    }

    /**
     * A new launch intent reruns init, rebuilding the keyboard and re-registering listeners on the
     * same views.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    override fun onStart() {
        super.onStart()
        // The theme colour is reapplied on every start, to the title and to a rounded background
        // for the confirm button.
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(themeColor)
        val gd = GradientDrawable()
        gd.cornerRadius =
            resources.getDimension(R.dimen.sts_dp_4)
        gd.setColor(themeColor)
        findViewById<TextView>(R.id.btn_modify_pin_ok).background = gd
        // Read after setContentView from the old-PIN field; onKey and onClick size all three
        // fields relative to this value.
        textSize = findViewById<TextView>(R.id.et_psw_old).textSize
    }

}
