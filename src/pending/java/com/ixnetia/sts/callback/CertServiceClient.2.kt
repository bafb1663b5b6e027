package com.ixnetia.sts.callback

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.apply.SignatureLauncher
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsLogUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

// The rest of CertServiceClient (src/main): it joins the object once apply/SignatureLauncher,
// which it reports to, is in the build.
object CertServiceClient {

    /**
     * Keeps the request map so the image that was sent can be handed back on success. It has no
     * callback field and reports through SignatureLauncher instead.
     */
    private class SignImageHandler(
        val map: HashMap<String, String>,
        val activity: Activity
    ) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = SignImgResult()
            try {
                val data = JSONObject(json)
                var rtnCode = 10203
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                apiResult.resultCode = rtnCode
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultMsg = rtnMsg
                // signImg is filled only on code 1. Its value comes from the "data_base64" entry
                // of the request map, not from the JSON reply, so a request without that key
                // yields an empty signImg even on success.
                if (apiResult.resultCode == 1) {
                    // The uploaded image is echoed back on success
                    apiResult.signImg = map["data_base64"] ?: ""
                } else if (apiResult.resultCode == 323 || apiResult.resultCode == 392 || apiResult.resultCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = 10502
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = 10201
                apiResult.resultMsg = "服务异常"
            }
            // The result goes to whatever callback SignatureLauncher holds when the reply arrives,
            // not to one passed by the caller. If no callback is pending, the result is dropped
            // and the activity is still finished.
            val callback = SignatureLauncher.getPendingCallback()
            if (callback != null) {
                callback.invoke(apiResult)
            }
            // This runs after every reply, including 10201 and 10502 outcomes, so the hosting
            // activity closes as soon as the request completes. onFailure below ends the same way.
            activity.finish()
        }

        override fun onFailure(msg: String) {
            val apiResult = SignImgResult()
            apiResult.resultCode = 10202
            apiResult.resultMsg = msg
            val callback = SignatureLauncher.getPendingCallback()
            if (callback != null) {
                callback.invoke(apiResult)
            }
            activity.finish()
        }
    }

    /**
     * Takes no callback. The outcome reaches SignatureLauncher's pending callback and the activity
     * is then finished, so call this only from an activity that is meant to close once the request
     * is done.
     */
    fun requestSignImageMap(activity: Activity, map: HashMap<String, String>) {
        HttpClient.post(activity, map, ApiUrls.recCertSignUrl(activity), SignImageHandler(map, activity))
    }
}
