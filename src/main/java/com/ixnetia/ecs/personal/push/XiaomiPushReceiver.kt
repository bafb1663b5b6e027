/*
 * Handles Xiaomi push callbacks: it stores the registration id and turns the JSON in a
 * notification's "msg_content" extra into app actions. Both arrival and click of a notification go
 * through handleNotification, which reads "pushType". While App.instance.userInfo is set, it opens
 * a signing screen through pushSign, posts a logout event, clears the local certificate and
 * re-queries the user, or clears notifications. pushSign splits a URL into a path and query pairs,
 * then picks a Cert activity from the "type" value, polling on a background thread while
 * LaunchActivity is still on top. Every step is written to FileLogger.
 */
package com.ixnetia.ecs.personal.push

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.ui.MainActivity
import com.ixnetia.ecs.personal.ui.launch.LaunchActivity
import com.ixnetia.ecs.personal.ui.scan.CertLoginActivity
import com.ixnetia.ecs.personal.ui.scan.CertSealActivity
import com.ixnetia.ecs.personal.ui.scan.CertSignActivity
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import app.cert.CacheRepository
import app.cert.CertService
import app.cert.FileLogger
import app.network.UserApi
import org.greenrobot.eventbus.EventBus
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; the current user, top activity and cached push id all live in
 * App.instance and CacheRepository.
 */
class XiaomiPushReceiver : PushMessageReceiver() {

    private fun logI(msg: String) {
        FileLogger.log(msg)
    }

    override fun onReceiveRegisterResult(context: Context, cmdMessage: MiPushCommandMessage) {
        // A blank entry separates each callback's log lines from the previous ones.
        logI(" ")
        logI("小米推送 onReceiveRegisterResult")
        val command = cmdMessage.command
        val arguments = cmdMessage.commandArguments
        val cmdArg1 = if (arguments != null && arguments.isNotEmpty()) arguments[0] else null
        // The id is saved only for "register" with resultCode 0. It is the first command argument,
        // or null when the list is null or empty, and is stored under "pushIdXiaomi", the same key
        // onCommandResult writes.
        if ("register" == command && cmdMessage.resultCode == 0L) {
            //保存pUsh的 regId
            val cacheData = CacheData("pushIdXiaomi", cmdArg1)
            CacheRepository.saveCacheData(cacheData)
            logI("mRegId = $cmdArg1")
        } else {
            logI(" 注册失败 ")
        }
    }

    /**
     * 处理消息数据
     */
    private fun handleNotification(context: Context, miPushMessage: MiPushMessage) {
        //基本内容
        logI("content = " + miPushMessage.content)
        //关键消息
        val extra: String? = miPushMessage.extra.get("msg_content")
        // The value is null when the payload has no "msg_content" key, and then only the logging
        // below runs.
        logI("extra = $extra")
        logI("alias = " + miPushMessage.alias)
        logI("category = " + miPushMessage.category)
        logI("description = " + miPushMessage.description)
        logI("messageid = " + miPushMessage.messageId)
        logI("title = " + miPushMessage.title)
        logI("topic = " + miPushMessage.topic)
        logI("useraccount = " + miPushMessage.userAccount)
        logI("messagetype = " + miPushMessage.messageType)
        logI("notifyid = " + miPushMessage.notifyId)
        logI("notifytype = " + miPushMessage.notifyType)
        logI("passthrough = " + miPushMessage.passThrough)

        // A malformed payload or a missing required key such as "pushType", "rtnCode", "phone" or
        // "url" throws JSONException, which is caught below and only logged, so handling stops
        // without acting.
        extra?.let {
            try {
                val extraJson = JSONObject(it)
                val pushType = extraJson.getInt("pushType")
                val userInfo = App.instance.userInfo
                // With no userInfo, the only action for any pushType is clearing notifications.
                if (userInfo != null) {
                    val phoneNum = userInfo.phoneNum
                    when (pushType) {
                        // Here "extrasparam" is a plain string URL; if it is absent, url stays
                        // empty and pushSign returns without acting.
                        2 -> {
                            MiPushClient.clearNotification(context)
                            var url = ""
                            if (extraJson.has("extrasparam")) {
                                url = extraJson.getString("extrasparam")
                            }
                            pushSign(context, url)
                        }
                        // Here "extrasparam" is an object carrying "rtnCode" and the "phone" the
                        // message targets.
                        3 -> {
                            var extrasJson: JSONObject? = null
                            if (extraJson.has("extrasparam")) {
                                extrasJson = extraJson.getJSONObject("extrasparam")
                            }
                            if (extrasJson != null) {
                                val returnCode = extrasJson.getInt("rtnCode")
                                //→是被别的设备挤下线且不是当前用户，不操作
                                val logoutPhoneNum = extrasJson.getString("phone")
                                // Returns when the pushed phone is set and the current phone is
                                // empty or different, while an empty pushed phone always falls
                                // through. For example, pushed "A" with current "B" returns, and
                                // pushed "" with current "B" continues.
                                if (!TextUtils.isEmpty(logoutPhoneNum) && (TextUtils.isEmpty(phoneNum) || logoutPhoneNum != phoneNum)) {
                                    return
                                }

                                // 403 posts a logout event and 412 clears the local certificate;
                                // any other code does nothing.
                                if (returnCode == 403) {
                                    logout()
                                } else if (returnCode == 412) {
                                    unbind(phoneNum, context)
                                }
                            }
                        }
                        // Notifications are cleared only when the current phone is non-empty and
                        // differs from the pushed one; otherwise the notification is left in
                        // place.
                        4 -> {
                            var extrasJson: JSONObject? = null
                            if (extraJson.has("extrasparam")) {
                                extrasJson = extraJson.getJSONObject("extrasparam")
                            }
                            if (extrasJson != null) {
                                //→不是当前用户的推送，清除通知
                                val loginPhoneNum = extrasJson.getString("phone")
                                if (!TextUtils.isEmpty(phoneNum) && loginPhoneNum != phoneNum) {
                                    MiPushClient.clearNotification(context)
                                }
                            }
                        }
                        // Notifications are cleared as soon as the object exists, whether or not
                        // signing proceeds below.
                        5 -> {
                            var extrasJson: JSONObject? = null
                            if (extraJson.has("extrasparam")) {
                                extrasJson = extraJson.getJSONObject("extrasparam")
                            }

                            if (extrasJson != null) {
                                MiPushClient.clearNotification(context)
                                val url = extrasJson.getString("url")
                                val signPhoneNum = extrasJson.getString("phone")
                                //→未指定号码或是当前用户时才跳转签署
                                if (TextUtils.isEmpty(signPhoneNum) || !TextUtils.isEmpty(phoneNum) && signPhoneNum == phoneNum) {
                                    pushSign(context, url)
                                }
                            }
                        }
                    }
                } else {
                    MiPushClient.clearNotification(context)
                }
            } catch (e: JSONException) {
                logI("e.printStackTrace() = " + e.message)
                e.printStackTrace()
            }
        }

    }

    /**
     * Pass-through payloads are only logged, not parsed.
     */
    override fun onReceivePassThroughMessage(context: Context, miPushMessage: MiPushMessage) {
        //透传 收到逻辑
        logI(" ")
        logI("小米推送 onReceivePassThroughMessage")
    }

    /**
     * Runs the same handleNotification as onNotificationMessageArrived, so its actions run on
     * arrival and again on click.
     */
    override fun onNotificationMessageClicked(context: Context, miPushMessage: MiPushMessage) {
        //通知被点击逻辑
        logI(" ")
        logI("小米推送 onNotificationMessageClicked")
        //处理数据
        handleNotification(context, miPushMessage)
    }


    override fun onNotificationMessageArrived(context: Context, miPushMessage: MiPushMessage) {
        //通知直接接收到逻辑
        logI(" ")
        logI("小米推送 onNotificationMessageArrived")
        handleNotification(context, miPushMessage)
    }

    /**
     * Dispatches on the command name. Only "register" changes state, saving the id as
     * onReceiveRegisterResult does, while the other branches just log; an unrecognised command
     * does nothing.
     */
    override fun onCommandResult(context: Context, cmdMessage: MiPushCommandMessage) {
        logI(" ")
        logI("小米推送 onCommandResult")
        val command = cmdMessage.command
        val arguments = cmdMessage.commandArguments
        // Both stay null when there are too few arguments. The second is read only for
        // "accept-time", as the end time.
        var cmdArg1: String? = null
        var cmdArg2: String? = null
        if (arguments != null && arguments.size > 0) {
            cmdArg1 = arguments[0]
        }
        if (arguments != null && arguments.size > 1) {
            cmdArg2 = arguments[1]
        }

        if ("register" == command) {
            if (cmdMessage.resultCode == 0L) {
                //保存pUsh的 regId
                val cacheData = CacheData("pushIdXiaomi", cmdArg1)
                CacheRepository.saveCacheData(cacheData)
            }
        } else if ("set-alias" == command) {
            logI("设置别名")
            if (cmdMessage.resultCode == 0L) {
                logI("mAlias = $cmdArg1")
            } else {
                logI("设置失败")
            }
        } else if ("unset-alias" == command) {
            logI("取消别名")
            if (cmdMessage.resultCode == 0L) {
                logI("mAlias = $cmdArg1")
            } else {
                logI("取消失败")
            }
        } else if ("subscribe-topic" == command) {
            logI("设置订阅主题")
            if (cmdMessage.resultCode == 0L) {
                logI("mTopic = $cmdArg1")
            } else {
                logI("设置失败")
            }
        } else if ("unsubscibe-topic" == command) {
            logI("取消订阅主题")
            if (cmdMessage.resultCode == 0L) {
                logI("mTopic = $cmdArg1")
            } else {
                logI("取消失败")
            }
        } else if ("accept-time" == command) {
            logI("设置免打扰时间")
            if (cmdMessage.resultCode == 0L) {
                logI("mStartTime = $cmdArg1")
                logI("mEndTime = $cmdArg2")
            } else {
                logI("设置失败")
            }
        }
    }

    /**
     * Sets both autoLogout and refreshInfo; what logout actually does is up to the subscribers on
     * the default EventBus.
     */
    private fun logout() {
        val loginEvent = LoginEvent()
        loginEvent.autoLogout = true
        loginEvent.refreshInfo = true
        EventBus.getDefault().post(loginEvent)
    }

    private fun unbind(phoneNum: String, context: Context) {
        // The certificate is cleared before the query, so it is gone even if the request fails.
        CertService.clearLocalCert(context)

        UserApi.queryUserInfo(null, phoneNum) { status, body ->
            if (status == 200) {
                // userInfo is read again inside the callback, so the grade check uses whatever App
                // holds when the response arrives. Only status 200 with grade 1 finishes all
                // activities and restarts MainActivity with updateFlag 1, autoLogout false and an
                // empty UpdateInfo.
                val userInfo = App.instance.userInfo
                if (userInfo != null && userInfo.grade == 1) {
                    App.instance.finishAllActivities()
                    val intent = Intent(context, MainActivity::class.java).apply {
                        putExtra("updateFlag", 1)
                        putExtra("autoLogout", false)
                        putExtra("updateInfo", UpdateInfo())
                        // A receiver's context is not an Activity, so starting an activity from it
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }

            }
        }
    }

    /**
     * 各种签署跳转
     * @param context
     * @param url
     */
    private fun pushSign(context: Context, url: String) {
        if (!TextUtils.isEmpty(url)) {
            // Only the first two "?" pieces are used. For example, "p/sign?type=3&pn=138&x" gives
            // path "p/sign" and pairs type→3 and pn→138, while "x" is skipped for lacking "=". A
            // value keeps everything after its first "=", so "a=b=c" yields a→"b=c".
            val urlParts = url.split("?")
            if (urlParts.size < 2) {
                return
            }
            val path = urlParts[0]
            val params = urlParts[1]
            val paramsArr = params.split("&")
            val keys = arrayListOf<String>()
            val values = arrayListOf<String>()
            for (p in paramsArr) {
                val index = p.indexOf("=")
                if (index < 0) {
                    continue
                }
                keys.add(p.substring(0, index))
                values.add(p.substring(index + 1))
            }
            // Both "type" and "pn" must be present, though only type is read here. keys and values
            // are parallel lists, with index i of one matching index i of the other, and a
            // duplicated key resolves to its first occurrence through indexOf.
            if (keys.contains("type") && keys.contains("pn")) {
                //签署业务类型
                val type = values[keys.indexOf("type")]
                var intent = Intent()
                if (type == "1" || type == "4") {
                    intent.setClass(context, CertSealActivity::class.java)
                } else if (type == "2") {
                    intent.setClass(context, CertLoginActivity::class.java)
                } else if (type == "3" || type == "5") {
                    intent.setClass(context, CertSignActivity::class.java)
                } else {
                    // Any other type, including a missing value match, ends without starting
                    // anything.
                    return
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("keys", keys)
                intent.putExtra("values", values)
                intent.putExtra("url", path)
                //应用仍在启动页时，轮询等待启动完成后再跳转
                var activity = App.instance.topActivity
                if (activity?.javaClass == LaunchActivity::class.java) {
                    logI("App正在启动，推送进入AsyncTask")
                    thread {
                        while (activity?.javaClass == LaunchActivity::class.java) {
                            FileLogger.log("轮询")
                            try {
                                Thread.sleep(500)
                            } catch (e: InterruptedException) {
                                // An interrupt is only printed, and polling continues.
                                e.printStackTrace()
                            }
                            activity = App.instance.topActivity
                        }
                        FileLogger.log("轮询结束")
                        FileLogger.log("跳转SignActivity")
                        // The intent is started through App.instance rather than the receiver's
                        // context once launch has finished.
                        App.instance.startActivity(intent)
                    }
                } else {
                    logI("跳转SignActivity")
                    // No launch screen is on top, so the activity is started at once from the
                    // receiver's context.
                    context.startActivity(intent)
                }
            }
        }
    }
}
