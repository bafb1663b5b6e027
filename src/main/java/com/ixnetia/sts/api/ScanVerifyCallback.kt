/*
 * Handles a scanned code once the certificate-existence check returns rtnCode_cert_exist. First it
 * checks that scanInfo.url lies under the cached base URL; if not, it rejects with
 * rtnCode_qr_code_error. Next it preprocesses scanInfo.pn and starts
 * UtScanVerifyFlow.instance.startScanSign. Other existence results go back unchanged.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.UtScanVerifyFlow
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.util.StsCacheUtil

/**
 * 二维码验证回调
 */
class ScanVerifyCallback(private val scanInfo: StsScanInfo, private val activity: Activity, private val callback: (CommonResult) -> Unit): (CommonResult) -> Unit{

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // The URL check comes before preprocessing, so a rejected code never reaches
            // StsApi.preprocess.
            if (!isUnderBaseUrl(scanInfo.url, StsCacheUtil.getBaseUrl(activity))) {
                callback(CommonResult(StsCodeTable.rtnCode_qr_code_error, "二维码错误"))
                return
            }
            val preCallback: (PreprocessedResult) -> Unit = { preResult: PreprocessedResult ->
                if (preResult.resultCode == StsCodeTable.rtnCode_success) {
                    UtScanVerifyFlow.instance.startScanSign(activity, scanInfo, callback, preResult)
                } else {
                    callback(CommonResult(preResult.resultCode, preResult.resultMsg))
                }
            }
            StsApi.preprocess(activity, scanInfo.pn, preCallback)
        } else {
            callback(result)
        }
    }

    companion object {
        /**
         * Checks that url starts with baseUrl at a path boundary. An empty baseUrl accepts any
         * url. With baseUrl "h/api", "h/api", "h/api/x" and "h/api?q" pass, but "h/apix" fails
         * because 'x' is not one of / ? #. A baseUrl that ends in "/" needs only the prefix match.
         */
        internal fun isUnderBaseUrl(url: String, baseUrl: String): Boolean {
            if (baseUrl.isEmpty()) return true
            if (!url.startsWith(baseUrl)) return false
            // The character at baseUrl.length is read only after this check, when url starts with
            // baseUrl and is strictly longer, so that index is in range.
            if (url.length == baseUrl.length || baseUrl.endsWith("/")) return true
            return url[baseUrl.length] in "/?#"
        }
    }
}
