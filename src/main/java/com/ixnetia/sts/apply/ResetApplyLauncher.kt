/*
 * Opens either the PIN reset page or the reset application page, chosen at call time from the
 * cached reset-apply status. The caller's callback is parked in a shared companion field that
 * currentCallback exposes. The three start methods differ only in the cert type and the info
 * object they attach. Each one stores the callback first, then picks the target and starts it.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.StsResetApplyActivity
import com.ixnetia.sts.view.StsResetPinActivity

/**
 * 重置申请入口。
 *
 * 根据 resetApplyStatus 缓存自动路由：
 * - 若状态 == 4（需重置PIN）→ StsResetPinActivity
 * - 否则 → StsResetApplyActivity（按 certType 区分 UserInfo/CompanyInfo/VHInfo）
 */
class ResetApplyLauncher private constructor() {

    companion object {
        /**
         * There is one slot for all three entry points, so a later call replaces an earlier
         * callback that is still pending.
         */
        var pendingCallback: ((CommonResult) -> Unit)? = null

        @JvmStatic
        val instance = ResetApplyLauncher()
    }

    val currentCallback: ((CommonResult) -> Unit)?
        get() = pendingCallback

    fun startResetApplyWithUser(context: Context,
                                stsUserInfo: StsUserInfo,
                                callback: (CommonResult) -> Unit) {
        pendingCallback = callback
        val intent = Intent()
        // When the status equals reset_pin_status_reviewed, the PIN reset page opens with no
        // extras, so stsUserInfo is not sent; any other status leads to the application page.
        if (StsCacheUtil.getResetApplyStatus(context) == StsConTable.reset_pin_status_reviewed) {
            intent.setClass(context, StsResetPinActivity::class.java)
        } else {
            intent.setClass(context, StsResetApplyActivity::class.java)
            // certType tells the application page which info extra to read; here cert_type_user
            // pairs with the stsUserInfo key.
            intent.putExtra("certType", StsConTable.cert_type_user)
            intent.putExtra("stsUserInfo", stsUserInfo)
        }
        context.startActivity(intent)
    }

    fun startResetApplyWithCompany(context: Context,
                                   stsCompanyInfo: StsCompanyInfo,
                                   callback: (CommonResult) -> Unit) {
        pendingCallback = callback
        val intent = Intent()
        // Same routing as the user variant; on the reviewed status the company info is not sent.
        if (StsCacheUtil.getResetApplyStatus(context) == StsConTable.reset_pin_status_reviewed) {
            intent.setClass(context, StsResetPinActivity::class.java)
        } else {
            intent.setClass(context, StsResetApplyActivity::class.java)
            // Pairs cert_type_company with the stsCompanyInfo key.
            intent.putExtra("certType", StsConTable.cert_type_company)
            intent.putExtra("stsCompanyInfo", stsCompanyInfo)
        }
        context.startActivity(intent)
    }

    fun startResetApplyWithVH(context: Context,
                              stsVHInfo: StsVHInfo,
                              callback: (CommonResult) -> Unit) {
        pendingCallback = callback
        val intent = Intent()
        // Same routing again; on the reviewed status the VH info is not sent.
        if (StsCacheUtil.getResetApplyStatus(context) == StsConTable.reset_pin_status_reviewed) {
            intent.setClass(context, StsResetPinActivity::class.java)
        } else {
            intent.setClass(context, StsResetApplyActivity::class.java)
            // Pairs cert_type_vh with the stsVHInfo key.
            intent.putExtra("certType", StsConTable.cert_type_vh)
            intent.putExtra("stsVHInfo", stsVHInfo)
        }
        context.startActivity(intent)
    }
}
