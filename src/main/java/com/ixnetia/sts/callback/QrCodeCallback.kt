/*
 * Turns a QR code request reply into a GetQRCodeResult whose qrCode is the string stored under
 * data. One result object is filled and handed to the callback once. Three server codes clear the
 * cached data and become rtnCode_cert_not_exist, and malformed JSON becomes rtnCode_service.
 */
package com.ixnetia.sts.callback

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient.logError
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * <pre>
 *     desc    : 二维码回调
 *
 * </pre>
 */

internal class QrCodeCallback(private val activity: Activity, private val callback: (GetQRCodeResult) -> Unit) :
    HttpCallback {
    override fun onFailure(msg: String) {
        // Only the code and message are set on a transport failure.
        val result = GetQRCodeResult()
        result.resultCode = StsCodeTable.rtnCode_network
        result.resultMsg = msg
        callback(result)
    }

    override fun onSuccess(json: String) {
        val result = GetQRCodeResult()
        try {
            val jsonObject = JSONObject(json)
            val rtnCode =
                if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg =
                if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
            result.resultCode = rtnCode
            result.resultMsg = rtnMsg
            if (rtnCode == StsCodeTable.rtnCode_success) {
                // No emptiness check follows here, so a success reply without data still counts as
                // success, with qrCode set to "".
                val qrCode = if (jsonObject.has("data")) jsonObject.getString("data") else ""
                result.qrCode = qrCode
            } else if (rtnCode == 323 ||  rtnCode == 392 ||  rtnCode == 451) {
                // 证书异常：清除本地缓存
                StsCacheUtil.clearCache(activity)
                // The cache is cleared before this point, so the caller receives
                // rtnCode_cert_not_exist only after the stored data is gone.
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            logError(activity, "JSONException e：" + e.message)
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"
        }
        // This is reached on every path that ends normally, including the catch, so the callback
        // fires once per reply.
        callback(result)
    }
}
