/*
 * Verifies signed data once the earlier result is rtnCode_cert_exist. The cached keys, the data
 * with its line breaks removed, its format and type, and signData go to
 * CertServiceClient.verifyCert, whose outcome goes to callback. Any other earlier result is passed
 * to callback unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.util.HashMap

internal class SignDataCallback(
    private val activity: Activity,
    private val data: String,
    private val dataFormat: String,
    private val dataType: String,
    private val signData: String,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val hashMap = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("unique_id", StsCacheUtil.getUniqueId(activity))
                put("sign_public_key", "")
                // Both \n and \r are removed, so "ab\r\ncd" is sent as "abcd". signData,
                // dataFormat and dataType are sent as given.
                put("data", data.replace("\n", "").replace("\r", ""))
                put("data_format", dataFormat)
                put("data_type", dataType)
                put("sign_data", signData)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                put("nonce", StsBaseUtil.getRandomNumber())
                // time is read when the map is built, so it reflects the moment of this invoke and
                // not the moment of construction.
                put("time", System.currentTimeMillis().toString())
            }
            CertServiceClient.verifyCert(activity, hashMap, callback)
        } else {
            callback.invoke(result)
        }
    }
}
