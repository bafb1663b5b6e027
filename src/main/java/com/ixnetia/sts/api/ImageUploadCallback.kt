/*
 * Never looks at the incoming result's code. Every invocation builds an upload request from
 * imgBase64 and the cached identifiers and calls CertServiceClient.requestSignImage, which
 * delivers the SignImgResult to callback.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * 图片上传回调
 */
class ImageUploadCallback(private val activity: Activity, private val imgBase64: String, private val callback: (SignImgResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(result: CommonResult) {
        // data_id comes from StsCacheUtil.getUseId, unlike the unique_id that the other callbacks
        // take from getUniqueId. The image string is sent exactly as given.
        val params: HashMap<String, String> = hashMapOf(
                "app_key" to StsCacheUtil.getAppKey(activity),
                "secret_key" to StsCacheUtil.getSecretKey(activity),
                "type" to "2",
                "data_id" to StsCacheUtil.getUseId(activity),
                "data_base64" to imgBase64,
                "phone_info" to StsBaseUtil.getDeviceIdentification(activity),
                "nonce" to StsBaseUtil.getRandomNumber(),
                "time" to System.currentTimeMillis().toString()
        )
        CertServiceClient.requestSignImage(activity, params, callback)
    }
}
