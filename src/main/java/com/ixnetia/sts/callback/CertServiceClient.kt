/*
 * Sends certificate-service requests and turns each JSON reply into a result for the caller. Every
 * public request function posts the caller's parameter map to one URL through HttpClient.post and
 * hands over an HttpCallback, which parses the reply in onSuccess or passes on the transport
 * message in onFailure. Callers get results in one of three ways: a typed result lambda, a
 * NetworkCallback split into success and failure, or a lambda taking code, message and uniqueMark.
 * The shared state is the local certificate store in StsCacheUtil. Two handlers write certificates
 * into it before reporting, and many clear it when the reply carries code 323, 392 or 451.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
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

/**
 * Each public function posts a parameter map to one endpoint through HttpClient and turns the
 * JSON reply into a result. All of them share one code scheme. rtnCode comes from the reply when
 * present, 10203 when the key is missing, 10201 when the body is not a JSON object or a field
 * cannot be read as its type, and 10202 with the transport message on onFailure. A missing rtnMsg
 * falls back to a fixed Chinese message. Every callback reports exactly once per reply.
 *
 * Each callback reports exactly one result for each onSuccess or onFailure call. Only
 * JSONException is caught, so any other exception skips the callback. Codes set here: 10201 means
 * the body did not parse, 10202 means the request failed, 10203 means rtnCode was absent, and
 * 10204 means success came back without the required data.
 */
object CertServiceClient {

    /**
     * Handles replies for checkCert. A success reply copies any complete certificate pair from the
     * reply into the cache, then reports rtnCode_cert_exist in place of the success code. The
     * codes 323, 392, 451 and also 496 wipe the cache and become rtnCode_cert_not_exist. Every
     * other code, including the rtnCode_error used for a missing rtnCode, passes through with the
     * reply's own message.
     */
    class CertExistCallback(private val activity: Activity, private val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                // has guards each key, so a missing key takes the fallback instead of throwing. A
                // key that is present but holds a value getInt cannot read as an int still throws
                // and ends in the catch.
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                // The four certificate fields are read before the code is checked. An absent field
                // becomes an empty string, which the isEmpty checks below treat as not supplied.
                val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                when (result.resultCode) {
                    // 证书已存在
                    StsCodeTable.rtnCode_success -> {
                        // Each pair is cached only when both of its halves are non-empty, and the
                        // two pairs are handled independently. For example, signCert and
                        // signCertInfo both present with encCert empty writes only the signing
                        // pair and leaves the cached encryption pair untouched.
                        if (!TextUtils.isEmpty(encCert) && !TextUtils.isEmpty(encCertInfo)) {
                            StsCacheUtil.setEncCert(activity, encCert)
                            StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                        }
                        if(!TextUtils.isEmpty(signCert) && !TextUtils.isEmpty(signCertInfo)) {
                            StsCacheUtil.setSignCert(activity, signCert)
                            StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                        }
                        // The remap happens after caching and replaces the server's rtnMsg with a
                        // fixed message, so the caller never sees the text the server sent on
                        // success.
                        result.resultCode = StsCodeTable.rtnCode_cert_exist
                        result.resultMsg = "证书已存在"
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451, 496 -> {
                        // 496 resets the cache only in this handler. Every other handler in this
                        // object that resets does so only on 323, 392 and 451.
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书不存在或已损坏"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                // JSONObject rejects a body that is not a JSON object, and getInt rejects an
                // rtnCode it cannot read as a number. In either case the partly filled result is
                // overwritten with rtnCode_service.
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = StsCodeTable.rtnCode_service
                result.resultMsg = "服务异常"
            }
            // The lambda runs outside the try, so an exception thrown by the caller's own code is
            // not caught here and is not turned into an error result.
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            // Transport failures skip parsing and never touch the cache. HttpClient's message
            // reaches the caller unchanged under rtnCode_network.
            callback.invoke(CommonResult(StsCodeTable.rtnCode_network, msg))
        }
    }


    /**
     * Handles replies for updateCert, where action is the caller's updateType. A success reply
     * clears the cache only for the revoke action; other update types report success without
     * touching it. The reset codes clear it whatever the action is. Unlike CertExistCallback, a
     * success keeps rtnCode_success and the server's message.
     */
    class RevokeCallback(private val action: String, private val activity: Activity, private val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                when (result.resultCode) {
                    // 吊销成功 则删除本地证书数据
                    StsCodeTable.rtnCode_success -> {
                        // String equality is case-sensitive, so an action of "Revoke" or " revoke"
                        // reports success but leaves the cached certificate in place.
                        if ("revoke" == action) {
                            StsCacheUtil.clearCache(activity)
                        }
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = StsCodeTable.rtnCode_service
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CommonResult(StsCodeTable.rtnCode_network, msg))
        }
    }


    /**
     * Handles replies for verifyCert. Only rtnCode and rtnMsg are read, and only the reset codes
     * are rewritten. Success and every other code reach the caller with the reply's own code and
     * message.
     */
    class CertStatusCallback(private val activity: Activity, private val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                when (result.resultCode) {
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        // Example: the reply {"rtnCode":323,"rtnMsg":"x"} clears the cache and
                        // reaches the caller as rtnCode_cert_not_exist with the fixed reset
                        // message, not "x".
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = StsCodeTable.rtnCode_service
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CommonResult(StsCodeTable.rtnCode_network, msg))
        }
    }


    /**
     * Handles replies for requestDecrypt. The decrypted payload comes from the decData key and is
     * copied into decryptData before the code is checked. A non-success reply therefore still
     * carries whatever decData it contained.
     */
    class CertDecryptCallback(private val activity: Activity, private val callback: (CertDecryptResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CertDecryptResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                result.decryptData = if (jsonObject.has("decData")) jsonObject.getString("decData") else ""
                when (result.resultCode) {
                    StsCodeTable.rtnCode_success -> {
                        // A success with decData absent or empty is downgraded, so a result with
                        // rtnCode_success always has a non-empty decryptData. For example,
                        // {"rtnCode": success, "decData": ""} reaches the caller as
                        // rtnCode_service_data_empty.
                        if (TextUtils.isEmpty(result.decryptData)) {
                            result.resultCode = StsCodeTable.rtnCode_service_data_empty
                            result.resultMsg = "服务返回数据为空"
                        }
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = StsCodeTable.rtnCode_service
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CertDecryptResult(StsCodeTable.rtnCode_network, msg, ""))
        }
    }


    /**
     * Handles replies for requestSeal. It applies the same success-needs-data rule as
     * CertDecryptCallback, using the token instead of decData, and the same reset rule.
     */
    class CertSealResultCallback(private val activity: Activity, private val callback: (CertSealResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = CertSealResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                // The key read is the plural "tokens". A success reply that carries only "token"
                // leaves result.token empty and is reported as rtnCode_service_data_empty.
                result.token = if (jsonObject.has("tokens")) jsonObject.getString("tokens") else ""
                when (result.resultCode) {
                    StsCodeTable.rtnCode_success -> {
                        if (TextUtils.isEmpty(result.token)) {
                            result.resultCode = StsCodeTable.rtnCode_service_data_empty
                            result.resultMsg = "服务返回数据为空"
                        }
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = StsCodeTable.rtnCode_service
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            callback.invoke(CertSealResult(StsCodeTable.rtnCode_network, msg))
        }
    }


    /**
     * Handles replies for querySignImage. On success the image sits one level down: the reply must
     * hold a "data" object, and the "data_base64" string inside it becomes signImg.
     */
    class SignImageCallback(private val activity: Activity, private val callback: (SignImgResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val result = SignImgResult()
            try {
                val jsonObject = JSONObject(json)
                result.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                result.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                when (result.resultCode) {
                    StsCodeTable.rtnCode_success -> {
                        // getJSONObject throws when "data" is missing or is not an object. A
                        // success reply without it therefore ends in the catch as rtnCode_service,
                        // replacing the success code already stored. A data object that lacks
                        // data_base64 instead gives success with an empty signImg, because no
                        // data-empty check runs here.
                        val data = jsonObject.getJSONObject("data")
                        val dataBase64 = if (data.has("data_base64")) data.getString("data_base64") else ""
                        result.signImg = dataBase64
                    }
                    // 证书不存在或者证书被篡改 则清空本地证书库
                    323, 392, 451 -> {
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                    else -> {}
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                result.resultCode = StsCodeTable.rtnCode_service
                result.resultMsg = "服务异常"
            }
            callback.invoke(result)
        }

        override fun onFailure(msg: String) {
            val result = SignImgResult()
            result.resultCode = StsCodeTable.rtnCode_network
            result.resultMsg = msg
            callback.invoke(result)
        }
    }


    /**
     * Sends a parsed reply to onNetworkSuccess or onNetworkFailure by comparing rtnCode with
     * rtnCode_success. The reset codes get no special handling: they reach onNetworkFailure with
     * the server's code and message, and the cache is not touched. A parse error is reported
     * through onNetworkFailure with rtnCode_service.
     */
    private class ApplyStatusCallback(val activity: Activity, val callback: NetworkCallback) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                // A missing rtnCode leaves rtnCode_error, which always fails. For example,
                // {"rtnMsg":"busy"} produces onNetworkFailure(rtnCode_error, "busy"), and {}
                // produces the same code with the fallback message.
                if (rtnCode == StsCodeTable.rtnCode_success) {
                    callback.onNetworkSuccess(rtnCode, rtnMsg)
                } else {
                    callback.onNetworkFailure(rtnCode, rtnMsg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
            }
        }

        override fun onFailure(msg: String) {
            // Transport failures are never parsed. msg comes from HttpClient as it is, under
            // code 10202.
            callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
        }
    }

    fun queryPasswordResetResult(activity: Activity, map: HashMap<String, String>, callback: NetworkCallback) {
        HttpClient.post(activity, map, ApiUrls.certPasswordResetResultUrl(activity), com.ixnetia.sts.callback.ApplyStatusCallback(activity, callback))
    }

    /**
     * Callers learn whether a certificate exists from the remapped codes: rtnCode_cert_exist after
     * a success reply and rtnCode_cert_not_exist after a reset code. In both cases the cache has
     * already been updated by the time the lambda runs.
     */
    fun checkCert(activity: Activity, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.checkCertUrl(activity), CertExistCallback(activity, callback))
    }

    /**
     * Uses the same NetworkCallback handling as ApplyStatusCallback; resetPassword uses the fuller
     * callback/ResetApplyCallback, which also reads the status. Only code
     * 1 counts as success.
     */
    private class ResetApplyCallback(val activity: Activity, val callback: NetworkCallback) : HttpCallback {
        /**
         * Parsing and dispatch match ApplyStatusCallback. Only rtnCode and rtnMsg are read, so any
         * other field in the reply is ignored by this class.
         */
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                if (rtnCode == StsCodeTable.rtnCode_success) {
                    callback.onNetworkSuccess(rtnCode, rtnMsg)
                } else {
                    callback.onNetworkFailure(rtnCode, rtnMsg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
            }
        }

        override fun onFailure(msg: String) {
            callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
        }
    }

    fun resetPassword(activity: Activity, map: HashMap<String, String>, callback: NetworkCallback) {
        HttpClient.post(activity, map, ApiUrls.certPasswordResetUrl(activity), com.ixnetia.sts.callback.ResetApplyCallback(activity, callback))
    }

    /**
     * Uses the same NetworkCallback handling as ApplyStatusCallback; untiePhone uses
     * EncCertInitCallback, which also caches the certificate it is sent. There is no
     * reset remap and no cache clearing.
     */
    private class CertInitCallback(val activity: Activity, val callback: NetworkCallback) : HttpCallback {
        /**
         * A missing rtnCode or any code other than rtnCode_success goes to onNetworkFailure,
         * carrying the server's message or the fallback message.
         */
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                if (rtnCode == StsCodeTable.rtnCode_success) {
                    callback.onNetworkSuccess(rtnCode, rtnMsg)
                } else {
                    callback.onNetworkFailure(rtnCode, rtnMsg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
            }
        }

        override fun onFailure(msg: String) {
            callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
        }
    }

    fun untiePhone(activity: Activity, map: HashMap<String, String>, callback: NetworkCallback) {
        HttpClient.post(activity, map, ApiUrls.untiePhoneUrl(activity), EncCertInitCallback(activity, callback))
    }

    /**
     * Fills only resultCode and resultMsg. No encrypted payload is read from the reply by this
     * class, and the reset codes clear the cache and become rtnCode_cert_not_exist.
     */
    private class EncryptAlgorithmCallback(val activity: Activity, val callback: (CertEncryptResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CertEncryptResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                // The reset check runs after the raw code and message are stored, so it overwrites
                // both. For example, rtnCode 451 with rtnMsg "x" ends as rtnCode_cert_not_exist
                // with the fixed reset message, after clearCache has run.
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CertEncryptResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestEncrypt(activity: Activity, map: HashMap<String, String>, callback: (CertEncryptResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certEncryptUrl(activity), EncryptResultCallback(activity, callback))
    }

    /**
     * Handles replies for faceVerify and passes the reply's code and message through unchanged.
     * There is no reset handling, so a 323 reply reaches the caller as 323 and the cache is left
     * as it is. The constructor takes the callback before the activity, the reverse of classes
     * such as CertStatusCallback, so argument order matters at construction.
     */
    private class BioKeyVerifyCallback(val callback: (CommonResult) -> Unit, val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CommonResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CommonResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun faceVerify(activity: Activity, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.faceVerifyUrl(activity), BioKeyVerifyCallback(callback, activity))
    }

    /**
     * Passes code and message through with no reset rule and no cache access. No field other than
     * rtnCode and rtnMsg is read from the reply.
     */
    private class DepartmentNoCallback(val callback: (GetDepartmentNoResult) -> Unit, val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = GetDepartmentNoResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = GetDepartmentNoResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestDepartmentNo(activity: Activity, map: HashMap<String, String>, callback: (GetDepartmentNoResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.deptInfoUrl(activity), com.ixnetia.sts.callback.DepartmentNoCallback(callback, activity))
    }

    /**
     * Applies the reset rule and fills only code and message. No QR content is read from the reply
     * by this class.
     */
    private class QrCodeCallback(val activity: Activity, val callback: (GetQRCodeResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = GetQRCodeResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = GetQRCodeResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestQRCode(activity: Activity, map: HashMap<String, String>, callback: (GetQRCodeResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.qrcodeUrl(activity), com.ixnetia.sts.callback.QrCodeCallback(activity, callback))
    }

    /**
     * Applies the reset rule. Only the code and message are filled; postponeCert uses
     * CertInstallCallback, which also caches the re-issued certificate.
     */
    private class InstallStatusCallback(val activity: Activity, val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CommonResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CommonResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun postponeCert(activity: Activity, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certPostponeUrl(activity), CertInstallCallback(activity, callback))
    }

    /**
     * Passes code and message through with no reset rule. It also logs both values at info level
     * through logInfo before reporting.
     */
    private class PreprocessCallback(private val callback: (PreprocessedResult) -> Unit, private val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = PreprocessedResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                // This log line is written only when parsing succeeds. A JSONException skips it
                // and is logged through logError instead.
                logInfo("code = " + apiResult.resultCode + " msg = " + apiResult.resultMsg)
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = PreprocessedResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestPreprocess(activity: Activity, map: HashMap<String, String>, callback: (PreprocessedResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.configInfoUrl(activity), com.ixnetia.sts.callback.PreprocessCallback(callback, activity))
    }

    /**
     * Passes code and message through unchanged with no reset rule, so StsCacheUtil is never
     * called from this class.
     */
    private class PKCacheResultCallback(val activity: Activity, val callback: (PKCacheResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = PKCacheResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = PKCacheResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestPkCache(activity: Activity, map: HashMap<String, String>, callback: (PKCacheResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.cachePriKeyUrl(activity), com.ixnetia.sts.callback.PKCacheResultCallback(activity, callback))
    }

    /**
     * Applies the reset rule and fills only code and message. No signature value is read from the
     * reply by this class.
     */
    private class CertSignResultCallback(val activity: Activity, val callback: (CertSignResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CertSignResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CertSignResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestSign(activity: Activity, map: HashMap<String, String>, callback: (CertSignResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certSignUrl(activity), com.ixnetia.sts.callback.CertSignResultCallback(activity, callback))
    }

    /**
     * CertStatusCallback reports the raw code and message, except that the reset codes clear the
     * cache first and come back as rtnCode_cert_not_exist.
     */
    fun verifyCert(activity: Activity, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certVerifyUrl(activity), CertStatusCallback(activity, callback))
    }

    /**
     * Handles replies for requestSignImage. Unlike SignImageHandler, it reports through the
     * caller's lambda, never fills signImg, and does not finish the activity. The reset rule is
     * applied as in the other handlers.
     */
    private class SignImageCallbackHandler(val activity: Activity, val callback: (SignImgResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = SignImgResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                apiResult.resultCode = rtnCode
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultMsg = rtnMsg
                if (apiResult.resultCode == 323 || apiResult.resultCode == 392 || apiResult.resultCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = SignImgResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestSignImage(activity: Activity, map: HashMap<String, String>, callback: (SignImgResult) -> Unit) {
        // Posts to the same URL as requestSignImageMap. The two differ in how the result is
        // delivered, whether the sent image is echoed back, and whether the activity is finished
        // afterwards.
        HttpClient.post(activity, map, ApiUrls.recCertSignUrl(activity), SignImageCallbackHandler(activity, callback))
    }

    /**
     * Handles replies for sendSms. Code and message pass through unchanged except for the reset
     * codes, which clear the cache and are reported as rtnCode_cert_not_exist. An SMS request can
     * therefore come back saying the certificate was reset.
     */
    private class CommonResultCallback(val callback: (CommonResult) -> Unit, val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CommonResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CommonResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun sendSms(activity: Activity, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.smsSendUrl(activity), CommonResultCallback(callback, activity))
    }

    /**
     * Applies the reset rule. Only the code and message are filled; applyCert uses
     * callback/CertApplyCallback2, which also caches the certificate.
     */
    private class CertApplyCallback2(val activity: Activity, val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CommonResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CommonResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun applyCert(activity: Activity, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certApplyUrl(activity), com.ixnetia.sts.callback.CertApplyCallback2(activity, callback))
    }

    /**
     * The NetworkCallback form of applyCert: the issued certificates and keys are cached before
     * onNetworkSuccess, where the callers read them back.
     */
    fun requestCertBundle(activity: Activity, map: MutableMap<String, String>, callback: NetworkCallback) {
        // Takes a MutableMap where the other request functions take a HashMap. It posts to the
        // same URL as applyCert but through CertApplyCallback, so on this path the reset codes are
        // passed to onNetworkFailure without remapping or clearing the cache.
        HttpClient.post(activity, map, ApiUrls.certApplyUrl(activity), CertApplyCallback(activity, callback))
    }

    /**
     * Code and message pass through with no reset rule and no cache access. requestUrl posts to a
     * caller-chosen URL in the same way but applies the reset rule.
     */
    private class PlainResultCallback(val activity: Activity, val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CommonResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CommonResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    /**
     * The URL is used exactly as given, with no ApiUrls lookup, so the caller is responsible for
     * its full form.
     */
    fun requestUrlPlain(activity: Activity, map: HashMap<String, String>, url: String, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, url, PlainResultCallback(activity, callback))
    }

    /**
     * Uses the NetworkCallback handling from ApplyStatusCallback; queryPasswordResetResult2
     * uses callback/ReviewStatusCallback, which also reads the status.
     */
    private class ReviewStatusCallback(val activity: Activity, val callback: NetworkCallback) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                if (rtnCode == StsCodeTable.rtnCode_success) {
                    callback.onNetworkSuccess(rtnCode, rtnMsg)
                } else {
                    callback.onNetworkFailure(rtnCode, rtnMsg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
            }
        }

        override fun onFailure(msg: String) {
            callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
        }
    }

    fun queryPasswordResetResult2(activity: Activity, map: HashMap<String, String>, callback: NetworkCallback) {
        HttpClient.post(activity, map, ApiUrls.certPasswordResetResult2Url(activity), com.ixnetia.sts.callback.ReviewStatusCallback(activity, callback))
    }

    fun requestDecrypt(activity: Activity, map: HashMap<String, String>, callback: (CertDecryptResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certDecryptUrl(activity), CertDecryptCallback(activity, callback))
    }

    /**
     * SignImageCallback needs the image nested under "data" in the reply, whereas requestSignImage
     * posts to a different URL and never reads an image from the reply.
     */
    fun querySignImage(activity: Activity, map: HashMap<String, String>, callback: (SignImgResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certAndPicOrSignUrl(activity), SignImageCallback(activity, callback))
    }

    /**
     * Handles replies for queryCert. It reads only rtnCode and rtnMsg, sends success to
     * onNetworkSuccess and every other outcome to onNetworkFailure. No certificate data is taken
     * from the reply, and the cache is not touched even for codes 323, 392 and 451.
     */
    private class CertQueryCallback(val activity: Activity, val callback: NetworkCallback) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                if (rtnCode == StsCodeTable.rtnCode_success) {
                    callback.onNetworkSuccess(rtnCode, rtnMsg)
                } else {
                    callback.onNetworkFailure(rtnCode, rtnMsg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
            }
        }

        override fun onFailure(msg: String) {
            callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
        }
    }

    fun queryCert(activity: Activity, map: HashMap<String, String>, callback: NetworkCallback) {
        HttpClient.post(activity, map, ApiUrls.certQueryUrl(activity), CertQueryCallback(activity, callback))
    }

    /**
     * Fills code and message and applies the reset rule, but never reads "tokens", so its result
     * carries no token. requestSeal uses CertSealResultCallback, which does read the token.
     */
    private class CertSealedCallback(val activity: Activity, val callback: (CertSealResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CertSealResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CertSealResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestSeal(activity: Activity, map: HashMap<String, String>, callback: (CertSealResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.recCertSealUrl(activity), CertSealResultCallback(activity, callback))
    }

    /**
     * Handles replies for entAndBankVerify and reports code, message and uniqueMark as three
     * lambda arguments. uniqueMark is passed along even with a failure or reset code, so callers
     * must check the code before using it. Parse and transport failures always pass an empty
     * uniqueMark.
     */
    private class UniqueMarkCallback(val callback: (Int, String, String) -> Unit, val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                var uniqueMark = ""
                if (data.has("uniqueMark")) {
                    uniqueMark = data.getString("uniqueMark")
                }
                // The reset rule rewrites the local rtnCode and rtnMsg before the single invoke.
                // For example, {"rtnCode":392,"uniqueMark":"m"} is reported as
                // rtnCode_cert_not_exist, the fixed reset message and "m".
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    rtnCode = StsCodeTable.rtnCode_cert_not_exist
                    rtnMsg = "证书异常，已重置，请重新申请证书"
                }
                callback.invoke(rtnCode, rtnMsg, uniqueMark)
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.invoke(StsCodeTable.rtnCode_service, "服务异常", "")
            }
        }

        override fun onFailure(msg: String) {
            callback.invoke(StsCodeTable.rtnCode_network, msg, "")
        }
    }

    fun entAndBankVerify(activity: Activity, map: HashMap<String, String>, callback: (Int, String, String) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.entAndBankVerifyUrl(activity), UniqueMarkCallback(callback, activity))
    }

    /**
     * Handles replies for policeVerify with the same parsing, uniqueMark handling and reset rule
     * as UniqueMarkCallback.
     */
    private class UniqueMarkCallback2(val callback: (Int, String, String) -> Unit, val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                var uniqueMark = ""
                if (data.has("uniqueMark")) {
                    uniqueMark = data.getString("uniqueMark")
                }
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    rtnCode = StsCodeTable.rtnCode_cert_not_exist
                    rtnMsg = "证书异常，已重置，请重新申请证书"
                }
                callback.invoke(rtnCode, rtnMsg, uniqueMark)
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.invoke(StsCodeTable.rtnCode_service, "服务异常", "")
            }
        }

        override fun onFailure(msg: String) {
            callback.invoke(StsCodeTable.rtnCode_network, msg, "")
        }
    }

    fun policeVerify(activity: Activity, map: HashMap<String, String>, callback: (Int, String, String) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.policeVerifyUrl(activity), UniqueMarkCallback2(callback, activity))
    }

    /**
     * Handles replies for downloadCert and requestCertBundle. On success it stores uniqueId and
     * both certificate sets, including their private keys, and only then calls onNetworkSuccess.
     * Any non-success code, the reset codes included, goes to onNetworkFailure unchanged and the
     * cache is left alone.
     */
    private class CertApplyCallback(val activity: Activity, val callback: NetworkCallback) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                // The seven certificate fields are read only for a success code. For any other
                // code they are ignored, whatever the reply contains.
                if (rtnCode == StsCodeTable.rtnCode_success) {
                    var uniqueId = ""
                    if (data.has("uniqueId")) {
                        uniqueId = data.getString("uniqueId")
                    }
                    var encCert = ""
                    if (data.has("encCert")) {
                        encCert = data.getString("encCert")
                    }
                    var encCertInfo = ""
                    if (data.has("encCertInfo")) {
                        encCertInfo = data.getString("encCertInfo")
                    }
                    var encPrivateKey = ""
                    if (data.has("encPrivateKey")) {
                        encPrivateKey = data.getString("encPrivateKey")
                    }
                    var signCert = ""
                    if (data.has("signCert")) {
                        signCert = data.getString("signCert")
                    }
                    var signCertInfo = ""
                    if (data.has("signCertInfo")) {
                        signCertInfo = data.getString("signCertInfo")
                    }
                    var signPrivateKey = ""
                    if (data.has("signPrivateKey")) {
                        signPrivateKey = data.getString("signPrivateKey")
                    }
                    // Only uniqueId, the two certificates and their info strings are logged. The
                    // two private keys are read but never passed to logInfo.
                    logInfo("uniqueId = $uniqueId")
                    logInfo("encCert = $encCert")
                    logInfo("encCertInfo = $encCertInfo")
                    logInfo("signCert = $signCert")
                    logInfo("signCertInfo = $signCertInfo")
                    // The encryption certificate parts are optional; only the signing parts are required
                    if (!hasEmptyArg(uniqueId, signCert, signCertInfo, signPrivateKey)) {
                        // The encryption values are written even when empty. A reply without them
                        // therefore passes empty strings to StsCacheUtil's setters, alongside the
                        // required signing values.
                        StsCacheUtil.setEncCert(activity, encCert)
                        StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                        StsCacheUtil.setEncPrivateKey(activity, encPrivateKey)
                        StsCacheUtil.setUniqueId(activity, uniqueId)
                        StsCacheUtil.setSignCert(activity, signCert)
                        StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                        StsCacheUtil.setSignPrivateKey(activity, signPrivateKey)
                        callback.onNetworkSuccess(rtnCode, rtnMsg)
                    } else {
                        // Example: a success reply missing signPrivateKey fails hasEmptyArg.
                        // Nothing is cached, and the server's success code is replaced by
                        // rtnCode_service_data_empty.
                        callback.onNetworkFailure(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                    }
                } else {
                    callback.onNetworkFailure(rtnCode, rtnMsg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
            }
        }

        override fun onFailure(msg: String) {
            callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
        }
    }

    fun downloadCert(activity: Activity, map: HashMap<String, String>, callback: NetworkCallback) {
        HttpClient.post(activity, map, ApiUrls.certDownUrl(activity), CertApplyCallback(activity, callback))
    }

    /**
     * Applies the reset rule. Only resultCode and resultMsg are filled; updateCert uses
     * RevokeCallback, which also clears the cache after a revoke.
     */
    private class CertUpdateCallback(
        val updateType: String,
        val activity: Activity,
        val callback: (CommonResult) -> Unit
    ) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CommonResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CommonResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    /**
     * updateType only affects what happens to the cache: RevokeCallback clears it on success
     * solely for "revoke". updateCertInfo posts to the same certUpdateUrl.
     */
    fun updateCert(activity: Activity, updateType: String, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certUpdateUrl(activity), RevokeCallback(updateType, activity, callback))
    }

    /**
     * Sends new subject details for the certificate; the re-issued certificate (same keys) is
     * cached from the reply.
     */
    fun updateCertInfo(activity: Activity, map: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certUpdateUrl(activity), CertInstallCallback(activity, callback))
    }

    /**
     * Handles replies for requestUrl, passing code and message through with the reset rule.
     * Nothing in this class resends the request; each reply or failure is reported once.
     */
    private class CommonResultRetryCallback(val activity: Activity, val callback: (CommonResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CommonResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultCode = rtnCode
                apiResult.resultMsg = rtnMsg
                if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CommonResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestUrl(activity: Activity, map: HashMap<String, String>, url: String, callback: (CommonResult) -> Unit) {
        HttpClient.post(activity, map, url, CommonResultRetryCallback(activity, callback))
    }

    /**
     * Handles replies for requestLogin. It copies signData, signCert and the token into the result
     * whatever the code is; the token is read from the key "token2". It then applies two checks in
     * order: an empty-data check for success replies, then the reset rule.
     */
    private class CertLoginCallback(val activity: Activity, val callback: (CertLoginResult) -> Unit) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = CertLoginResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                apiResult.resultCode = rtnCode
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultMsg = rtnMsg
                var signData = ""
                if (data.has("signData")) {
                    signData = data.getString("signData")
                }
                apiResult.signData = signData
                var signCert = ""
                if (data.has("signCert")) {
                    signCert = data.getString("signCert")
                }
                apiResult.signCert = signCert
                var token = ""
                if (data.has("token2")) {
                    token = data.getString("token2")
                }
                apiResult.token = token
                // Success is downgraded only when signData and signCert are both empty; either one
                // alone is enough to keep it. For example, signData "" with signCert "c" stays
                // rtnCode_success. The token plays no part in this check.
                if (apiResult.resultCode == StsCodeTable.rtnCode_success && TextUtils.isEmpty(apiResult.signData) && TextUtils.isEmpty(apiResult.signCert)) {
                    apiResult.resultCode = StsCodeTable.rtnCode_service_data_empty
                    apiResult.resultMsg = "服务返回数据为空"
                } else if (apiResult.resultCode == 323 || apiResult.resultCode == 392 || apiResult.resultCode == 451) {
                    // A reset clears the cache but leaves signData, signCert and token as they
                    // were read from the reply.
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            callback.invoke(apiResult)
        }

        override fun onFailure(msg: String) {
            val apiResult = CertLoginResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            callback.invoke(apiResult)
        }
    }

    fun requestLogin(activity: Activity, map: HashMap<String, String>, callback: (CertLoginResult) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.certLoginUrl(activity), CertLoginCallback(activity, callback))
    }

    /**
     * Handles replies for bankVerify and parses like UniqueMarkCallback, except that the reset
     * codes are not remapped and the cache is never cleared. A 392 reply therefore reaches the
     * caller as 392 together with its uniqueMark.
     */
    private class IntCallbackHandler(val callback: (Int, String, String) -> Unit, val activity: Activity) : HttpCallback {
        override fun onSuccess(json: String) {
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                var uniqueMark = ""
                if (data.has("uniqueMark")) {
                    uniqueMark = data.getString("uniqueMark")
                }
                // The lambda is invoked only after all three fields are read. A parse error
                // therefore reaches the caller only through the catch, with an empty uniqueMark.
                callback.invoke(rtnCode, rtnMsg, uniqueMark)
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                callback.invoke(StsCodeTable.rtnCode_service, "服务异常", "")
            }
        }

        override fun onFailure(msg: String) {
            callback.invoke(StsCodeTable.rtnCode_network, msg, "")
        }
    }

    fun bankVerify(activity: Activity, map: HashMap<String, String>, callback: (Int, String, String) -> Unit) {
        HttpClient.post(activity, map, ApiUrls.bankVerifyUrl(activity), IntCallbackHandler(callback, activity))
    }

    /**
     * Handles replies for requestSignImageMap, which takes no callback. The result goes to
     * SignatureLauncher.pendingCallback, which is read when the reply arrives, not when the
     * request starts. The request map is kept so that a success can hand back the image the caller
     * sent. Both success and failure end by finishing the activity.
     */
    private class SignImageHandler(
        val map: HashMap<String, String>,
        val activity: Activity
    ) : HttpCallback {
        override fun onSuccess(json: String) {
            val apiResult = SignImgResult()
            try {
                val data = JSONObject(json)
                var rtnCode = StsCodeTable.rtnCode_error
                if (data.has("rtnCode")) {
                    rtnCode = data.getInt("rtnCode")
                }
                apiResult.resultCode = rtnCode
                var rtnMsg = "服务返回参数为空"
                if (data.has("rtnMsg")) {
                    rtnMsg = data.getString("rtnMsg")
                }
                apiResult.resultMsg = rtnMsg
                if (apiResult.resultCode == StsCodeTable.rtnCode_success) {
                    // The uploaded image is echoed back on success
                    apiResult.signImg = map["data_base64"] ?: ""
                } else if (apiResult.resultCode == 323 || apiResult.resultCode == 392 || apiResult.resultCode == 451) {
                    // A reset reply clears the cache and does not set signImg, because only the
                    // success branch copies the image from the map.
                    StsCacheUtil.clearCache(activity)
                    apiResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                    apiResult.resultMsg = "证书异常，已重置，请重新申请证书"
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                logError(activity, "JSONException e：" + e.message)
                apiResult.resultCode = StsCodeTable.rtnCode_service
                apiResult.resultMsg = "服务异常"
            }
            // If pendingCallback is null when the reply arrives, the result is dropped, but finish
            // below still runs, so the screen closes without any result being delivered.
            val callback = SignatureLauncher.pendingCallback
            if (callback != null) {
                callback.invoke(apiResult)
            }
            // finish follows the callback on every parsed or unparseable reply, so the activity
            // closes after the pending callback has received its result.
            activity.finish()
        }

        override fun onFailure(msg: String) {
            val apiResult = SignImgResult()
            apiResult.resultCode = StsCodeTable.rtnCode_network
            apiResult.resultMsg = msg
            // Transport failures take the same route: pendingCallback is looked up at this moment,
            // and the activity is finished whether or not a callback was set.
            val callback = SignatureLauncher.pendingCallback
            if (callback != null) {
                callback.invoke(apiResult)
            }
            activity.finish()
        }
    }

    /**
     * The same map object is passed to HttpClient.post and to SignImageHandler, which reads
     * data_base64 from it when the reply arrives. Changing the map after this call changes what a
     * success echoes back.
     */
    fun requestSignImageMap(activity: Activity, map: HashMap<String, String>) {
        HttpClient.post(activity, map, ApiUrls.recCertSignUrl(activity), SignImageHandler(map, activity))
    }

    /**
     * Wraps StsLogUtil.logI with no context argument. PreprocessCallback and CertApplyCallback log
     * reply values through it.
     */
    fun logInfo(msg: String) {
        StsLogUtil.logI(msg)
    }

    /**
     * Each catch block in this object reports through here with the exception message, after
     * printStackTrace has already written the stack trace.
     */
    fun logError(activity: Activity, msg: String) {
        StsLogUtil.logE(activity, msg)
    }

    /**
     * Returns true as soon as one argument is empty and stops scanning there; with no arguments it
     * returns false. A string of spaces counts as not empty, because TextUtils.isEmpty checks only
     * for null or zero length. Example: hasEmptyArg("id", "", "info") stops at the second argument
     * and returns true.
     */
    fun hasEmptyArg(vararg args: String): Boolean {
        var hasEmpty = false
        for (arg in args) {
            if (TextUtils.isEmpty(arg)) {
                hasEmpty = true
                break
            }
        }
        return hasEmpty
    }
}
