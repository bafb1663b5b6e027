// Stand-ins for the MiPush SDK's message classes (com.xiaomi.mipush.sdk, outside code that can't be
// had here), with the members the app's receiver reads. extra holds the key-value pairs the server
// attaches to a push; passThrough is 1 for a pass-through message, 0 for a notification.
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushCommandMessage(
    val command: String,
    val commandArguments: List<String>?,
    val resultCode: Long,
) : Serializable

class MiPushMessage(
    val content: String = "",
    val extra: Map<String, String> = emptyMap(),
    val title: String = "",
    val description: String = "",
    val messageId: String = "",
    val messageType: Int = 0,
    val notifyId: Int = 0,
    val notifyType: Int = 0,
    val passThrough: Int = 0,
    val alias: String? = null,
    val topic: String? = null,
    val userAccount: String? = null,
    val category: String? = null,
) : Serializable
