/*
 * Reports only the rtnCode and rtnMsg of a reply as a CommonResult, with no data and no cache side
 * effects; a network failure becomes rtnCode_network and unparsable JSON becomes rtnCode_service.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient.logError
import com.ixnetia.sts.models.CommonResult
import org.json.JSONException
import org.json.JSONObject

/**
 * <pre>
 *     desc    : 操作结果（无携带数据）
 *
 * </pre>
 */
internal class CommonResultCallback2(
    private val callback: (CommonResult) -> Unit,
    private val activity: Activity
) :
    HttpCallback {

    override fun onFailure(msg: String) {
        callback(CommonResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onSuccess(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val rtnCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            // Any code, success or not, is forwarded as the server sent it, and a missing rtnCode
            // arrives as rtnCode_error with the default message.
            callback(CommonResult(rtnCode, rtnMsg))
        } catch (e: JSONException) {
            e.printStackTrace()
            logError(activity,"JSONException e：" + e.message)
            callback(CommonResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }
}
