/*
 * Shows toast messages through one shared Toast, so a new message replaces the text, duration and
 * position of the current one instead of stacking. Every public showToast variant goes through
 * show. On the main thread, show creates or reuses mToast. From another thread, it re-posts itself
 * to an Activity's UI thread. cancelToast hides the shared toast.
 */
package com.ixnetia.sts.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

object StsToastUtil {

    @SuppressLint("ShowToast")
    private fun show(context: Context?, text: CharSequence?, duration: Int, gravity: Int?) {
        // A null context or null text shows nothing.
        if (context == null || text == null) return
        fun toastRunnable(context: Context?, text: CharSequence?, duration: Int, gravity: Int?): Runnable {
            return Runnable {
                show(context, text, duration, gravity)
            }
        }
        // Off the main thread, the toast is shown only when context is an Activity, through a
        // Runnable that calls show again on the UI thread; any other context is silently ignored.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (mToast == null) {
                // The application context is used so the shared toast does not hold the caller's
                // Activity.
                mToast = Toast.makeText(context.applicationContext, text, duration)
            }
            mToast?.let {
                it.setText(text)
                it.duration = duration
                // Gravity is applied with zero offsets and stays on the shared toast, so later
                // calls that pass null keep the last gravity.
                gravity?.let { g ->
                    it.setGravity(g, 0, 0)
                }
                it.show()
            }
        } else if (context is Activity) {
            context.runOnUiThread(toastRunnable(context, text, duration, gravity))
        }
    }

    fun cancelToast() {
        mToast?.let {
            it.cancel()
        }
    }

    fun showToast(context: Context?, text: CharSequence?, duration: Int) {
        show(context, text, duration, null)
    }

    fun showToast(context: Context, @StringRes resId: Int, duration: Int) {
        show(context, context.getText(resId), duration, null)
    }

    fun showToast(context: Context?, text: CharSequence?, duration: Int, gravity: Int) {
        show(context, text, duration, gravity)
    }

    fun showToast(context: Context, @StringRes resId: Int, duration: Int, gravity: Int) {
        show(context, context.getText(resId), duration, gravity)
    }

    fun showToastShortTime(context: Context?, text: CharSequence?) {
        show(context, text, Toast.LENGTH_SHORT, null)
    }

    fun showToastLongTime(context: Context?, text: CharSequence?) {
        show(context, text, Toast.LENGTH_LONG, null)
    }

    const val LENGTH_SHORT = Toast.LENGTH_SHORT
    const val LENGTH_LONG = Toast.LENGTH_LONG
    var mToast: Toast? = null
}
