/*
 * Receives Tencent push callbacks, writes every field they carry to FileLogger, and acts on three
 * of them. A non-empty registration token is saved as the cache entry "pushIdTencent". Shown and
 * clicked notifications both hand their custom content to handleNotification, which reads
 * data.pushType and, only while a user is logged in, opens a certificate screen, posts a
 * forced-logout event, unbinds the device or clears the notification tray. pushSign turns a
 * query-string URL into parallel key and value lists for the target activity, and when the launch
 * screen is on top it waits on a background thread before starting it.
 */
package com.ixnetia.ecs.personal.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.cert.CacheRepository
import app.cert.CertService
import app.cert.FileLogger
import app.network.UserApi
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.ui.MainActivity
import com.ixnetia.ecs.personal.ui.launch.LaunchActivity
import com.ixnetia.ecs.personal.ui.scan.CertLoginActivity
import com.ixnetia.ecs.personal.ui.scan.CertSealActivity
import com.ixnetia.ecs.personal.ui.scan.CertSignActivity
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * 腾讯信鸽Push广播
 */
class TencentPushReceiver : XGPushBaseReceiver() {

    /**
     * Tag, text-message and unregister results are only logged; their error codes change no state.
     */
    override fun onDeleteTagResult(context: Context, errorCode: Int, tagName: String) {
        logI(" ")
        logI("腾讯推送 onDeleteTagResult")
        logI("errorCode = $errorCode")
        logI("tagName = $tagName")
    }

    override fun onNotifactionClickedResult(context: Context, xgPushClickedResult: XGPushClickedResult) {
        logI(" ")
        logI("腾讯推送 onNotifactionClickedResult")
        logI("Title = ${xgPushClickedResult.title}")
        logI("Content = ${xgPushClickedResult.content}")
        val customContent = xgPushClickedResult.customContent
        logI("CustomContent = $customContent")
        logI("PushChannel = ${xgPushClickedResult.pushChannel}")
        logI("ActivityName = ${xgPushClickedResult.activityName}")
        logI("MsgId = ${xgPushClickedResult.msgId}")
        logI("ActionType = ${xgPushClickedResult.actionType}")
        logI("NotificationActionType = ${xgPushClickedResult.notificationActionType}")
        // Clicked and shown callbacks run the same handling, so a message that is first shown and
        // then clicked goes through handleNotification each time.
        handleNotification(context, customContent)
    }

    override fun onNotifactionShowedResult(context: Context, xgPushShowedResult: XGPushShowedResult) {
        logI(" ")
        logI("腾讯推送 onNotifactionShowedResult")
        logI("Title = ${xgPushShowedResult.title}")
        logI("Content = ${xgPushShowedResult.content}")
        val customContent = xgPushShowedResult.customContent
        logI("CustomContent = $customContent")
        logI("PushChannel = ${xgPushShowedResult.pushChannel}")
        logI("Activity = ${xgPushShowedResult.activity}")
        logI("MsgId = ${xgPushShowedResult.msgId}")
        logI("NotifactionId = ${xgPushShowedResult.notifactionId}")
        logI("NotificationActionType = ${xgPushShowedResult.notificationActionType}")
        handleNotification(context, customContent)
    }

    override fun onRegisterResult(context: Context, errorCode: Int, xgPushRegisterResult: XGPushRegisterResult) {
        logI(" ")
        logI("腾讯推送 onRegisterResult")
        logI("errorCode = $errorCode")
        logI("Account = ${xgPushRegisterResult.account}")
        logI("DeviceId = ${xgPushRegisterResult.deviceId}")
        val token = xgPushRegisterResult.token
        logI("Token = $token")
        logI("OtherPushToken = ${xgPushRegisterResult.otherPushToken}")
        logI("AccessId = ${xgPushRegisterResult.accessId}")
        logI("PushChannel = ${xgPushRegisterResult.pushChannel}")
        logI("Ticket = ${xgPushRegisterResult.ticket}")
        logI("TicketType = ${xgPushRegisterResult.ticketType}")
        // A null or empty token is not saved, and this callback then touches no cached value.
        if (!TextUtils.isEmpty(token)) {
            CacheRepository.saveCacheData(CacheData("pushIdTencent", token))
        }
    }

    override fun onSetTagResult(context: Context, errorCode: Int, tagName: String) {
        logI(" ")
        logI("腾讯推送 onSetTagResult")
        logI("errorCode = $errorCode")
        logI("tagName = $tagName")
    }

    override fun onTextMessage(context: Context, xgPushTextMessage: XGPushTextMessage) {
        logI(" ")
        logI("腾讯推送 onTextMessage")
        logI("Title = ${xgPushTextMessage.title}")
        logI("Content = ${xgPushTextMessage.content}")
        logI("CustomContent = ${xgPushTextMessage.customContent}")
        logI("PushChannel = ${xgPushTextMessage.pushChannel}")
    }

    override fun onUnregisterResult(context: Context, errorCode: Int) {
        logI(" ")
        logI("腾讯推送 onUnregisterResult")
        logI("errorCode = $errorCode")
    }

    private fun logI(text: String) {
        FileLogger.log(text)
    }

    /**
     * 处理通知
     */
    private fun handleNotification(context: Context, customContent: String) {
        try {
            // customContent must parse as a JSON object holding object "data" with int "pushType";
            // any JSONException here or in the branches below, such as a missing "phone", is
            // caught at the end and stops the handling at that point.
            val data = JSONObject(customContent).getJSONObject("data")
            val pushType = data.getInt("pushType")
            // 获取当前登录用户，为空即未登录
            val userInfo = App.instance.userInfo
            // With no logged-in user, every pushType only clears the tray; with a user, pushType
            // values other than 2 to 5 do nothing.
            if (userInfo != null) {
                val phoneNum = userInfo.phoneNum
                // 消息类型为签名推送，且当前状态为登陆状态
                if (pushType == 2) {
                    // 先清除通知栏
                    dismissNotification(context)
                    // 跳转签名界面
                    val url =
                            if (data.has("extrasparam"))
                                data.getString("extrasparam")
                            else
                                ""
                    pushSign(context, url)
                } else if (pushType == 3) {
                    // 被迫下线
                    var json: JSONObject? = null
                    if (data.has("extrasparam"))
                        json = data.getJSONObject("extrasparam")
                    if (json != null) {
                        val rtnCode = json.getInt("rtnCode")
                        val phone = json.getString("phone")
                        if ((TextUtils.isEmpty(phone) || (!TextUtils.isEmpty(phoneNum) && phone == phoneNum))) {
                            // 登陆失败
                            if (rtnCode == 403) {
                                logout()
                            }
                            // 解绑设备
                            else if (rtnCode == 412) {
                                unbind(phoneNum, context)
                            }
                        }
                    }
                } else if (pushType == 4) {
                    var json: JSONObject? = null
                    if (data.has("extrasparam"))
                        json = data.getJSONObject("extrasparam")
                    if (json != null) {
                        val phone = json.getString("phone")
                        // Type 4 clears the tray only when a local phone exists and the pushed one
                        // differs; a matching phone or an empty local phone leaves it.
                        if (!TextUtils.isEmpty(phoneNum) && phone != phoneNum) {
                            // 其他账号登录时，之前未接收的签名通知清除掉
                            dismissNotification(context)
                        }
                    }
                } else if (pushType == 5) {
                    var json: JSONObject? = null
                    if (data.has("extrasparam"))
                        json = data.getJSONObject("extrasparam")
                    if (json != null) {
                        // 消除通知栏全部通知
                        dismissNotification(context)
                        // 判断签名消息的手机号是否匹配本地登陆账号
                        val url = json.getString("url")
                        val phone = json.getString("phone")
                        if (TextUtils.isEmpty(phone) || (!TextUtils.isEmpty(phoneNum) && phone == phoneNum)) {
                            pushSign(context, url)
                        }
                    }
                }
            } else {
                // 消除通知栏全部通知
                dismissNotification(context)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 解绑设备
     */
    private fun unbind(phone: String, context: Context) {
        // 清除本地证书信息
        CertService.clearLocalCert(context)
        // 刷新登陆账号类型
        UserApi.queryUserInfo(null, phone) { code, _ ->
            if (code == 200) {
                // This runs in the queryUserInfo callback after local certificates are already
                // cleared; only a 200 reply with a user of grade 1 restarts MainActivity, and
                // other codes or grades leave the screens as they are.
                val userInfo = App.instance.userInfo
                if (userInfo != null && userInfo.grade == 1) {
                    App.instance.finishAllActivities()
                    val newIntent = Intent(context, MainActivity::class.java)
                    newIntent.putExtra("updateFlag", 1)
                    newIntent.putExtra("autoLogout", false)
                    newIntent.putExtra("updateInfo", UpdateInfo())
                    // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK,
                    // because there is no calling activity task.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(newIntent)
                }
            }
        }
    }

    /**
     * 被迫下线
     */
    private fun logout() {
        // Only posts a LoginEvent with autoLogout and refreshInfo set on the default EventBus;
        // this method clears no user state itself.
        val loginEvent = LoginEvent()
        loginEvent.autoLogout = true
        loginEvent.refreshInfo = true
        EventBus.getDefault().post(loginEvent)
    }

    /**
     * 跳转到签名界面
     */
    private fun pushSign(context: Context, url: String) {
        // The URL is read as base?k=v&k=v. For example, "a?type=3&pn=9" gives urlBase "a", keys
        // [type, pn] and values [3, 9], and opens CertSignActivity. A URL without "?" opens nothing,
        // and a pair without "=" is skipped.
        if (!TextUtils.isEmpty(url)) {
            // Only the text between the first and second "?" is parsed: "a?type=3?x" yields
            // urlBase "a" and pairs from "type=3" alone.
            val splitUrl = url.split("?")
            if (splitUrl.size < 2) {
                return
            }
            val urlBase = splitUrl[0]
            val keyValues = splitUrl[1]
            val pairs = keyValues.split("&")
            val keys = ArrayList<String>()
            val values = ArrayList<String>()
            for (pair in pairs) {
                val index = pair.indexOf("=")
                if (index < 0) {
                    continue
                }
                keys.add(pair.substring(0, index))
                // Only the first "=" splits, so "pn=a=b" gives value "a=b"; keys and values stay
                // index-aligned because both are added together.
                values.add(pair.substring(index + 1))
            }
            // Both "type" and "pn" must be present; with a repeated key the first occurrence wins,
            // so "type=2&type=3" opens CertLoginActivity.
            if (keys.contains("type") && keys.contains("pn")) {
                val type = values[keys.indexOf("type")]
                val newIntent = Intent()
                // 跳到盖章界面
                if (type == "1" || type == "4") {
                    newIntent.setClass(context, CertSealActivity::class.java)
                }
                // 跳到单证书登录界面
                else if (type == "2") {
                    newIntent.setClass(context, CertLoginActivity::class.java)
                }
                // 跳到签名界面
                else if (type == "3" || type == "5") {
                    newIntent.setClass(context, CertSignActivity::class.java)
                } else {
                    return
                }
                // The full keys and values lists, type and pn included, go out as extras with
                // urlBase; the NEW_TASK flag lets either the receiver or the application context
                // start it.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                newIntent.putExtra("keys", keys)
                newIntent.putExtra("values", values)
                newIntent.putExtra("url", urlBase)
                // 判断当前最上层是否是启动界面
                var topActivity = App.instance.topActivity
                // While LaunchActivity is on top, a new thread re-reads topActivity every 500 ms
                // and starts the target through App.instance once another activity, or none, is on
                // top; an interrupted sleep is only printed and polling continues.
                if (topActivity?.javaClass == LaunchActivity::class.java) {
                    logI("App正在启动，推送进入AsyncTask")
                    thread {
                        while (topActivity?.javaClass == LaunchActivity::class.java) { // 如果最上层是启动权限申请界面，延时循环等待
                            FileLogger.log("轮询")
                            try {
                                Thread.sleep(500)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                            topActivity = App.instance.topActivity
                        }
                        FileLogger.log("轮询结束")
                        FileLogger.log("跳转SignActivity")
                        App.instance.startActivity(newIntent)
                    }
                } else {
                    logI("跳转Activity")
                    // Any other top activity, or none, starts the target at once from the
                    // receiver's context.
                    context.startActivity(newIntent)
                }
            }
        }
    }


    /**
     * cancelAll removes every notification this app has posted, not only the one that triggered
     * the call.
     */
    private fun dismissNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancelAll()
    }

}
