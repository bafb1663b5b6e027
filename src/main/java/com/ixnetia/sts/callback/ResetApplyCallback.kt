/*
 * Handles the server's reply to a certificate reset application and records the outcome through
 * StsCacheUtil before notifying the NetworkCallback. On rtnCode_success the status field picks the
 * path. "100" marks the reset as reviewed. "101" and "102" need a non-empty uniqueReset, which is
 * stored with the reviewing or valid-code state respectively. A failing rtnCode, an empty
 * uniqueReset or a parse error goes to onNetworkFailure.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import org.json.JSONException
import org.json.JSONObject

/**
 * 申请证书重置回调
 */
class ResetApplyCallback(
    private val activity: Activity,
    private val callback: NetworkCallback
) : HttpCallback {

    override fun onFailure(msg: String) {
        // 网络异常
        callback.onNetworkFailure(StsCodeTable.rtnCode_network, msg)
    }

    override fun onSuccess(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else
                StsCodeTable.rtnCode_error
            val resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else
                "服务返回参数为空"
            if (resultCode == StsCodeTable.rtnCode_success) {
                // A missing status defaults to "100", so a bare success reply is taken as reviewed
                // and no uniqueReset is stored.
                val status = if (jsonObject.has("status")) jsonObject.getString("status") else "100"
                if ("100" == status) {
                    // This path neither reads nor changes the stored uniqueReset; only the
                    // reviewed state is written.
                    StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_reviewed)
                    callback.onNetworkSuccess(resultCode, resultMsg)
                } else if ("101" == status) {
                    // For "101", a uniqueReset of "r1" is cached and the state becomes reviewing;
                    // an empty or absent value writes nothing and reports data-empty.
                    val uniqueReset = if (jsonObject.has("uniqueReset")) jsonObject.getString("uniqueReset") else ""
                    if (!TextUtils.isEmpty(uniqueReset)) {
                        StsCacheUtil.setUniqueReset(activity, uniqueReset)
                        StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_reviewing)
                        callback.onNetworkSuccess(resultCode, resultMsg)
                    } else {
                        callback.onNetworkFailure(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                    }
                } else if ("102" == status) {
                    // Same check as "101", but the stored state is reset_pin_status_valid_code,
                    // the value ReviewStatusCallback writes for its under-review status.
                    val uniqueReset = if (jsonObject.has("uniqueReset")) jsonObject.getString("uniqueReset") else ""
                    if (!TextUtils.isEmpty(uniqueReset)) {
                        StsCacheUtil.setUniqueReset(activity, uniqueReset)
                        StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_valid_code)
                        callback.onNetworkSuccess(resultCode, resultMsg)
                    } else {
                        callback.onNetworkFailure(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                    }
                }
            } else {
                // A non-success rtnCode is forwarded as is, with the server message or the
                // fallback text if rtnMsg is absent.
                callback.onNetworkFailure(resultCode, resultMsg)
            }
        } catch (e: JSONException) {
            // Reached for malformed JSON or a non-numeric rtnCode; neither the cached state nor
            // uniqueReset is touched.
            e.printStackTrace()
            CertServiceClient.logError(activity, "JSONException e：${e.message}")

            // 解析异常
            callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
        }
    }
}
