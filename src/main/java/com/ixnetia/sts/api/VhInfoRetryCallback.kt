/*
 * Works like the user info update but sends only userName from stsVHInfo. When the earlier result
 * is rtnCode_cert_exist, the name goes through CertServiceClient.updateCertInfo with the cached
 * keys and device data, and callback gets the outcome. Otherwise the earlier result is passed on
 * unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.util.HashMap

internal class VhInfoRetryCallback(
    private val activity: Activity,
    private val stsVHInfo: StsVHInfo,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val hashMap = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("unique_id", StsCacheUtil.getUniqueId(activity))
                // No phone number, city or email is sent here, so user_name is the only user field
                // in this request.
                put("user_name", stsVHInfo.userName)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                put("nonce", StsBaseUtil.getRandomNumber())
                put("ci", "a")
                put("time", System.currentTimeMillis().toString())
            }
            CertServiceClient.updateCertInfo(activity, hashMap, callback)
        } else {
            callback.invoke(result)
        }
    }
}
