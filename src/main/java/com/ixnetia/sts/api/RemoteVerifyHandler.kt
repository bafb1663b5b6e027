/*
 * Acts as a result callback that, for a result coded rtnCode_cert_exist, sends a postponeCert
 * request through CertServiceClient and lets that request report to the wrapped callback; any
 * other result is forwarded unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

class RemoteVerifyHandler(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(checkResult: CommonResult) {
        if (checkResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Each call builds a new map from the cached app key, secret key and unique id, the
            // device identification, a fresh nonce and the current epoch time in milliseconds.
            val params = HashMap<String, String>()
            params["app_key"] = StsCacheUtil.getAppKey(activity)
            params["secret_key"] = StsCacheUtil.getSecretKey(activity)
            params["unique_id"] = StsCacheUtil.getUniqueId(activity)
            params["phone_info"] =
                StsBaseUtil.getDeviceIdentification(activity)
            params["nonce"] = StsBaseUtil.getRandomNumber()
            params["ci"] = "a"
            params["time"] = "${System.currentTimeMillis()}"
            CertServiceClient.postponeCert(
                activity,
                params,
                callback
            )
        } else {
            callback(checkResult)
        }
    }
}
