/*
 * Changes the certificate's status once it is known to exist. statusType picks freeze, unfreeze or
 * revoke, and that word goes through CertServiceClient.updateCert with the cached keys and device
 * data, whose outcome goes to callback. Any other earlier result is passed to callback unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.util.HashMap

internal class UpdateStatusCallback(
    private val statusType: Int,
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Only 1 and 2 are matched by name; any other value, such as 0 or 3, falls through to
            // "revoke".
            val updateType = when (statusType) {
                1 -> "freeze"
                2 -> "unfreeze"
                else -> "revoke"
            }
            val hashMap = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("unique_id", StsCacheUtil.getUniqueId(activity))
                put("update_type", updateType)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                // nonce and time are created fresh on each invoke, so every request carries new
                // values.
                put("nonce", StsBaseUtil.getRandomNumber())
                put("time", System.currentTimeMillis().toString())
            }
            // updateType goes to updateCert as an argument and also in the map under
            // update_type.
            CertServiceClient.updateCert(activity, updateType, hashMap, callback)
        } else {
            callback.invoke(result)
        }
    }
}
