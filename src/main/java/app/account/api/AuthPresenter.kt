/*
 * Runs a two-step face verification against a remote service and reports the outcome to a
 * DataCallback. submitIdCard posts the face image with a name and ID number to the comparison
 * endpoint. When FaceComparisonCallback sees rtnCode 200, it chains into submitBestImage, which
 * posts the same image to the search endpoint, and FaceSearchCallback delivers the result map
 * through onSuccess. Each request opens with onRequestStart and each response first calls
 * onFinish, so the view sees one start/finish pair per request. Any error or non-200 code ends in
 * onStatus with the same requestId.
 */
package app.account.api

import app.callback.DataCallback
import app.cert.HashUtils
import app.network.ApiEndpoints
import app.network.HttpRequester
import app.network.ResultCallback
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

object AuthPresenter {

    /**
     * Handles the comparison response and keeps bestImage so that a successful comparison can
     * resend the same image to the search step.
     */
    private class FaceComparisonCallback(private val mvpView: DataCallback, private val requestId: Int, private val bestImage: String) : ResultCallback {

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onStatus(requestId)
        }

        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                val obj = JSONObject(json)
                // A missing rtnCode becomes 0, so it takes the onStatus branch like any non-200
                // code; a missing rtnMsg shows an empty toast.
                val rtnCode = if (obj.has("rtnCode")) obj.getInt("rtnCode") else 0
                val rtnMsg = if (obj.has("rtnMsg")) obj.getString("rtnMsg") else ""

                mvpView.showToast(rtnMsg)
                if (rtnCode == 200) {
                    // Starts the second request; that request's own callback, not this one,
                    // reports the final result.
                    submitBestImage(mvpView, requestId, bestImage)
                } else {
                    mvpView.onStatus(requestId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
            }
        }
    }

    /**
     * Called directly or from FaceComparisonCallback; unlike submitIdCard it sends no name or ID
     * number, only the image and the device fields.
     */
    fun submitBestImage(mvpView: DataCallback, requestId: Int, bestImage: String) {
        mvpView.onRequestStart("")

        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["bestImage"] = bestImage
        params["version"] = 82.toString()
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // signature is computed over all parameters put above
        params["signature"] = HashUtils.signParams(params)

        HttpRequester.post(params, ApiEndpoints.faceSearchUrl, FaceSearchCallback(mvpView, requestId))
    }

    private class FaceSearchCallback(private val mvpView: DataCallback, private val requestId: Int) : ResultCallback {

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onStatus(requestId)
        }

        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                val obj = JSONObject(json)
                val rtnCode = if (obj.has("rtnCode")) obj.getInt("rtnCode") else 0
                val rtnMsg = if (obj.has("rtnMsg")) obj.getString("rtnMsg") else ""

                mvpView.showToast(rtnMsg)
                if (rtnCode == 200) {
                    // Read only when rtnCode is 200; a missing status is reported as "0".
                    val status = if (obj.has("status")) obj.getInt("status") else 0

                    val rtnParam = HashMap<String, String>()
                    rtnParam["status"] = status.toString()
                    // Example: status 1 yields a map with status, userName and idCard, while
                    // status 0 or 2 yields a map holding status alone.
                    if (status == 1) {
                        val userName = if (obj.has("userName")) obj.getString("userName") else ""
                        val idCard = if (obj.has("idCard")) obj.getString("idCard") else ""
                        rtnParam["userName"] = userName
                        rtnParam["idCard"] = idCard
                    }
                    mvpView.onSuccess(requestId, rtnParam)
                } else {
                    mvpView.onStatus(requestId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
            }
        }
    }

    /**
     * Entry point of the chain; besides the image it sends the name and ID number, and it hands
     * bestImage to the callback so the search step can reuse it.
     */
    fun submitIdCard(mvpView: DataCallback, requestId: Int, bestImage: String, idCardName: String, idCardNum: String) {
        mvpView.onRequestStart("")

        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["bestImage"] = bestImage
        params["userName"] = idCardName
        params["idCard"] = idCardNum
        params["version"] = 82.toString()
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // signature is computed over all parameters put above
        params["signature"] = HashUtils.signParams(params)

        HttpRequester.post(params, ApiEndpoints.faceComparisonUrl, FaceComparisonCallback(mvpView, requestId, bestImage))
    }

}
