/*
 * Sends two signed form posts for a signing flow and routes the server's JSON reply to a
 * ProgressCallback. Each method builds a parameter map from fixed fields, the caller's map and
 * per-call values, then adds a nonce, a timestamp and finally a signature over everything set
 * before it. The callback gets onFinish before any other result call, then either onData or
 * onDataFailure. For codes 403 and 411 it instead posts a LoginEvent on the default EventBus.
 * submitSign hands back extra reply fields for the caller's next step, while submitUpload only
 * reports success.
 */
package app.account.api

import app.callback.ProgressCallback
import app.cert.HashUtils
import app.network.HttpRequester
import com.ixnetia.ecs.personal.beans.LoginEvent
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object SignRequest {

    /**
     * Posts the signing request. Code 200 passes rtnCode, data and putSignDataUrl (under the key
     * url) to onData, and code 315 passes rtnCode, grade, projectNo and projectKindNo instead. The
     * type argument is only echoed back to the callback, so the caller can tell which request
     * replied.
     */
    fun submitSign(
            mvpView: ProgressCallback, type: Int, parameMap: HashMap<String, String>,
            url: String, phoneNum: String, signCert: String, signImg: String
    ) {

        mvpView.onRequestStart("请求数据中···")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        // Caller entries go in after appKey and version, so a caller key with either name replaces
        // them. The fields set below override any caller value for signImg, signCert, phone and
        // the device fields.
        params.putAll(parameMap)
        params["signImg"] = signImg
        params["signCert"] = signCert
        params["phone"] = phoneNum
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // The signature must be computed last, because signParams receives the map as it is at
        // this call. Any entry put after this line would not be in what it was given.
        params["signature"] = HashUtils.signParams(params)

        HttpRequester.post(params, url, object : app.network.ResultCallback {
            override fun onError(msg: String) {
                mvpView.onFinish()
                mvpView.showToast(msg)
                mvpView.onDataFailure(type)
            }

            override fun onSuccess(json: String) {
                mvpView.onFinish()
                try {
                    val jsonObject = JSONObject(json)
                    // getInt and getString throw JSONException when the key is missing or has the
                    // wrong type. A reply without rtnCode or rtnMsg therefore lands in the catch
                    // block and is reported as a failure.
                    val rtnCode = jsonObject.getInt("rtnCode")
                    val rtnMsg = jsonObject.getString("rtnMsg")

                    if (rtnCode == 200) {
                        // Both data and putSignDataUrl are required on code 200. If either is
                        // absent, the JSONException path reports failure instead of calling
                        // onData.
                        val data: String = jsonObject.getString("data")
                        val putSignDataUrl: String = jsonObject.getString("putSignDataUrl")
                        val result = HashMap<String, String>()
                        result["rtnCode"] = rtnCode.toString()
                        result["data"] = data
                        result["url"] = putSignDataUrl

                        mvpView.onData(type, result)

                    } else {
                        // These codes show the message and post a LoginEvent with both flags set.
                        // They then return without onData or onDataFailure, so the caller sees
                        // only onFinish for this request.
                        if (rtnCode == 403|| rtnCode == 411) {
                            mvpView.showToast(rtnMsg)
                            val loginEvent = LoginEvent()
                            loginEvent.setAutoLogout(true)
                            loginEvent.setRefreshInfo(true)
                            EventBus.getDefault().post(loginEvent)
                            return
                        }
                        // Code 315 is handled as a data result rather than a failure. Both this
                        // case and the 200 case reach onData with the same type, so the caller
                        // must read the rtnCode entry in the map to tell them apart.
                        if (rtnCode == 315) {
                            val result = HashMap<String, String>()
                            val grade = jsonObject.getString("grade")
                            val projectNo = jsonObject.getString("projectNo")
                            val projectKindNo = jsonObject.getString("projectKindNo")
                            result["rtnCode"] = rtnCode.toString()
                            result["grade"] = grade
                            result["projectNo"] = projectNo
                            result["projectKindNo"] = projectKindNo
                            mvpView.onData(type, result)
                        } else {
                            mvpView.showToast(rtnMsg)
                            mvpView.onDataFailure(type)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    mvpView.showToast("服务数据异常")
                    mvpView.onDataFailure(type)
                }
            }
        })
    }

    /**
     * 上传签署结果
     *
     * @param mvpView    view接口
     * @param paramesMap 传输参数
     * @param phoneNum   手机号
     * @param signResult 签署数据
     * @param signCert   证书
     * @param url        接口地址
     */
    fun submitUpload(
            mvpView: ProgressCallback, type: Int, paramesMap: HashMap<String, String>,
            phoneNum: String, signResult: String, signCert: String, token: String,
            url: String
    ) {

        mvpView.onRequestStart("上传结果")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        // As in submitSign, caller entries can replace appKey and version but are overridden by
        // every field set after this line.
        params.putAll(paramesMap)
        params["signCert"] = signCert
        params["token"] = token
        params["phone_info"] = HashUtils.getDeviceId()
        params["phone"] = phoneNum
        params["signData"] = signResult
        // The device id is sent twice, under phone_info and under equipmentId.
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // Computed last for the same reason as in submitSign, so the signature covers token and
        // signData too.
        params["signature"] = HashUtils.signParams(params)

        HttpRequester.post(params, url, object : app.network.ResultCallback {
            override fun onError(msg: String) {
                mvpView.onFinish()
                mvpView.showToast(msg)
                mvpView.onDataFailure(type)
            }

            override fun onSuccess(json: String) {
                mvpView.onFinish()
                try {
                    val jsonObject = JSONObject(json)
                    val rtnCode = jsonObject.getInt("rtnCode")
                    val rtnMsg = jsonObject.getString("rtnMsg")

                    if (rtnCode == 200) {
                        // Success passes null as the data, so the callback's onData must accept a
                        // null map. The server message is toasted after it.
                        mvpView.onData(type, null)
                        mvpView.showToast(rtnMsg)
                    } else {
                        // There is no return here as in submitSign, but the else branch still
                        // keeps onDataFailure from running, so only onFinish and the toast reach
                        // the caller.
                        if (rtnCode == 403|| rtnCode == 411) {
                            mvpView.showToast(rtnMsg)
                            val loginEvent = LoginEvent()
                            loginEvent.setAutoLogout(true)
                            loginEvent.setRefreshInfo(true)
                            EventBus.getDefault().post(loginEvent)
                        } else {
                            mvpView.showToast(rtnMsg)
                            mvpView.onDataFailure(type)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    mvpView.showToast("服务数据异常")
                    mvpView.onDataFailure(type)
                }
            }
        })
    }
}
