/*
 * Gates biometric setup on an earlier result: on rtnCode_success the biometric prompt opens and
 * reports to biometricCallback, and any other result goes unchanged to the parent handler's
 * callback.
 */
package com.ixnetia.sts.api

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBiometricUtil

internal class BiometricStatusCallback(
    private val parent: PinCheckHandler,
    private val biometricCallback: (Boolean, Boolean, String) -> Unit
) : (CommonResult) -> Unit {

    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == StsCodeTable.rtnCode_success) {
            StsBiometricUtil.openBiometric(parent.activity, biometricCallback)
        } else {
            parent.callback.invoke(commonResult)
        }
    }
}
