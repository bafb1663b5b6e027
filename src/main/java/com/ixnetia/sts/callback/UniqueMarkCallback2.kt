/*
 * Extracts the uniqueMark string from a reply and passes it, together with rtnCode and rtnMsg, to
 * a three-argument callback without wrapping them in a result object.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient.logError
import org.json.JSONException
import org.json.JSONObject

/**
 * <pre>
 *     desc    : 获取指定的唯一标识
 *
 * </pre>
 */
internal class UniqueMarkCallback2(
    private val callback: (code: Int, msg: String, mark: String) -> Unit,
    private val activity: Activity
) : HttpCallback {

    override fun onFailure(msg: String) {
        callback(StsCodeTable.rtnCode_network, msg, "")
    }

    override fun onSuccess(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val rtnCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            // The mark is read whatever the code is, and nothing rejects an empty value, so a
            // success reply without uniqueMark yields "" as the mark.
            val mark = if (jsonObject.has("uniqueMark")) jsonObject.getString("uniqueMark") else ""
            callback(rtnCode, rtnMsg, mark)
        } catch (e: JSONException) {
            e.printStackTrace()
            logError(activity, "JSONException e：" + e.message)
            // Both failure paths pass "" as the mark, alongside rtnCode_service here or
            // rtnCode_network on a transport error.
            callback(StsCodeTable.rtnCode_service, "服务异常","")
        }
    }
}
