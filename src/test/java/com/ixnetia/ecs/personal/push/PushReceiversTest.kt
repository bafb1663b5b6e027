/*
 * Shares one set of push-handling tests between two receivers. The abstract class holds the cases,
 * and each subclass only implements deliver, wrapping a payload of pushType and extrasparam the
 * way its SDK delivers messages. Before each test the app is signed in with the subclass's phone.
 * push posts a notification, delivers the payload, then idles the main looper so that started
 * activities and cleared notifications can be seen. The cases cover the push id sent at login,
 * sign links, forced logout, certificate unbinding, and when notifications get cleared.
 */
package com.ixnetia.ecs.personal.push

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.LoginEvents
import app.RecordingView
import app.StandIn
import app.StandIn.await
import app.account.api.AccountApi
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.ui.MainActivity
import com.ixnetia.ecs.personal.ui.scan.CertSealActivity
import com.ixnetia.ecs.personal.ui.scan.CertSignActivity
import com.ixnetia.sts.api.StsApi
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushShowedResult
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The receivers' jobs, the same for both push services: each subclass brings its pushes as its SDK does. */
abstract class PushReceiverTest(private val idKey: String, private val idIndex: Int, private val phone: String) {

    protected val app = App.instance
    /**
     * A shadow of the notification manager, so tests can see which notifications remain after a
     * push.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Delivers a notification's payload {"pushType", "extrasparam"} the way this push service does. */
    abstract fun deliver(payload: JSONObject)

    @Before
    fun signedInWithANotification() {
        StandIn.signedOut()
        app.updateUserInfo(UserInfo(null, true, "", "", phone, 3))
    }

    private fun push(pushType: Int, extras: Any) {
        // A notification is posted before each delivery so a test can tell whether the receiver
        // cleared it.
        app.getSystemService(NotificationManager::class.java).notify(1, Notification())
        deliver(JSONObject().put("pushType", pushType).put("extrasparam", extras))
        // Runs whatever the receiver posted to the main thread before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds the extrasparam object for push types that name a target phone, with any further
     * fields added to it.
     */
    private fun forPhone(phone: String, vararg more: Pair<String, Any>) = JSONObject(mapOf("phone" to phone, *more))

    /**
     * Robolectric hands each started intent out once, so every call sees only activities started
     * since the previous call; null means none were started.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun theIdRegisteredAtStartIsSentAtLogin() {
        CacheRepository.saveCacheData(CacheData(idKey, ""))
        shadowOf(Looper.getMainLooper()).idle()
        // The id cached once the looper has run must not be empty; it is the value that login has
        // to send.
        val id = CacheRepository.getCacheValue(idKey)
        assertTrue(id.isNotEmpty())

        StandIn.online()
        val view = RecordingView()
        AccountApi.sendVerifyCode(view, 1, phone, "3")
        await { "select 1" in view.calls }
        AccountApi.login(view, 2, phone, StandIn.server.lastSmsCode(phone)!!)
        await { "select 2" in view.calls }
        // The server keeps the push ids comma-joined, and this service's id sits at idIndex: 0 for
        // one subclass and 1 for the other.
        assertEquals(id, StandIn.server.users[phone]!!.pushIds.split(",")[idIndex])
    }

    @Test
    fun signLinksOpenTheirScreenForThisPhoneOnly() {
        // Type 2 carries the link as a plain string. Its type, pn and qcid values become the
        // values extra in that order, and the url extra is the link without its query.
        push(2, "http://online.example:88/qrcode/sign?type=1&pn=7&qcid=42")
        val seal = started()!!
        assertEquals(CertSealActivity::class.java.name, seal.component!!.className)
        assertEquals(arrayListOf("1", "7", "42"), seal.getStringArrayListExtra("values"))
        assertEquals("http://online.example:88/qrcode/sign", seal.getStringExtra("url"))
        // Opening the screen also clears the posted notification.
        assertTrue(notifications.allNotifications.isEmpty())

        // Type 5 carries a phone and url in an object; for another phone, no screen opens.
        push(5, forPhone("13900000199", "url" to "http://online.example:88/qrcode/sign?type=3&pn=7"))
        assertNull(started())
        push(5, forPhone(phone, "url" to "http://online.example:88/qrcode/sign?type=3&pn=7"))
        assertEquals(CertSignActivity::class.java.name, started()!!.component!!.className)

        // A link without query parameters opens nothing.
        push(2, "http://online.example:88/qrcode/sign")
        assertNull(started())
        // A parameter without a value is left out of the keys extra.
        push(2, "http://online.example:88/qrcode/sign?type=3&pn=7&sealed")
        assertEquals(arrayListOf("type", "pn"), started()!!.getStringArrayListExtra("keys"))
    }

    @Test
    fun aLoginElsewhereLogsOutAndAnUnbindClearsTheCertificate() {
        val events = LoginEvents()
        // Type 3 with rtnCode 403 for this phone must post exactly one forced-logout event.
        push(3, forPhone(phone, "rtnCode" to 403))
        assertTrue(events.events.single().autoLogout)

        signedInWithANotification() // a screen an earlier test left on the EventBus may have logged out on that event
        StandIn.loggedIn(phone, grade = 1)
        StandIn.installCertificate(Robolectric.buildActivity(Activity::class.java).setup().get())
        // rtnCode 412 must delete the local certificate, bring the app's grade back to the
        // server's 1, and start MainActivity with updateFlag 1.
        push(3, forPhone("", "rtnCode" to 412))
        assertFalse(StsApi.isLocalCertExist(app))
        await { app.userInfo!!.grade == 1 }
        val main = started()!!
        assertEquals(MainActivity::class.java.name to 1, main.component!!.className to main.getIntExtra("updateFlag", 0))
    }

    @Test
    fun notificationsAreClearedForAnotherPhoneOrWhenSignedOut() {
        // Type 4 for this phone keeps the notification, while type 4 for another phone clears it.
        push(4, forPhone(phone))
        assertEquals(1, notifications.allNotifications.size)
        push(4, forPhone("13900000199"))
        assertTrue(notifications.allNotifications.isEmpty())

        // Once signed out, a sign link neither opens a screen nor leaves a notification behind.
        CacheRepository.logout(app.userInfo!!)
        push(2, "http://online.example:88/qrcode/sign?type=1&pn=7")
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(started())
    }
}

@RunWith(RobolectricTestRunner::class)
class TencentPushReceiverTest : PushReceiverTest("pushIdTencent", 0, "13900000190") {
    /**
     * Puts the payload under data in the custom content of a shown result.
     */
    override fun deliver(payload: JSONObject) =
        XGPushBaseReceiver.deliver(app, XGPushShowedResult(customContent = JSONObject().put("data", payload).toString()))
}

@RunWith(RobolectricTestRunner::class)
class XiaomiPushReceiverTest : PushReceiverTest("pushIdXiaomi", 1, "13900000191") {
    /**
     * Passes the payload as msg_content in the message's extra map, through the message-arrived
     * action.
     */
    override fun deliver(payload: JSONObject) = PushMessageReceiver.deliver(app, PushMessageReceiver.ACTION_MESSAGE_ARRIVED,
        MiPushMessage(extra = mapOf("msg_content" to payload.toString())))
}
