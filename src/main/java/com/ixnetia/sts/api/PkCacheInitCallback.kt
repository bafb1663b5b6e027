/*
 * Runs three asynchronous stages: the certificate-existence check, then StsApi.preprocess for pn,
 * then StsPKCacheUtil.init with the preprocess kit. init yields tokenTime and autoExtension. A
 * tokenTime of "-1" is reported as rtnCode_canceled; any other value leads to a request sent
 * through CertServiceClient.requestPkCache. If a stage fails, its code and message reach callback
 * as a PKCacheResult and the later stages never run.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsPKCacheUtil

/**
 * 私钥缓存初始化回调
 */
class PkCacheInitCallback(private val activity: Activity, private val pn: String, private val callback: (PKCacheResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val preCallback: (PreprocessedResult) -> Unit = { preResult: PreprocessedResult ->
                if (preResult.resultCode == StsCodeTable.rtnCode_success) {
                    // init answers through this lambda, so the request is built only after init
                    // returns tokenTime and autoExtension.
                    StsPKCacheUtil.init(activity, preResult.kit) { tokenTime: String, autoExtension: Boolean ->
                        if ("-1" == tokenTime) {
                            // The string "-1" is the only tokenTime value treated as cancellation.
                            // Every other value, including an empty one, goes on to the request.
                            callback(PKCacheResult(StsCodeTable.rtnCode_canceled, "用户取消"))
                        } else {
                            // Besides the app credentials, the map carries the cached sign private
                            // key, plus the SDK version and equipment type from StsConTable.
                            val params: HashMap<String, String> = HashMap()
                            params["app_key"] = StsCacheUtil.getAppKey(activity)
                            params["secret_key"] = StsCacheUtil.getSecretKey(activity)
                            params["unique_id"] = StsCacheUtil.getUniqueId(activity)
                            params["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
                            params["version"] = StsConTable.sdk_version
                            params["equipment_type"] = StsConTable.equipment_type
                            params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
                            // tokenTime is sent exactly as init returned it.
                            params["token_time"] = tokenTime
                            // The first part is always "false" and the second follows autoExtension,
                            // e.g. "false|true".
                            params["token_attach"] = String.format("%s|%s", false.toString(), if (autoExtension) "true" else "false");
                            // pn goes into the request as well as being used for preprocessing.
                            params["pn"] = pn
                            params["nonce"] = StsBaseUtil.getRandomNumber()
                            params["time"] = System.currentTimeMillis().toString()
                            // requestPkCache reports to callback itself; nothing else runs after
                            // it on this path.
                            CertServiceClient.requestPkCache(activity, params, callback)
                        }
                    }
                } else {
                    // The preprocess failure is passed on, and init is never called.
                    callback(PKCacheResult(preResult.resultCode, preResult.resultMsg))
                }
            }
            StsApi.preprocess(activity, pn, preCallback)
        } else {
            callback(PKCacheResult(result.resultCode, result.resultMsg))
        }
    }
}
