/*
 * Runs a sign-image query whatever the incoming result says. The cached app key, secret key and
 * stored id are packed with device data and sent to CertServiceClient.querySignImage, which
 * delivers its SignImgResult to callback.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.util.HashMap

internal class DataIdCallback(
    private val activity: Activity,
    private val callback: (SignImgResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        val hashMap = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            // type is a fixed "2", and data_id comes from getUseId rather than getUniqueId.
            put("type", "2")
            put("data_id", StsCacheUtil.getUseId(activity))
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
        }
        CertServiceClient.querySignImage(activity, hashMap, callback)
    }
}
