/*
 * Keeps at most one loading dialog for the whole app in a shared field. show dismisses any earlier
 * dialog before it builds a new one for the given activity. dismiss closes the dialog only while
 * its owner activity is not finishing and the dialog is showing, and it always clears the
 * reference afterwards.
 */
package app.cert

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.ixnetia.ecs.personal.R

object LoadingDialog {

    private var dialog: Dialog? = null

    fun show(
        activity: Activity, msg: CharSequence, isCanCanceled: Boolean,
        onCancelListener: DialogInterface.OnCancelListener?
    ) {
        dismiss()
        dialog = Dialog(activity, R.style.LoadingDialogTheme)
        dialog?.let {
            it.setContentView(R.layout.layout_loading_dialog)
            // Recorded so that dismiss can check whether the owner is finishing before it closes
            // the dialog.
            it.ownerActivity = activity
            it.setCanceledOnTouchOutside(false)
            //设置能否点击返回键取消对话框
            it.setCancelable(isCanCanceled)
            it.setOnCancelListener(onCancelListener)
            val lp: WindowManager.LayoutParams? = it.window?.attributes
            lp?.dimAmount = 0.2f
            lp?.gravity = Gravity.CENTER
            // An empty message hides the text view, which leaves only the layout's loading
            // indicator.
            if (TextUtils.isEmpty(msg)) {
                //如果文字提示为空，则TextView不显示
                val loadingMsgText = it.findViewById<TextView>(R.id.loading_dialog_msg)
                loadingMsgText?.visibility = View.GONE
            } else {
                val loadingMsgText = it.findViewById<TextView>(R.id.loading_dialog_msg)
                loadingMsgText?.text = msg
            }
            it.show()
        }
    }

    /**
     * 关闭加载dialog
     */
    fun dismiss() {
        dialog?.let {
            // If the owner is finishing, the dialog is not dismissed here, but the reference is
            // still cleared below.
            it.ownerActivity?.let { owner ->
                if (!owner.isFinishing && it.isShowing) {
                    it.dismiss()
                }
            }
        }
        dialog = null
    }

}
