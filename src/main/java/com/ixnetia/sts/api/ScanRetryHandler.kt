/*
 * Acts as a result callback for QR scan signing. A result coded rtnCode_cert_exist leads to a base
 * URL check on the scanned URL, then a preprocess call with the scan's pn, and on success to the
 * scan sign flow. Any other result is forwarded unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ScanVerifyFlow
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.util.StsCacheUtil

class ScanRetryHandler(
    private val scanInfo: StsScanInfo,
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(checkResult: CommonResult) {
        if (checkResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // A QR URL that is not under the cached base URL is rejected with 10512 before any
            // network call is made, by the same rule as ScanVerifyCallback.
            if (!ScanVerifyCallback.isUnderBaseUrl(scanInfo.url, StsCacheUtil.getBaseUrl(activity))) {
                callback(CommonResult(
                    StsCodeTable.rtnCode_qr_code_error,
                    "二维码错误"
                ))
                return
            }

            // 预处理接口进行校验
            StsApi.preprocess(
                activity,
                scanInfo.pn
            ) { preprocessedResult ->
                if (preprocessedResult.resultCode == StsCodeTable.rtnCode_success) {
                    // 调起二维码签名业务逻辑
                    ScanVerifyFlow.instance.startScanSign(
                        activity,
                        scanInfo,
                        callback,
                        preprocessedResult
                    )
                } else {
                    // A failed preprocess is re-wrapped as a CommonResult keeping only its result
                    // code and message.
                    callback(CommonResult(
                        preprocessedResult.resultCode,
                        preprocessedResult.resultMsg
                    ))
                }
            }
        } else {
            callback(checkResult)
        }
    }
}
