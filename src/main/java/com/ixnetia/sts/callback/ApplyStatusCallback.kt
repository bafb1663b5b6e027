/*
 * Turns the server's answer to a reset-application status query into a cached reset state and a
 * call on the NetworkCallback. onFailure forwards transport errors with the network code.
 * onSuccess parses rtnCode, rtnMsg and status, and writes the new state through StsCacheUtil
 * before it notifies the caller. A JSONException becomes the service code.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import org.json.JSONException
import org.json.JSONObject

/**
 * 申请证书重置（查询结果）回调
 */
class ApplyStatusCallback(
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
            // A missing rtnCode falls back to rtnCode_error, so a reply without it is reported as
            // a failure with the fallback message on the next line.
            val resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            if (resultCode == StsCodeTable.rtnCode_success) {
                // A missing status defaults to "102", so a successful reply without it is handled
                // as approved: the reset id is cleared and onNetworkSuccess fires.
                val status = if (jsonObject.has("status")) jsonObject.getString("status") else "102"
                if ("101" == status) {
                    // 审核中
                    StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_reviewing)
                    // Still under review is reported through onNetworkFailure even though rtnCode
                    // was success, so the caller receives the success code together with a wait
                    // message.
                    callback.onNetworkFailure(resultCode, "正在审核，请等待")
                } else if ("102" == status) {
                    // 通过
                    StsCacheUtil.setUniqueReset(activity, "")
                    StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_reviewed)
                    callback.onNetworkSuccess(resultCode, resultMsg)
                } else if ("103" == status) {
                    // 拒绝，重置申请状态
                    StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_not_apply)
                    callback.onNetworkFailure(resultCode, "审核被拒绝，请重新提交或联系工作人员")
                }
            } else {
                callback.onNetworkFailure(resultCode, resultMsg)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Reached for malformed JSON or a non-numeric rtnCode; the cached state is not touched
            // on this path.
            CertServiceClient.logError(activity, "JSONException e：${e.message}")

            // 解析异常
            callback.onNetworkFailure(StsCodeTable.rtnCode_service, "服务异常")
        }
    }
}
