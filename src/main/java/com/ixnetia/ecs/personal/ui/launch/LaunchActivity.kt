/*
 * Waits half a second on a background thread, then on the UI thread asks UpdateRequest for update
 * info for the current user's phone, passing this activity as the UpdateCallback. Both callbacks
 * record the result in updateInfo, updateFlag and autoLogout and then route: fingerprint login if
 * the cached useFingerprint flag is set, otherwise the gesture check if a gesture password is
 * cached, otherwise straight to MainActivity. Results from those screens return through
 * onActivityResult, which opens MainActivity with the recorded update state and the launch uri,
 * routes again, or ends the launch.
 */
package com.ixnetia.ecs.personal.ui.launch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import app.account.api.UpdateRequest
import app.callback.UpdateCallback
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.ui.MainActivity
import kotlin.concurrent.thread

class LaunchActivity : BaseActivity(), UpdateCallback {

    /**
     * Null after an update error; otherwise holds the last update info, which goToMain forwards to
     * MainActivity.
     */
    private var updateInfo: UpdateInfo? = null
    //1-更新出错 2-获取到更新信息 3-更新返回code为365
    private var updateFlag = 0
    private var autoLogout = false
    private var dataUri: Uri? = null

    /**
     * The two request codes tell onActivityResult which screen is returning its result.
     */
    private val gestureRequestCode = 1
    private val loginRequestCode = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        //延时执行
        thread {
            try {
                //延时500毫秒
                Thread.sleep(500)
                runOnUiThread {
                    val user = getCurrentUser()
                    // With no logged-in user, an empty phone string is sent with the update
                    // request.
                    val currentPhone = user?.phoneNum ?: ""
                    UpdateRequest.requestUpdate(this, currentPhone)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        //启动时携带的uri
        dataUri = intent.data
    }

    //更新失败从code判断是否auto logout
    override fun onUpdateError(code: Int, msg: String) {
        updateFlag = 1
        updateInfo = null
        // Only codes 403 and 411 set autoLogout; any other error code leaves it false, and
        // goToMain forwards that value.
        autoLogout = code == 403 || code == 411
        routeToNextScreen()
    }

    override fun onUpdate(code: Int, updateInfo: UpdateInfo) {
        autoLogout = false
        this.updateInfo = updateInfo
        // For example, code 365 gives flag 3 and any other success code gives 2.
        updateFlag = when (code) {
            365 -> {
                3
            }
            else -> {
                2
            }
        }
        routeToNextScreen()
    }

    override fun refreshData() {

    }

    private fun routeToNextScreen() {
        // Fingerprint takes priority: with both set, LoginAppActivity opens first, and the gesture
        // check is then reached only from within it.
        if (CacheRepository.getCacheBoolean("useFingerprint")) {
            startActivityForResult(Intent(this, LoginAppActivity::class.java), loginRequestCode)
        } else {
            if (!TextUtils.isEmpty(CacheRepository.getCacheValue("gesturePwd"))) {
                startActivityForResult(
                    Intent(this, ValidateGestureActivity::class.java),
                    gestureRequestCode
                )
            } else {
                goToMain()
            }
        }
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Forwards the launch uri, which is null when the activity was started without data.
        intent.data = dataUri
        intent.putExtra("updateFlag", updateFlag)
        intent.putExtra("autoLogout", autoLogout)
        intent.putExtra("updateInfo", updateInfo)
        startActivity(intent)
        // Finishing removes the launch screen, so pressing back in MainActivity does not return
        // here.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On cancel, routing runs again. LoginAppActivity clears useFingerprint when the user
        // switches to gesture, so the next pass opens the gesture check. If the flag is still set,
        // the user went back, and launch ends as it does after an abandoned gesture check.
        if (requestCode == loginRequestCode) {
            if (resultCode == RESULT_OK) {
                goToMain()
            } else if (CacheRepository.getCacheBoolean("useFingerprint")) {
                finish()
            } else {
                routeToNextScreen()
            }
        } else if (requestCode == gestureRequestCode) {
            if (resultCode == RESULT_OK) {
                goToMain()
            } else {
                finish()
            }
        }
    }

}
