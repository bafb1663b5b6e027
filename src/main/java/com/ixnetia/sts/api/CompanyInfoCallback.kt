/*
 * Updates certificate info with company details, but only when the existence check returns
 * rtnCode_cert_exist. The company name and phone number go with the cached credentials and device
 * details to CertServiceClient.updateCertInfo, which reports to callback. Any other result is
 * passed through unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

class CompanyInfoCallback(private val activity: Activity, private val stsCompanyInfo: StsCompanyInfo, private val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // The company name is sent under the user_name key. nonce and time are generated fresh
            // for each call.
            val params: HashMap<String, String> = hashMapOf(
                    "app_key" to StsCacheUtil.getAppKey(activity),
                    "secret_key" to StsCacheUtil.getSecretKey(activity),
                    "unique_id" to StsCacheUtil.getUniqueId(activity),
                    "user_name" to stsCompanyInfo.companyName,
                    "phone_num" to stsCompanyInfo.phoneNum,
                    "phone_info" to StsBaseUtil.getDeviceIdentification(activity),
                    "nonce" to StsBaseUtil.getRandomNumber(),
                    "ci" to "a",
                    "time" to System.currentTimeMillis().toString()
            )
            CertServiceClient.updateCertInfo(activity, params, callback)
        } else {
            // The incoming result object itself is forwarded; no new result is built.
            callback(result)
        }
    }
}
