/*
 * Holds app-wide state that other code reads through App.instance. The first piece is the
 * logged-in user, loaded from CacheRepository at start. The second is the list of live activities
 * with the topmost one, kept by ActivityTracker from lifecycle callbacks. onCreate also starts
 * StsApi with keys from string resources and registers both push services.
 */
package com.ixnetia.ecs.personal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.sts.api.StsApi
import com.tencent.android.tpush.XGPushManager
import com.xiaomi.mipush.sdk.MiPushClient

class App : Application() {

    // 当前登录用户
    var userInfo: UserInfo? = null
        private set

    // 最上层的Activity（推送线程也会读取）
    @Volatile
    var topActivity: Activity? = null
        private set

    private val activities = ArrayList<Activity>()

    override fun onCreate() {
        super.onCreate()
        // Assigned before every other step of onCreate, so App.instance is ready when later code
        // reads it.
        instance = this
        registerActivityLifecycleCallbacks(ActivityTracker())
        userInfo = CacheRepository.getLoggedInUser()
        StsApi.init(this, getString(R.string.sts_base_url), getString(R.string.sts_app_key), getString(R.string.sts_secret_key))
        // 推送注册：各推送的 token 由 TencentPushReceiver / XiaomiPushReceiver 保存，登录时上传
        XGPushManager.registerPush(this)
        MiPushClient.registerPush(this, getString(R.string.mipush_app_id), getString(R.string.mipush_app_key))
    }

    /**
     * 更新当前用户：保存为已登录用户；换了手机号时，原用户记为未登录。null 表示注销。
     */
    fun updateUserInfo(user: UserInfo?) {
        val old = userInfo
        // A null user skips all saving and only clears the in-memory userInfo. Say old user A is
        // replaced by user B with another phone number: A is saved with loginStatus false, then B
        // is saved. With the same phone number, only the new user is saved.
        if (user != null) {
            if (old != null && old.phoneNum != user.phoneNum) {
                old.loginStatus = false
                CacheRepository.saveUserInfo(old)
            }
            CacheRepository.saveUserInfo(user)
        }
        userInfo = user
    }

    fun finishAllActivities() {
        // Walks a copy, because onActivityDestroyed removes entries from the list.
        ArrayList(activities).forEach { it.finish() }
    }

    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activities.add(activity)
            topActivity = activity
        }

        override fun onActivityResumed(activity: Activity) {
            topActivity = activity
        }

        override fun onActivityDestroyed(activity: Activity) {
            activities.remove(activity)
            // Only when the top activity itself goes; the most recently created survivor takes
            // over, or null once none is left.
            if (topActivity === activity) {
                topActivity = activities.lastOrNull()
            }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
