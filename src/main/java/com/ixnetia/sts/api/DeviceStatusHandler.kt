/*
 * Acts as a (CommonResult) -> Unit that intercepts one result code. For rtnCode_cert_exist it
 * queries the server about the certificate and passes itself as the NetworkCallback. The reply is
 * then handed to callback. Every other result goes straight to callback.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.util.HashMap

/**
 * 查询本机证书在服务端的状态。Only 10503 sends the query; its code and message reach callback
 * (1 when the certificate is usable). Any other result goes to callback unchanged.
 */
internal class DeviceStatusHandler(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit, NetworkCallback {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val hashMap = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("unique_id", StsCacheUtil.getUniqueId(activity))
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                put("nonce", StsBaseUtil.getRandomNumber())
                // Millisecond timestamp, sent alongside a random nonce.
                put("time", System.currentTimeMillis().toString())
            }
            // The reply arrives at onNetworkSuccess or onNetworkFailure below, not as a return
            // value.
            CertServiceClient.queryCert(activity, hashMap, this)
        } else {
            callback.invoke(result)
        }
    }

    /**
     * Success and failure are wrapped the same way, so callback tells them apart only by
     * resultCode.
     */
    override fun onNetworkSuccess(resultCode: Int, resultMsg: String) = callback.invoke(CommonResult(resultCode, resultMsg))

    override fun onNetworkFailure(resultCode: Int, resultMsg: String) = callback.invoke(CommonResult(resultCode, resultMsg))
}
