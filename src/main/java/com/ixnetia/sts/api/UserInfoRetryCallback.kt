/*
 * Updates the certificate's user details once the certificate is known to exist. The name, phone
 * number, city and email from stsUserInfo go through CertServiceClient.updateCertInfo with the
 * cached keys and device data, and callback gets the outcome. Any other earlier result is passed
 * to callback unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.util.HashMap

internal class UserInfoRetryCallback(
    private val activity: Activity,
    private val stsUserInfo: StsUserInfo,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val hashMap = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("unique_id", StsCacheUtil.getUniqueId(activity))
                // The four user fields are copied as they stand when invoke runs, with no trimming
                // or checks in this method.
                put("user_name", stsUserInfo.userName)
                put("phone_num", stsUserInfo.phoneNum)
                put("user_city", stsUserInfo.userCity)
                put("user_email", stsUserInfo.userEmail)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                put("nonce", StsBaseUtil.getRandomNumber())
                // ci is the same fixed "a" that the certificate check request sends.
                put("ci", "a")
                put("time", System.currentTimeMillis().toString())
            }
            CertServiceClient.updateCertInfo(activity, hashMap, callback)
        } else {
            callback.invoke(result)
        }
    }
}
