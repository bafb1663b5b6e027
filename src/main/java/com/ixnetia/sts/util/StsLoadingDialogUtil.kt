/*
 * Keeps at most one loading dialog, held in a singleton field. showDialog closes any earlier
 * dialog before it builds and shows a new one. The progress setters update that dialog's bar, and
 * dismissDialog closes it and drops the reference. Each step first checks that the owner activity
 * exists and is not finishing.
 */
package com.ixnetia.sts.util

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.ixnetia.sts.R

object StsLoadingDialogUtil {
    private var dialog: Dialog? = null

    fun dismissDialog() {
        dialog?.apply {
            // If ownerActivity is null, the comparison is false and dismiss is skipped, but the
            // reference below is still cleared.
            if (ownerActivity?.isFinishing == false && isShowing) {
                dismiss()
            }
        }
        dialog = null
    }

    fun setProgress(progress: Int) {
        dialog?.apply {
            // Does nothing when there is no dialog or it is not showing.
            if (ownerActivity?.isFinishing == false && isShowing) {
                val pb: ProgressBar? = findViewById(R.id.loading_dialog_bar)
                pb?.progress = progress
            }
        }
    }

    fun setProgressMax(max: Int) {
        dialog?.apply {
            if (ownerActivity?.isFinishing == false && isShowing) {
                val pb: ProgressBar? = findViewById(R.id.loading_dialog_bar)
                pb?.max = max
            }
        }
    }

    fun showDialog(
        activity: Activity,
        msg: CharSequence,
        cancelAble: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) {
        StsLoadingDialogUtil.dismissDialog()
        dialog = Dialog(activity, R.style.sts_style_loading_dialog).apply {
            setContentView(R.layout.sts_layout_loadingdialog)
            // Must be set, because every isFinishing check in this object reads it.
            ownerActivity = activity
            setCanceledOnTouchOutside(false)
            setCancelable(cancelAble)
            setOnCancelListener(cancelListener)
            val lp = window?.attributes
            lp?.dimAmount = 0.2f
            lp?.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            // An empty message hides the text view instead of showing a blank line.
            if (TextUtils.isEmpty(msg)) {
                val tipTextView: TextView? = findViewById(R.id.loading_dialog_msg)
                tipTextView?.visibility = View.GONE
            } else {
                val tipTextView: TextView? = findViewById(R.id.loading_dialog_msg)
                tipTextView?.text = msg
            }
            if (ownerActivity?.isFinishing == false) {
                show()
            }
        }
    }
}
