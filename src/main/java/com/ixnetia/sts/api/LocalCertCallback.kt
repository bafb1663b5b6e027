package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult

/**
 * Only 10503 loads the local certificate at index. Unlike GetCertRetryCallback, 10502 starts
 * no download and is returned as is.
 */
internal class LocalCertCallback(
    private val callback: (GetCertResult) -> Unit,
    private val activity: Activity,
    private val index: Int
) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            callback.invoke(StsApi.loadLocalCert(activity, index))
        } else {
            callback.invoke(GetCertResult(result.resultCode, result.resultMsg))
        }
    }
}
