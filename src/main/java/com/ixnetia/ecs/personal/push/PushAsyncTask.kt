/*
 * Waits on a background thread until the app's top activity is no longer LaunchActivity, checking
 * every 500 ms and logging each check, then starts the intent given to the constructor. The
 * background result is always null and is not used.
 */
package com.ixnetia.ecs.personal.push

import android.content.Intent
import android.os.AsyncTask

import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.ui.launch.LaunchActivity

import app.cert.FileLogger

class PushAsyncTask(val intent: Intent) : AsyncTask<String, Int, String>() {

    override fun doInBackground(vararg params: String?): String? {
        //轮询
        while (true) {
            val activity = App.instance.topActivity ?: throw NullPointerException()
            if (activity.javaClass == LaunchActivity::class.java) {
                FileLogger.log("轮询")
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            } else {
                FileLogger.log("轮询结束")
                break
            }
        }
        return null
    }

    /**
     * This runs on the main thread only after the loop breaks, so the intent is started once
     * LaunchActivity has left the top.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        FileLogger.log("跳转SignActivity")
        App.instance.startActivity(intent)
    }
}
