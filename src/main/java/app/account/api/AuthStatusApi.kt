/*
 * Tells the server that a phone number is logging out, sending the two cached registration ids and
 * the device id in a signed request, and reports the outcome to a StateCallback. LogoutCallback
 * treats 403 and 411 the same as 200, so a session the server has already rejected still counts as
 * logged out and onDone runs. Any other code, or a body that cannot be parsed, shows a toast and
 * calls onCancel.
 */
package app.account.api

import app.callback.StateCallback
import app.cert.CacheRepository
import app.cert.HashUtils
import app.network.ApiEndpoints
import app.network.HttpRequester
import app.network.ResultCallback
import org.json.JSONException
import org.json.JSONObject

object AuthStatusApi {

    fun logout(mvpView: StateCallback, phoneNum: String) {
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        params["registrationId"] = CacheRepository.getCacheValue("pushIdTencent")
        params["registrationId_xm"] = CacheRepository.getCacheValue("pushIdXiaomi")
        params["phone"] = phoneNum
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["signature"] = HashUtils.signParams(params)
        HttpRequester.post(params, ApiEndpoints.logoutUrl, LogoutCallback(mvpView))
    }

    internal class LogoutCallback(private val mvpView: StateCallback) : ResultCallback {
        override fun onSuccess(json: String) {
            try {
                val jsonObj = JSONObject(json)
                val rtnCode = jsonObj.getInt("rtnCode")
                val rtnMsg = jsonObj.getString("rtnMsg")
                // For example, rtnCode 411 gives onDone with no toast, while rtnCode 500 shows
                // rtnMsg and then calls onCancel.
                if (rtnCode == 200 || rtnCode == 403 || rtnCode == 411) {
                    mvpView.onDone()
                } else {
                    mvpView.showToast(rtnMsg)
                    mvpView.onCancel()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
                mvpView.onCancel()
            }
        }

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onCancel()
        }
    }
}
