/*
 * Runs a 60 s countdown with 1 s ticks; each tick shows the remaining seconds, selects the view
 * and disables clicks, and the finish restores clicks and the retry text. init resets the text and
 * cancels the timer, while stop only cancels it and leaves the current text and state.
 */
package com.ixnetia.sts.view.custom

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.ixnetia.sts.R

class StsValidCodeButton : AppCompatTextView {

    var timer = ValidCodeCountDownTimer(60000,1000)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    fun init() {
        text = resources.getString(R.string.btn_valid_code_hint)
        timer.cancel()
        isClickable = true
        isSelected = false
    }

    fun start() {
        timer.start()
    }

    fun stop() {
        timer.cancel()
    }

    inner class ValidCodeCountDownTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            //倒计时结束
            text = context.getString(R.string.btn_get_code_again, "")
            isClickable = true
            isSelected = false
        }

        override fun onTick(millisUntilFinished: Long) {
            //每隔countDownInterval时间(此处为1秒)调用一次
            text = context.getString(
                R.string.btn_get_code_again,
                "(" + millisUntilFinished / 1000 + ")"
            )
            isClickable = false
            isSelected = true
        }
    }
}
