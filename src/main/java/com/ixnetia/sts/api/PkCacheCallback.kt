/*
 * Requests PK cache data once a certificate is known to exist. The cached keys, including the
 * signing private key, go to CertServiceClient.requestPkCache with the SDK version, equipment
 * type, device data and pn, and the resulting PKCacheResult goes to callback. Any other earlier
 * result is copied into a PKCacheResult with the same code and message.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import java.util.HashMap

internal class PkCacheCallback(
    private val activity: Activity,
    private val pn: String,
    private val callback: (PKCacheResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val hashMap = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("unique_id", StsCacheUtil.getUniqueId(activity))
                put("sign_private_key", StsCacheUtil.getSignPrivateKey(activity))
                put("version", StsConTable.sdk_version)
                put("equipment_type", StsConTable.equipment_type)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                // token_time is a fixed "0" on every request; pn is passed through from the
                // constructor unchanged.
                put("token_time", "0")
                put("pn", pn)
                // nonce and time are built on each call, so retries with the same instance send
                // new values.
                put("nonce", StsBaseUtil.getRandomNumber())
                put("time", System.currentTimeMillis().toString())
            }
            CertServiceClient.requestPkCache(activity, hashMap, callback)
        } else {
            callback.invoke(PKCacheResult(result.resultCode, result.resultMsg))
        }
    }
}
