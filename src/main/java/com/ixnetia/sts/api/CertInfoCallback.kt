/*
 * Ignores the incoming result and checks whether a certificate is cached instead. If none is
 * cached, the cache is cleared and rtnCode_cert_not_exist is reported with a fixed message.
 * Otherwise the cached keys and device data go to CertServiceClient.checkCert, whose outcome goes
 * to callback.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.util.HashMap

internal class CertInfoCallback(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (!StsCacheUtil.isCertExist(activity)) {
            // clearCache runs before callback, so the rest of the cache is already emptied when
            // the caller learns of the failure.
            StsCacheUtil.clearCache(activity)
            callback.invoke(CommonResult(StsCodeTable.rtnCode_cert_not_exist, "证书不存在或已损坏"))
            return
        }
        val hashMap = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("unique_id", StsCacheUtil.getUniqueId(activity))
            put("sign_private_key", StsCacheUtil.getSignPrivateKey(activity))
            put("enc_private_key", StsCacheUtil.getEncPrivateKey(activity))
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            // nonce and time are rebuilt on each invoke, so a reused instance still sends new
            // values.
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
            put("ci", "a")
        }
        CertServiceClient.checkCert(activity, hashMap, callback)
    }
}
