// Stand-ins for the XG push SDK's message and result classes (com.tencent.android.tpush, outside code
// that can't be had here), with the members the app's receiver reads. customContent is the JSON the
// server attaches to a push.
package com.tencent.android.tpush

import java.io.Serializable

class XGPushRegisterResult(
    val token: String,
    val accessId: Long = 0,
    val deviceId: String? = null,
    val account: String? = null,
    val otherPushToken: String? = null,
    val pushChannel: Int = 0,
    val ticket: String? = null,
    val ticketType: Int = 0,
) : Serializable

class XGPushTextMessage(
    val title: String = "",
    val content: String = "",
    val customContent: String = "",
    val pushChannel: Int = 0,
) : Serializable

class XGPushShowedResult(
    val title: String = "",
    val content: String = "",
    val customContent: String = "",
    val msgId: Long = 0,
    val notifactionId: Int = 0,
    val activity: String? = null,
    val pushChannel: Int = 0,
    val notificationActionType: Int = 0,
) : Serializable

class XGPushClickedResult(
    val title: String = "",
    val content: String = "",
    val customContent: String = "",
    val msgId: Long = 0,
    val activityName: String? = null,
    val actionType: Long = 0,
    val pushChannel: Int = 0,
    val notificationActionType: Int = 0,
) : Serializable
