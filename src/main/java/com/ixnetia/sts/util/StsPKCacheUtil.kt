/*
 * Shows a modal, non-cancelable dialog in which the user picks a whole number of hours from 0 to
 * 24, using min and max labels and plus and minus buttons, and reports the choice through a
 * callback. init builds and styles the dialog with the theme color read from StsCacheUtil, then
 * sends every control's click to onClick. onClick keeps the shown number, the tip text and the
 * greyed-out limit controls in step with timeNum. The object's fields carry the open dialog, the
 * count and the color from init to the clicks, so init must run first, and a later init replaces
 * them.
 */
package com.ixnetia.sts.util

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixnetia.sts.R

object StsPKCacheUtil {

    /**
     * time must be a decimal integer string, because toInt throws NumberFormatException otherwise.
     * The callback gets either a count of seconds as a string or "-1" with false.
     */
    fun init(
        context: Context,
        time: String,
        callback: (timeStr: String, stsPKUpdateFlag: Boolean) -> Unit
    ) {
        themeColor = StsCacheUtil.getThemeColor(context)
        val builder = AlertDialog.Builder(context)
        alertDialog = builder.setCancelable(false).create()
        alertDialog?.show()
        // The dialog is already showing here, yet with no window the callback fires at once with
        // "-1" and false and no content is set.
        val window = alertDialog?.window ?: run {
            callback("-1", false)
            return
        }
        val dm = DisplayMetrics()
        // From API 17, getRealMetrics measures the whole display including system bars; older
        // versions fall back to getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            window.windowManager.defaultDisplay.getRealMetrics(dm)
        } else {
            window.windowManager.defaultDisplay.getMetrics(dm)
        }
        // Width is 80% of the display, so a 1080 px wide screen gives an 864 px dialog.
        window.setLayout((0.8 * dm.widthPixels).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val view = LayoutInflater.from(context).inflate(R.layout.sts_dialog_private_key, null)
        window.setContentView(view)
        view.tv_time.text = time
        view.tv_time.setTextColor(themeColor)
        // timeNum is shared with onClick and is not clamped here, so a value outside 0..24 is
        // shown as given.
        timeNum = time.toInt()
        view.tv_time_tip.text = String.format(
            context.getString(R.string.sts_pk_cache_dialog_content),
            timeNum
        )
        // At 0 the min label and minus button turn grey, and at 24 the max label and plus button
        // do, so a passed 0 greys one side and 24 the other.
        if (timeNum <= 0) {
            view.tv_min.setTextColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
            view.iv_subtract.setBackgroundColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
        } else {
            view.tv_min.setTextColor(themeColor)
            view.iv_subtract.setBackgroundColor(themeColor)
        }
        if (timeNum >= 24) {
            view.tv_max.setTextColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
            view.iv_add.setBackgroundColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
        } else {
            view.tv_max.setTextColor(themeColor)
            view.iv_add.setBackgroundColor(themeColor)
        }

        // OK gets a filled rounded background in the theme color, while cancel below gets a white
        // fill with a 0.5dp theme-colored outline.
        val okBackground = GradientDrawable()
        okBackground.cornerRadius = context.resources.getDimension(R.dimen.sts_dp_4)
        okBackground.setColor(themeColor)
        view.tv_dialog_ok.background = okBackground

        val cancelBackground = GradientDrawable()
        cancelBackground.cornerRadius = context.resources.getDimension(R.dimen.sts_dp_4)
        cancelBackground.setStroke(context.resources.getDimension(R.dimen.sts_dp_0_5).toInt(), themeColor)
        cancelBackground.setColor(ContextCompat.getColor(context, R.color.stsColorWhite))
        view.tv_dialog_cancel.background = cancelBackground
        view.tv_dialog_cancel.setTextColor(themeColor)

        // The "no more hints" box starts from the stored flag, but only the cancel branch writes
        // it back.
        val noMoreHints = StsCacheUtil.getPKCacheDialogHintFlag(context)
        view.cb_not_more_hints.isChecked = noMoreHints

        view.tv_min.setOnClickListener {
            onClick(view, it, callback)
        }
        view.tv_max.setOnClickListener {
            onClick(view, it, callback)
        }
        view.iv_add.setOnClickListener {
            onClick(view, it, callback)
        }
        view.iv_subtract.setOnClickListener {
            onClick(view, it, callback)
        }
        view.tv_dialog_ok.setOnClickListener {
            onClick(view, it, callback)
        }
        view.tv_dialog_cancel.setOnClickListener {
            onClick(view, it, callback)
        }
    }

    // Here view is the dialog's root view and clicked is the tapped control, whose id selects the
    // action.
    private fun onClick(view: View, clicked: View, callback: (timeStr: String, stsPKUpdateFlag: Boolean) -> Unit) {
        // Each step branch first restores the theme color on the opposite limit's controls, since
        // any move away from one limit leaves the other reachable. Minus does this even when
        // timeNum is already 0 and nothing else changes.
        when (clicked.id) {
            R.id.tv_min -> {
                view.tv_max.setTextColor(themeColor)
                view.iv_add.setBackgroundColor(themeColor)
                timeNum = 0
                view.tv_time.text = timeNum.toString()
                view.tv_time_tip.text = String.format(
                    clicked.context.getString(R.string.sts_pk_cache_dialog_content),
                    timeNum
                )
                view.tv_min.setTextColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
                view.iv_subtract.setBackgroundColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
            }

            R.id.tv_max -> {
                view.tv_min.setTextColor(themeColor)
                view.iv_subtract.setBackgroundColor(themeColor)
                timeNum = 24
                view.tv_time.text = timeNum.toString()
                view.tv_time_tip.text = String.format(
                    clicked.context.getString(R.string.sts_pk_cache_dialog_content),
                    timeNum
                )
                view.tv_max.setTextColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
                view.iv_add.setBackgroundColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
            }

            // The guard keeps timeNum at 0 or more; for example, 1 becomes 0 and then greys min
            // and minus.
            R.id.iv_subtract -> {
                view.tv_max.setTextColor(themeColor)
                view.iv_add.setBackgroundColor(themeColor)
                if (timeNum > 0) {
                    timeNum--
                    view.tv_time.text = timeNum.toString()
                    view.tv_time_tip.text = String.format(
                        clicked.context.getString(R.string.sts_pk_cache_dialog_content),
                        timeNum
                    )
                    if (timeNum <= 0) {
                        view.tv_min.setTextColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
                        view.iv_subtract.setBackgroundColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
                    }
                }
            }

            // The guard keeps timeNum at 24 or less; for example, 23 becomes 24 and then greys max
            // and plus.
            R.id.iv_add -> {
                view.tv_min.setTextColor(themeColor)
                view.iv_subtract.setBackgroundColor(themeColor)
                if (timeNum < 24) {
                    timeNum++
                    view.tv_time.text = timeNum.toString()
                    view.tv_time_tip.text = String.format(
                        clicked.context.getString(R.string.sts_pk_cache_dialog_content),
                        timeNum
                    )
                    if (timeNum >= 24) {
                        view.tv_max.setTextColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
                        view.iv_add.setBackgroundColor(ContextCompat.getColor(clicked.context, R.color.stsColorGrayDark))
                    }
                }
            }

            // The dialog is dismissed before the callback runs. A choice of 3 hours is reported as
            // "10800", paired with the auto-extension checkbox state.
            R.id.tv_dialog_ok -> {
                alertDialog?.dismiss()
                // hours are reported in seconds
                callback(
                    (timeNum * 60 * 60).toString(),
                    view.cb_auto_extension.isChecked
                )
            }

            // Cancel saves the "no more hints" checkbox and then reports "-1" with false, whatever
            // the chosen hours.
            R.id.tv_dialog_cancel -> {
                alertDialog?.dismiss()
                StsCacheUtil.setPKCacheDialogHintFlag(clicked.context, view.cb_not_more_hints.isChecked)
                callback("-1", false)
            }
        }
    }

    /**
     * These fields are process-wide state of the object and are set by init. alertDialog stays
     * referenced after dismiss until the next init.
     */
    var alertDialog: AlertDialog? = null
    var timeNum = 0
    var themeColor = 0
}

// The views of sts_dialog_private_key, looked up by id on the dialog's root view.
private val View.tv_time: TextView get() = findViewById(R.id.tv_time)
/**
 * Each of these properties runs findViewById again on every access; nothing is cached.
 */
private val View.tv_time_tip: TextView get() = findViewById(R.id.tv_time_tip)
private val View.tv_min: TextView get() = findViewById(R.id.tv_min)
private val View.tv_max: TextView get() = findViewById(R.id.tv_max)
private val View.iv_subtract: ImageView get() = findViewById(R.id.iv_subtract)
private val View.iv_add: ImageView get() = findViewById(R.id.iv_add)
private val View.tv_dialog_ok: TextView get() = findViewById(R.id.tv_dialog_ok)
private val View.tv_dialog_cancel: TextView get() = findViewById(R.id.tv_dialog_cancel)
private val View.cb_not_more_hints: CheckBox get() = findViewById(R.id.cb_not_more_hints)
private val View.cb_auto_extension: CheckBox get() = findViewById(R.id.cb_auto_extension)
