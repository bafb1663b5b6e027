// Stand-in for the XG push SDK's receiver base (com.tencent.android.tpush, outside code that can't be
// had here). The SDK hands results to the app's receiver as broadcasts with the actions the manifest
// declares; here the broadcast carries the result object under EXTRA_RESULT (and the error code of a
// registration under EXTRA_ERROR_CODE), and onReceive turns it into the typed callback. deliver is
// that sending side: XGPushManager.registerPush uses it, and so does a test that brings a message.
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.Serializable

abstract class XGPushBaseReceiver : BroadcastReceiver() {

    abstract fun onRegisterResult(context: Context, errorCode: Int, result: XGPushRegisterResult)

    abstract fun onUnregisterResult(context: Context, errorCode: Int)

    abstract fun onSetTagResult(context: Context, errorCode: Int, tagName: String)

    abstract fun onDeleteTagResult(context: Context, errorCode: Int, tagName: String)

    abstract fun onTextMessage(context: Context, message: XGPushTextMessage)

    abstract fun onNotifactionClickedResult(context: Context, result: XGPushClickedResult)

    abstract fun onNotifactionShowedResult(context: Context, result: XGPushShowedResult)

    override fun onReceive(context: Context, intent: Intent) {
        when (val result = intent.getSerializableExtra(EXTRA_RESULT)) {
            is XGPushRegisterResult -> onRegisterResult(context, intent.getIntExtra(EXTRA_ERROR_CODE, 0), result)
            is XGPushTextMessage -> onTextMessage(context, result)
            is XGPushShowedResult -> onNotifactionShowedResult(context, result)
            is XGPushClickedResult -> onNotifactionClickedResult(context, result)
        }
    }

    companion object {
        const val ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE"
        const val ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK"
        const val EXTRA_RESULT = "result"
        const val EXTRA_ERROR_CODE = "errorCode"

        /** Broadcasts a message or result to this app's receivers: text messages as PUSH_MESSAGE, the rest as FEEDBACK. */
        @JvmStatic
        fun deliver(context: Context, result: Serializable, errorCode: Int = 0) {
            val action = if (result is XGPushTextMessage) ACTION_PUSH_MESSAGE else ACTION_FEEDBACK
            context.sendBroadcast(
                Intent(action).setPackage(context.packageName)
                    .putExtra(EXTRA_RESULT, result)
                    .putExtra(EXTRA_ERROR_CODE, errorCode)
            )
        }
    }
}
