package com.ixnetia.ecs.personal.push

import android.content.Intent
import android.os.AsyncTask

import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.ui.launch.LaunchActivity

import lib.app.core.common.util.LogUtil

/**
 * Waits on a background thread until the launch screen is no longer in front, then starts the held
 * intent from the application.
 */
class PushAsyncTask(val intent: Intent) : AsyncTask<String, Int, String>() {

    override fun doInBackground(vararg params: String?): String? {
        //轮询
        while (true) {
            val activity = App.instance.currentActivity ?: throw NullPointerException()
            // Polls every 500 ms while the launch screen is in front. Any other activity ends the
            // wait.
            if (activity.javaClass == LaunchActivity::class.java) {
                LogUtil.debug("轮询")
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            } else {
                LogUtil.debug("轮询结束")
                break
            }
        }
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        LogUtil.debug("跳转SignActivity")
        App.instance.startActivity(intent)
    }
}
