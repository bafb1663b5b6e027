/*
 * On rtnCode_cert_exist, builds a request map from the cached app credentials, the caller's data
 * and the device details, then passes it to CertServiceClient.requestEncrypt, which reports to
 * callback. Any other code goes straight back as a CertEncryptResult. Unlike the decrypt and login
 * callbacks, no preprocess step runs first.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * 用户公钥加密
 */
class CertEncryptCallback(private val activity: Activity, private val data: String, private val dataFormat: String, private val dataType: String, private val callback: (CertEncryptResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Every \n and \r is stripped from data before sending, so "ab\r\ncd" is sent as
            // "abcd". The nonce and the time are produced again on each invocation, so every
            // request carries fresh values.
            val params: HashMap<String, String> = hashMapOf(
                    "app_key" to StsCacheUtil.getAppKey(activity),
                    "secret_key" to StsCacheUtil.getSecretKey(activity),
                    "unique_id" to StsCacheUtil.getUniqueId(activity),
                    "enc_public_key" to "",
                    "data" to data.replace("\n","").replace("\r",""),
                    "data_format" to dataFormat,
                    "data_type" to dataType,
                    "phone_info" to StsBaseUtil.getDeviceIdentification(activity),
                    "nonce" to StsBaseUtil.getRandomNumber(),
                    "time" to System.currentTimeMillis().toString()
            )
            CertServiceClient.requestEncrypt(activity, params, callback)
        } else {
            callback(CertEncryptResult(result.resultCode, result.resultMsg))
        }
    }
}
