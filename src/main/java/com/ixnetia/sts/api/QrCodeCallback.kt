/*
 * Requests a QR code only after the earlier result is rtnCode_cert_exist. The cached app key,
 * secret key and unique id go to CertServiceClient.requestQRCode with the SDK version, equipment
 * type and device data, and it reports a GetQRCodeResult to callback. Other codes become a
 * GetQRCodeResult with the same code and message.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import java.util.HashMap

internal class QrCodeCallback(
    private val activity: Activity,
    private val callback: (GetQRCodeResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Unlike the PK cache request, this map carries no private key, pn or token_time.
            val hashMap = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("unique_id", StsCacheUtil.getUniqueId(activity))
                put("version", StsConTable.sdk_version)
                put("equipment_type", StsConTable.equipment_type)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                put("nonce", StsBaseUtil.getRandomNumber())
                put("time", System.currentTimeMillis().toString())
            }
            CertServiceClient.requestQRCode(activity, hashMap, callback)
        } else {
            callback.invoke(GetQRCodeResult(result.resultCode, result.resultMsg))
        }
    }
}
