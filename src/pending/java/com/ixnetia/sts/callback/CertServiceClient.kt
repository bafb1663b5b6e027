package com.ixnetia.sts.callback

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Each callback reports exactly one result for each onSuccess or onFailure call. Only
 * JSONException is caught, so any other exception skips the callback. Codes set here: 10201 means
 * the body did not parse, 10202 means the request failed, 10203 means rtnCode was absent, and
 * 10204 means success came back without the required data.
 */
internal object CertServiceClient {

    /**
     * Unlike most callbacks in this object, the constructor takes the callback first and the
     * activity second. The server code and message are passed through unchanged, and uniqueMark is
     * "" whenever it is absent.
     */
    class UniqueMarkCallback(private val callback: (Int, String, String) -> Unit, private val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val jsonObject = JSONObject(json)
                // A missing rtnCode becomes 10203. A value that cannot be read as an int throws
                // and is reported as 10201.
                val code: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                val msg: String = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                val uniqueMark: String = if (jsonObject.has("uniqueMark")) jsonObject.getString("uniqueMark") else ""
                callback.invoke(code, msg, uniqueMark)
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.invoke(10201, "服务异常", "")
            }
        }

        override fun onFailure(msg: String) {
            callback.invoke(10202, msg, "")
        }
    }


    class CertApplyCallback(private val activity: Activity, private val callback: NetworkCallback) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val jsonObject = JSONObject(json)
                val code = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                val msg: String = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                // Any code other than 1 goes to onNetworkFailure with the server's own code and
                // message, and nothing is cached.
                if (code == 1) {
                    val uniqueId = if (jsonObject.has("uniqueId")) jsonObject.getString("uniqueId") else ""
                    val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                    val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                    val encPrivateKey = if (jsonObject.has("encPrivateKey")) jsonObject.getString("encPrivateKey") else ""
                    val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                    val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                    val signPrivateKey = if (jsonObject.has("signPrivateKey")) jsonObject.getString("signPrivateKey") else ""

                    logInfo("uniqueId = $uniqueId")
                    logInfo("encCert = $encCert")
                    logInfo("encCertInfo = $encCertInfo")
                    logInfo("signCert = $signCert")
                    logInfo("signCertInfo = $signCertInfo")
                    // Only these four values are checked. The three encryption values are stored
                    // whatever they hold, including "".
                    if (!isDataEmpty(uniqueId, signCert, signCertInfo, signPrivateKey)) {
                        // All seven values are written before onNetworkSuccess, so the caller can
                        // read them from StsCacheUtil inside that callback.
                        StsCacheUtil.setEncCert(activity, encCert)
                        StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                        StsCacheUtil.setEncPrivateKey(activity, encPrivateKey)
                        StsCacheUtil.setUniqueId(activity, uniqueId)
                        StsCacheUtil.setSignCert(activity, signCert)
                        StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                        StsCacheUtil.setSignPrivateKey(activity, signPrivateKey)
                        callback.onNetworkSuccess(code, msg)
                    } else {
                        callback.onNetworkFailure(10204, "服务返回数据为空")
                    }
                } else {
                    callback.onNetworkFailure(code, msg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.onNetworkFailure(10201, "服务异常")
            }
        }

        override fun onFailure(msg: String) {
            callback.onNetworkFailure(10202, msg)
        }
    }


    /**
     * On code 1 the caller gets 10503, never 1, and on the listed failure codes it gets 10502.
     * Every other server code reaches the caller as sent.
     */
    class CertExistCallback(private val activity: Activity, private val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                when (result.resultCode) {
                    // 证书已存在
                    1 -> {
                        // The encryption pair and the signing pair are updated separately. Each
                        // pair is written only if both of its halves are non-empty, so an
                        // incomplete pair leaves the cached pair as it was.
                        if (!TextUtils.isEmpty(encCert) && !TextUtils.isEmpty(encCertInfo)) {
                            StsCacheUtil.setEncCert(activity, encCert)
                            StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                        }
                        if(!TextUtils.isEmpty(signCert) && !TextUtils.isEmpty(signCertInfo)) {
                            StsCacheUtil.setSignCert(activity, signCert)
                            StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                        }
                        result.resultCode = 10503
                        result.resultMsg = "证书已存在"
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451, 496 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = 10502
                        result.resultMsg = "证书不存在或已损坏"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = 10201
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CommonResult(10202, msg))
        }
    }


    /**
     * The action string only decides whether success clears the cache. The result code and message
     * are the same for every action.
     */
    class RevokeCallback(private val action: String, private val activity: Activity, private val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                when (result.resultCode) {
                    // 吊销成功 则删除本地证书数据
                    1 -> {
                        // Only the exact action "revoke" wipes the local cache on success. Any
                        // other action leaves the cached certificate in place and still reports 1.
                        if ("revoke" == action) {
                            StsCacheUtil.clearCache(activity)
                        }
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = 10502
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = 10201
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CommonResult(10202, msg))
        }
    }


    /**
     * This callback writes to the cache only for the listed failure codes. Success and every other
     * code are passed through untouched.
     */
    class CertStatusCallback(private val activity: Activity, private val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                when (result.resultCode) {
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = 10502
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = 10201
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CommonResult(10202, msg))
        }
    }


    class CertDecryptCallback(private val activity: Activity, private val callback: (CertDecryptResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CertDecryptResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                result.decryptData = if (jsonObject.has("decData")) jsonObject.getString("decData") else ""
                when (result.resultCode) {
                    1 -> {
                        // A code of 1 with an empty or absent decData becomes 10204, so a result
                        // of 1 always carries non-empty decryptData.
                        if (TextUtils.isEmpty(result.decryptData)) {
                            result.resultCode = 10204
                            result.resultMsg = "服务返回数据为空"
                        }
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = 10502
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = 10201
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CertDecryptResult(10202, msg, ""))
        }
    }


    class CertSealResultCallback(private val activity: Activity, private val callback: (CertSealResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CertSealResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                // The token is read from the key "tokens", plural. An empty or absent value with
                // code 1 becomes 10204.
                result.token = if (jsonObject.has("tokens")) jsonObject.getString("tokens") else ""
                when (result.resultCode) {
                    1 -> {
                        if (TextUtils.isEmpty(result.token)) {
                            result.resultCode = 10204
                            result.resultMsg = "服务返回数据为空"
                        }
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = 10502
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = 10201
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CertSealResult(10202, msg))
        }
    }


    class SignImageCallback(private val activity: Activity, private val callback: (SignImgResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = SignImgResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                when (result.resultCode) {
                    1 -> {
                        // getJSONObject throws if "data" is absent or not an object. In that case
                        // a code of 1 turns into 10201 through the catch block.
                        val data = jsonObject.getJSONObject("data")
                        // An absent data_base64 yields "" with code 1 still reported. Unlike
                        // decryption and sealing, no 10204 check is made here.
                        val dataBase64 = if (data.has("data_base64")) data.getString("data_base64") else ""
                        result.signImg = dataBase64
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = 10502
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = 10201
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            // The result is built by setting its fields, while the other classes use a
            // constructor. The resulting code and message follow the same 10202 rule.
            val result = SignImgResult()
            result.resultCode = 10202
            result.resultMsg = msg
            callback.invoke(result)
        }
    }


    /**
     * The constructor takes the callback first and the activity second, the same order as
     * UniqueMarkCallback. Server codes, including the ones that clear the cache elsewhere, are
     * passed through with no cache change.
     */
    class CommonResultCallback(private val callback: (CommonResult) -> Unit, private val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val jsonObject = JSONObject(json)
                val code: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                val msg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                callback.invoke(CommonResult(code, msg))
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.invoke(CommonResult(10201, "服务异常"))
            }
        }

        override fun onFailure(msg: String) {
            callback.invoke(CommonResult(10202, msg))
        }
    }

}
