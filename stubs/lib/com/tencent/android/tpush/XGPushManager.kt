// Stand-in for the XG push SDK's manager (com.tencent.android.tpush, outside code that can't be had
// here): registerPush gives this install a new device token and hands it to the app's
// XGPushBaseReceiver as the SDK does, in a FEEDBACK broadcast with error code 0.
package com.tencent.android.tpush

import android.content.Context
import java.util.UUID

object XGPushManager {

    @JvmStatic
    fun registerPush(context: Context) {
        val token = UUID.randomUUID().toString().replace("-", "")
        XGPushBaseReceiver.deliver(context, XGPushRegisterResult(token))
    }
}
