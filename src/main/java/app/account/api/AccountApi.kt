/*
 * Builds signed form requests for four phone-number account flows (sending a verification SMS,
 * code login, certificate login and changing the phone number) and posts each one to its own
 * endpoint with its own reply handler. Each public method first tells the caller's SelectCallback
 * that a request has started. It then fills a map with the shared app and device fields plus the
 * flow's own fields, adds a fresh nonce and time, signs the map last and posts it. The nested
 * handlers close the request on the view, read rtnCode and rtnMsg, and turn the code into success,
 * a logout event or a failure report. Each report carries the caller's index back unchanged.
 */
package app.account.api

import android.content.Context
import android.os.Build
import app.callback.SelectCallback
import app.cert.CacheRepository
import app.cert.CertService
import app.cert.HashUtils
import app.network.ApiEndpoints
import app.network.HttpRequester
import app.network.ResultCallback
import com.ixnetia.ecs.personal.beans.LoginEvent
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields; each call builds its own parameter map and its own handler, so two requests in
 * flight share nothing here except the view passed in.
 */
object AccountApi {

    /**
     * index is never sent to the server; it only travels into SendCodeCallback and comes back in
     * onRequestSuccess or onRequestFailure, so the caller can tell which request answered. msgType
     * is passed to the server unchanged.
     */
    fun sendVerifyCode(mvpView: SelectCallback, index: Int, phoneNum: String, msgType: String) {
        // The start notice is raised before the request is built. Both onSuccess and onError in
        // the handler call onFinish first, so every start is paired with a finish even when the
        // reply is an error.
        mvpView.onRequestStart("获取验证码")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        params["phone"] = phoneNum
        params["msgType"] = msgType
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        // nonce and time are made fresh on each call, so two sends for the same phone number still
        // produce different maps and different signatures.
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // Signing must come after every other field is put, because signParams only sees the map
        // as it stands at this point: a field added after this line would not be part of what was
        // signed, and signature itself is absent while it runs.
        params["signature"] = HashUtils.signParams(params)
        HttpRequester.post(params, ApiEndpoints.smsSendUrl, SendCodeCallback(mvpView, index))
    }

    fun login(mvpView: SelectCallback, index: Int, phoneNum: String, verifyCode: String) {
        mvpView.onRequestStart("登录中···")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        // The two registration ids are read from the cache at call time, and whatever the cache
        // returns for each key is sent as it is.
        params["registrationId"] = CacheRepository.getCacheValue("pushIdTencent")
        params["registrationId_xm"] = CacheRepository.getCacheValue("pushIdXiaomi")
        params["phone"] = phoneNum
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["verifyCode"] = verifyCode
        // Brand, model, device and OS release come from android.os.Build and describe the phone
        // that is sending the login.
        params["equipmentBrand"] = Build.BRAND
        params["equipmentModel"] = Build.MODEL
        params["equipmentDetailModel"] = Build.DEVICE
        params["equipmentVersion"] = Build.VERSION.RELEASE
        // carrier is always sent, as an empty string.
        params["carrier"] = ""
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["signature"] = HashUtils.signParams(params)
        HttpRequester.post(params, ApiEndpoints.registerUrl, LoginCallback(mvpView, index))
    }

    /**
     * Sends the same fields as login, except that signCert, data and signData take the place of
     * verifyCode; all three are passed through unchanged. context is not sent; it is only kept so
     * the handler can clear the local cert on a 440 reply.
     */
    fun loginWithCert(mvpView: SelectCallback, index: Int, context: Context,
                      phoneNum: String, signCert: String, data: String, signData: String) {
        mvpView.onRequestStart("登录中···")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        params["registrationId"] = CacheRepository.getCacheValue("pushIdTencent")
        params["registrationId_xm"] = CacheRepository.getCacheValue("pushIdXiaomi")
        params["phone"] = phoneNum
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["signCert"] = signCert
        params["data"] = data
        params["signData"] = signData
        params["equipmentBrand"] = Build.BRAND
        params["equipmentModel"] = Build.MODEL
        params["equipmentDetailModel"] = Build.DEVICE
        params["equipmentVersion"] = Build.VERSION.RELEASE
        params["carrier"] = ""
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["signature"] = HashUtils.signParams(params)
        HttpRequester.post(params, ApiEndpoints.certLoginUrl, CertLoginCallback(mvpView, index, context))
    }

    /**
     * phone carries the current number and phone2 the new one, and the verification code is sent
     * with them. userName and idCard are always sent empty.
     */
    fun changePhone(mvpView: SelectCallback, index: Int, oldPhone: String, newPhone: String, verifyCode: String) {
        mvpView.onRequestStart("更新数据")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        params["phone"] = oldPhone
        params["phone2"] = newPhone
        params["userName"] = ""
        params["idCard"] = ""
        params["verifyCode"] = verifyCode
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["signature"] = HashUtils.signParams(params)
        HttpRequester.post(params, ApiEndpoints.modifyUrl, UpdatePhoneCallback(mvpView, index))
    }

    /**
     * onFinish runs first, so it happens on every path. 200 leads to onRequestSuccess(index). 403 and 411
     * trigger the logout event. Any other code, a parse error or a transport failure shows a toast
     * and then onRequestFailure(index).
     */
    internal class SendCodeCallback(private val mvpView: SelectCallback, private val index: Int) : ResultCallback {
        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                // rtnMsg is read before the code is checked. A reply such as {"rtnCode":200} with
                // no rtnMsg therefore throws JSONException and ends in the toast and
                // onRequestFailure, not in success.
                val jsonObj = JSONObject(json)
                val rtnCode = jsonObj.getInt("rtnCode")
                val rtnMsg = jsonObj.getString("rtnMsg")
                if (rtnCode == 200) {
                    mvpView.onRequestSuccess(index)
                } else if (rtnCode == 403 || rtnCode == 411) {
                    // The session is no longer valid: request an automatic logout
                    mvpView.showToast(rtnMsg)
                    // This branch does not call onRequestFailure. The event is posted with autoLogout and
                    // refreshInfo both set.
                    val loginEvent = LoginEvent()
                    loginEvent.autoLogout = true
                    loginEvent.refreshInfo = true
                    EventBus.getDefault().post(loginEvent)
                } else {
                    mvpView.showToast(rtnMsg)
                    mvpView.onRequestFailure(index)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
                mvpView.onRequestFailure(index)
            }
        }

        /**
         * On a transport failure, the message supplied by HttpRequester is shown as it is, after
         * onFinish.
         */
        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onRequestFailure(index)
        }
    }

    /**
     * Uses the same branches as SendCodeCallback; a 200 reply only calls onRequestSuccess(index)
     * and reads nothing else from the body.
     */
    internal class LoginCallback(private val mvpView: SelectCallback, private val index: Int) : ResultCallback {
        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                val jsonObj = JSONObject(json)
                val rtnCode = jsonObj.getInt("rtnCode")
                val rtnMsg = jsonObj.getString("rtnMsg")
                if (rtnCode == 200) {
                    mvpView.onRequestSuccess(index)
                } else if (rtnCode == 403 || rtnCode == 411) {
                    // The session is no longer valid: request an automatic logout
                    mvpView.showToast(rtnMsg)
                    val loginEvent = LoginEvent()
                    loginEvent.autoLogout = true
                    loginEvent.refreshInfo = true
                    EventBus.getDefault().post(loginEvent)
                } else {
                    mvpView.showToast(rtnMsg)
                    mvpView.onRequestFailure(index)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
                mvpView.onRequestFailure(index)
            }
        }

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onRequestFailure(index)
        }
    }

    /**
     * Adds one branch to the login handling: on 440 it clears the locally stored cert through
     * CertService, using the context given at construction, and then reports failure like any
     * other non-200 code. For example, rtnCode 440 gives clearLocalCert, a toast of rtnMsg and
     * onRequestFailure(index), while rtnCode 500 gives only the last two.
     */
    internal class CertLoginCallback(private val mvpView: SelectCallback, private val index: Int, private val context: Context) : ResultCallback {
        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                val jsonObj = JSONObject(json)
                val rtnCode = jsonObj.getInt("rtnCode")
                val rtnMsg = jsonObj.getString("rtnMsg")
                if (rtnCode == 200) {
                    mvpView.onRequestSuccess(index)
                } else if (rtnCode == 403 || rtnCode == 411) {
                    // The session is no longer valid: request an automatic logout
                    mvpView.showToast(rtnMsg)
                    val loginEvent = LoginEvent()
                    loginEvent.autoLogout = true
                    loginEvent.refreshInfo = true
                    EventBus.getDefault().post(loginEvent)
                } else if (rtnCode == 440) {
                    // The cert is cleared before the toast and onRequestFailure, so the local cert is
                    // already gone when the message appears.
                    CertService.clearLocalCert(context)
                    mvpView.showToast(rtnMsg)
                    mvpView.onRequestFailure(index)
                } else {
                    mvpView.showToast(rtnMsg)
                    mvpView.onRequestFailure(index)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
                mvpView.onRequestFailure(index)
            }
        }

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onRequestFailure(index)
        }
    }

    /**
     * The branches match SendCodeCallback. Only 200 leads to onRequestSuccess.
     */
    internal class UpdatePhoneCallback(private val mvpView: SelectCallback, private val index: Int) : ResultCallback {
        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                val jsonObj = JSONObject(json)
                val rtnCode = jsonObj.getInt("rtnCode")
                val rtnMsg = jsonObj.getString("rtnMsg")
                if (rtnCode == 200) {
                    // Nothing beyond rtnCode and rtnMsg is read on success, so the caller learns
                    // only that the change for this index went through.
                    mvpView.onRequestSuccess(index)
                } else if (rtnCode == 403 || rtnCode == 411) {
                    // The session is no longer valid: request an automatic logout
                    mvpView.showToast(rtnMsg)
                    val loginEvent = LoginEvent()
                    loginEvent.autoLogout = true
                    loginEvent.refreshInfo = true
                    EventBus.getDefault().post(loginEvent)
                } else {
                    mvpView.showToast(rtnMsg)
                    mvpView.onRequestFailure(index)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
                mvpView.onRequestFailure(index)
            }
        }

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onRequestFailure(index)
        }
    }
}
