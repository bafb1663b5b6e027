/*
 * Fetches a document to be signed and submits a signature image for it, each as a signed POST to
 * its own endpoint, and hands the result to a TextCallback. Both handlers follow one path:
 * onFinish runs first, then on rtnCode 200 the docBase64 string from the reply goes to onMessage.
 * On any other code, a parse error or a transport error, a toast is shown and onRetry is called.
 * projectNo, tokens and docType identify the document and are passed through as given.
 */
package app.account.api

import app.callback.TextCallback
import app.cert.HashUtils
import app.network.ApiEndpoints
import app.network.HttpRequester
import app.network.ResultCallback
import org.json.JSONException
import org.json.JSONObject

object SignDocumentApi {

    fun fetchDocument(mvpView: TextCallback, phoneNum: String, projectNo: String, tokens: String, docType: String) {
        // The start notice carries an empty message for both calls in this file.
        mvpView.onRequestStart("")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        params["phone"] = phoneNum
        params["docType"] = docType
        params["projectNo"] = projectNo
        params["tokens"] = tokens
        // phoneInfo and equipmentId both hold HashUtils.getDeviceId(), which is called once for
        // each.
        params["phoneInfo"] = HashUtils.getDeviceId()
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["signature"] = HashUtils.signParams(params)
        HttpRequester.post(params, ApiEndpoints.sealFixSignUrl, DocumentFetchCallback(mvpView))
    }

    fun signDocument(mvpView: TextCallback, phoneNum: String, projectNo: String, tokens: String, signImg: String, docType: String) {
        mvpView.onRequestStart("")
        val params = HashMap<String, String>()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        params["phone"] = phoneNum
        params["projectNo"] = projectNo
        params["tokens"] = tokens
        // signImg is sent unchanged, and it is part of the signed map because it is put before
        // signParams runs.
        params["signImg"] = signImg
        params["docType"] = docType
        params["phoneInfo"] = HashUtils.getDeviceId()
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["signature"] = HashUtils.signParams(params)
        HttpRequester.post(params, ApiEndpoints.sealHwSignUrl, DocumentSignCallback(mvpView))
    }

    internal class DocumentFetchCallback(private val mvpView: TextCallback) : ResultCallback {
        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                val jsonObj = JSONObject(json)
                val rtnCode = jsonObj.getInt("rtnCode")
                val rtnMsg = jsonObj.getString("rtnMsg")
                if (rtnCode == 200) {
                    // docBase64 is required on success: a 200 reply without it throws
                    // JSONException and goes to the toast and onRetry, so onMessage is not
                    // reached.
                    val docBase64 = jsonObj.getString("docBase64")
                    mvpView.onMessage(docBase64)
                } else {
                    mvpView.showToast(rtnMsg)
                    mvpView.onRetry()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
                mvpView.onRetry()
            }
        }

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onRetry()
        }
    }

    internal class DocumentSignCallback(private val mvpView: TextCallback) : ResultCallback {
        override fun onSuccess(json: String) {
            mvpView.onFinish()
            try {
                val jsonObj = JSONObject(json)
                val rtnCode = jsonObj.getInt("rtnCode")
                val rtnMsg = jsonObj.getString("rtnMsg")
                if (rtnCode == 200) {
                    // The signed result comes back under the same docBase64 key as the fetch and
                    // reaches the view through the same onMessage call.
                    val docBase64 = jsonObj.getString("docBase64")
                    mvpView.onMessage(docBase64)
                } else {
                    mvpView.showToast(rtnMsg)
                    mvpView.onRetry()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mvpView.showToast("服务数据异常")
                mvpView.onRetry()
            }
        }

        override fun onError(msg: String) {
            mvpView.onFinish()
            mvpView.showToast(msg)
            mvpView.onRetry()
        }
    }
}
