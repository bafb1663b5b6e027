// Stand-in for the MiPush SDK's receiver base (com.xiaomi.mipush.sdk, outside code that can't be had
// here). The SDK hands the app's receiver its messages as broadcasts with the actions the manifest
// declares; here the broadcast carries a MiPushMessage or MiPushCommandMessage under EXTRA_MESSAGE,
// and onReceive turns it into the callback: a command result (a registration also as
// onReceiveRegisterResult), a message that arrived (MESSAGE_ARRIVED), one passed through, or one
// clicked (RECEIVE_MESSAGE). deliver is that sending side: MiPushClient.registerPush uses it, and so
// does a test that brings a message.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.Serializable

abstract class PushMessageReceiver : BroadcastReceiver() {

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}

    open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}

    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {}

    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}

    override fun onReceive(context: Context, intent: Intent) {
        when (val message = intent.getSerializableExtra(EXTRA_MESSAGE)) {
            is MiPushCommandMessage -> {
                if (message.command == MiPushClient.COMMAND_REGISTER) onReceiveRegisterResult(context, message)
                onCommandResult(context, message)
            }
            is MiPushMessage -> when {
                intent.action == ACTION_MESSAGE_ARRIVED -> onNotificationMessageArrived(context, message)
                message.passThrough == 1 -> onReceivePassThroughMessage(context, message)
                else -> onNotificationMessageClicked(context, message)
            }
        }
    }

    companion object {
        const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
        const val ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED"
        const val EXTRA_MESSAGE = "message"

        /** Broadcasts a message or command result to this app's receivers under the given action. */
        @JvmStatic
        fun deliver(context: Context, action: String, message: Serializable) {
            context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(EXTRA_MESSAGE, message))
        }
    }
}
