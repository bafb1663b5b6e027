// Stand-in for the MiPush SDK's client (com.xiaomi.mipush.sdk, outside code that can't be had here):
// registerPush gives this install a new regId and hands it to the app's PushMessageReceiver as the
// SDK does, as a "register" command result with code 0 and the regId as its argument;
// clearNotification removes the app's notifications.
package com.xiaomi.mipush.sdk

import android.app.NotificationManager
import android.content.Context
import java.util.UUID

object MiPushClient {

    const val COMMAND_REGISTER = "register"

    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        val regId = UUID.randomUUID().toString().replace("-", "")
        PushMessageReceiver.deliver(
            context, PushMessageReceiver.ACTION_RECEIVE_MESSAGE,
            MiPushCommandMessage(COMMAND_REGISTER, listOf(regId), 0)
        )
    }

    @JvmStatic
    fun clearNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }
}
