/*
 * Parses the reply of a preprocessing request into a PreprocessedResult that carries four
 * top-level flags and a set of settings read from the nested data object. A success code produces
 * the full result only when data exists and eleven of its fields are non-empty; otherwise
 * rtnCode_service_data_empty is reported. A non-success code passes through with the server's
 * message, a network error maps to rtnCode_network and a JSON error to rtnCode_service. Each
 * normal path calls the callback exactly once, and nothing is cached.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient.hasEmptyArg
import com.ixnetia.sts.callback.CertServiceClient.logError
import com.ixnetia.sts.callback.CertServiceClient.logInfo
import com.ixnetia.sts.models.PreprocessedResult
import org.json.JSONException
import org.json.JSONObject

/**
 * <pre>
 *     desc    : 前置数据处理回调
 *
 * </pre>
 */

internal class PreprocessCallback(
    private val callback: (PreprocessedResult) -> Unit,
    private val activity: Activity
) : HttpCallback {

    override fun onFailure(msg: String) {
        callback(PreprocessedResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onSuccess(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val rtnCode =
                if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg =
                if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            if (rtnCode == StsCodeTable.rtnCode_success) {
                // black, white and popup default to the string "false" rather than a Boolean, and
                // getString turns a JSON true or false into its text, so the caller gets strings
                // either way.
                val black =
                    if (jsonObject.has("black")) jsonObject.getString("black") else "false"
                val white =
                    if (jsonObject.has("white")) jsonObject.getString("white") else "false"
                val popup =
                    if (jsonObject.has("popup")) jsonObject.getString("popup") else "false"
                val popupMsg =
                    if (jsonObject.has("popupMsg")) jsonObject.getString("popupMsg") else ""
                // getJSONObject throws when data is present but is not an object, so that case
                // ends in the catch with rtnCode_service, while an absent data gives
                // rtnCode_service_data_empty.
                val data = if (jsonObject.has("data")) jsonObject.getJSONObject("data") else null
                if (data == null) {
                    callback(
                        PreprocessedResult(
                            StsCodeTable.rtnCode_service_data_empty,
                            "服务返回数据为空"
                        )
                    )
                } else {
                    // Each missing key becomes "", and the hasEmptyArg check below uses that value
                    // to reject the reply.
                    val auci = if (data.has("auci")) data.getString("auci") else ""
                    val aeci = if (data.has("aeci")) data.getString("aeci") else ""
                    val avci = if (data.has("avci")) data.getString("avci") else ""
                    val spi =
                        if (data.has("spi")) data.getString("spi") else ""
                    val vps =
                        if (data.has("vps")) data.getString("vps") else ""
                    val vpd =
                        if (data.has("vpd")) data.getString("vpd") else ""
                    val vpl =
                        if (data.has("vpl")) data.getString("vpl") else ""
                    val kii =
                        if (data.has("kii")) data.getString("kii") else ""
                    val kiu = if (data.has("kiu")) data.getString("kiu") else ""
                    val kit = if (data.has("kit")) data.getString("kit") else ""
                    val ksit =
                        if (data.has("ksit")) data.getString("ksit") else ""
                    val at = if (data.has("at")) data.getString("at") else ""
                    val sfi = if (data.has("sfi")) data.getString("sfi") else ""
                    // All values are logged before the check, so a reply that is later rejected
                    // still appears in the log.
                    logInfo("黑名单 = $black")
                    logInfo("白名单 = $white")
                    logInfo("注销已有证书提示 = $popup")
                    logInfo("注销已有证书提示信息 = $popupMsg")
                    logInfo("申请个人证书接口等级 = $auci")
                    logInfo("申请企业证书接口等级 = $aeci")
                    logInfo("申请虚拟人证书接口等级 = $avci")
                    logInfo("设置密码接口 = $spi")
                    logInfo("签名验证密码 = $vps")
                    logInfo("解密验证密码 = $vpd")
                    logInfo("登录验证密码 = $vpl")
                    logInfo("密钥失效接口 = $kii")
                    logInfo("失效计时单位 = $kiu")
                    logInfo("失效时间 = $kit")
                    logInfo("服务器密钥剩余失效时间 = $ksit")
                    logInfo("可以支持的用户实名认证的认证类型 = $at")
                    logInfo("启用人脸比对代替PIN = $sfi")
                    // Only these eleven fields go to hasEmptyArg. at and sfi, like the flags,
                    // can reach the caller as "" in a successful result.
                    if (hasEmptyArg(auci, aeci, avci, spi, vps, vpd, vpl, kii, kiu, kit, ksit)) {
                        // If any of the eleven checked fields is "", for example when data lacks
                        // kit, none of the values read reach the caller, and the result has only
                        // the code and message.
                        callback(
                            PreprocessedResult(
                                StsCodeTable.rtnCode_service_data_empty,
                                "服务返回数据为空"
                            )
                        )
                    } else {
                        // The values are passed by position: the four flags first, then the data
                        // fields in the order they were read, ending with at and sfi.
                        callback(
                            PreprocessedResult(
                                rtnCode, rtnMsg,
                                black, white, popup, popupMsg, auci, aeci, avci, spi, vps, vpd, vpl, kii, kiu, kit, ksit, at, sfi
                            )
                        )
                    }
                }
            } else {
                // A non-success code skips all field reading, so a malformed data object in such a
                // reply is never touched.
                callback(PreprocessedResult(rtnCode, rtnMsg))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            logError(activity, "JSONException e：" + e.message)
            callback(PreprocessedResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }
}
