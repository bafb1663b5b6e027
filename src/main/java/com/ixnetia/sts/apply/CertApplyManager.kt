/*
 * Runs the company certificate application. requestApplyCert sends a preprocess request, and its
 * answer decides whether the user is refused, asked for consent in a dialog, or routed straight
 * on. routeResult then uses the aeci and spi strings from that answer to choose between opening
 * the PIN input screen, requesting the certificate bundle directly, or opening the company
 * authentication screen. Results come back through the caller's callback, which routeResult also
 * stores in pendingCallback before it starts any screen. Every flow begins with requestApplyCert,
 * since routeResult and showDialog are private.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.CompanyAuthActivity
import com.ixnetia.sts.view.StsInputPinActivity

object CertApplyManager {

    /**
     * Holds the callback of the most recent routeResult call; it is assigned before any branch is
     * taken, and reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pendingCallback : ((ApplyCertResult) -> Unit)

    /**
     * Shows the preprocess popup message with a refuse and an agree button. Refusing reports
     * rtnCode_user_refused, and agreeing continues with routeResult using the same preprocess
     * result, so nothing is reported until a button is pressed.
     */
    private fun showDialog(
        activity: Activity,
        msg: String?,
        stsCompanyInfo: StsCompanyInfo,
        preprocessedResult: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("提示")
            .setMessage(msg)
            .setNegativeButton(
                "拒绝"
            ) { _, _ ->
                callback(ApplyCertResult(
                    StsCodeTable.rtnCode_user_refused,
                    "用户拒绝"
                ))
            }
            .setPositiveButton(
                "同意"
            ) { _, _ ->
                routeResult(
                    activity,
                    stsCompanyInfo,
                    callback,
                    preprocessedResult
                )
            }.create().show()
    }

    /**
     * Entry point for a company application; the callback receives either an early failure or
     * whatever routeResult produces.
     */
    fun requestApplyCert(
        activity: Activity,
        stsCompanyInfo: StsCompanyInfo,
        callback: (ApplyCertResult) -> Unit
    ) {
        // 构建请求预处理接口参数
        val params = HashMap<String, String>()
        // The preprocess request identifies the company only by name and register number; the full
        // company details are sent later by routeResult.
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["cert_category"] =
            "ENT"
        params["user_name"] = stsCompanyInfo.companyName
        params["ent_register_no"] = stsCompanyInfo.companyNo
        params["phone_info"] =
            StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = "${System.currentTimeMillis()}"

        CertServiceClient.requestPreprocess(
            activity,
            params
        ) { preprocessedResult ->
            if (preprocessedResult.resultCode == StsCodeTable.rtnCode_success) {
                // black, white and popup are compared as strings with the literal on the left, so
                // a null value never matches and simply falls through.
                val black = preprocessedResult.black
                val white = preprocessedResult.white
                val popup = preprocessedResult.popup
                val popupMsg = preprocessedResult.popupMsg

                // 黑名单校验
                if ("true" == black) {
                    // The blacklist check comes before every other flag: black equal to "true"
                    // fails at once with rtnCode_failure, whatever white and popup say.
                    callback(
                        ApplyCertResult(
                            StsCodeTable.rtnCode_failure,
                            "用户已被注销，无法申请证书"
                        )
                    )
                    return@requestPreprocess
                }

                // 白名单校验
                if ("false" == white) {
                    // White fails only on exactly "false"; for example, white null or "" passes
                    // this check and the flow continues to the popup test.
                    callback(
                        ApplyCertResult(
                            StsCodeTable.rtnCode_failure,
                            "用户信息不存在，无法申请证书"
                        )
                    )
                    return@requestPreprocess
                }

                // 弹窗校验
                if ("true" == popup) {
                    // With popup "true" the routing waits for the user's choice in the dialog, and
                    // popupMsg is shown as its message, which showDialog accepts as null.
                    showDialog(
                        activity,
                        popupMsg,
                        stsCompanyInfo,
                        preprocessedResult,
                        callback
                    )
                } else {
                    // 路由装置
                    routeResult(
                        activity,
                        stsCompanyInfo,
                        callback,
                        preprocessedResult
                    )
                }
            } else {
                // A failed preprocess keeps its own result code and message, so callers see the
                // preprocess code rather than rtnCode_failure.
                callback(ApplyCertResult(
                    preprocessedResult.resultCode,
                    preprocessedResult.resultMsg
                ))
            }
        }
    }

    private fun routeResult(
        activity: Activity,
        stsCompanyInfo: StsCompanyInfo,
        callback: (ApplyCertResult) -> Unit,
        preprocessedResult: PreprocessedResult
    ) {
        // The two aeci groups checked below, "2"/"3" and "4"/"5", do not overlap, so at most one
        // branch runs, and any other value starts nothing here.
        val aeci = preprocessedResult.aeci
        val spi = preprocessedResult.spi
        pendingCallback = callback
        if ("2" == aeci ||
            "3" == aeci
        ) {
            // With spi "1" no request is made here: StsInputPinActivity is opened with the company
            // info and cert_type_company, and nothing is reported to the callback from this
            // method.
            if ("1" == spi) {
                val intent = Intent(activity, StsInputPinActivity::class.java)
                intent.putExtra("stsCompanyInfo", stsCompanyInfo)
                intent.putExtra("certType", StsConTable.cert_type_company)
                activity.startActivity(intent)
            } else {
                // Unlike the preprocess call, this request carries the full company record, with
                // department, legal person (userName), card, phone, email and the three certExt
                // fields, plus SDK version and equipment type.
                val applyCertParams = HashMap<String, String>()
                applyCertParams["app_key"] =
                    StsCacheUtil.getAppKey(activity)
                applyCertParams["secret_key"] =
                    StsCacheUtil.getSecretKey(activity)
                applyCertParams["cert_category"] =
                    "ENT"
                applyCertParams["dept_no"] =
                    stsCompanyInfo.departmentNo
                applyCertParams["user_name"] =
                    stsCompanyInfo.companyName
                applyCertParams["ent_register_no"] =
                    stsCompanyInfo.companyNo
                applyCertParams["legal_person"] =
                    stsCompanyInfo.userName
                applyCertParams["card_num"] =
                    stsCompanyInfo.cardNum
                applyCertParams["phone_num"] =
                    stsCompanyInfo.phoneNum
                applyCertParams["user_email"] =
                    stsCompanyInfo.userEmail
                applyCertParams["cert_ext2"] = stsCompanyInfo.certExt2
                applyCertParams["cert_ext3"] = stsCompanyInfo.certExt3
                applyCertParams["cert_ext4"] = stsCompanyInfo.certExt4
                applyCertParams["phone_info"] =
                    StsBaseUtil.getDeviceIdentification(activity)
                applyCertParams["version"] = StsConTable.sdk_version
                applyCertParams["equipment_type"] =
                    StsConTable.equipment_type
                applyCertParams["unique_mark"] =
                    ""
                applyCertParams["nonce"] =
                    StsBaseUtil.getRandomNumber()
                applyCertParams["time"] =
                    "${System.currentTimeMillis()}"
                applyCertParams["ci"] = "a"
                // Both outcomes end in one call to the caller's callback; a network failure passes
                // on its error code and message with no certificate data.
                CertServiceClient.requestCertBundle(
                    activity,
                    applyCertParams,
                    object : NetworkCallback {
                        override fun onNetworkFailure(errCode: Int, errorMsg: String) {
                            callback(ApplyCertResult(errCode, errorMsg))
                        }

                        override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
                            // The certificates are read from the cache, not from resultMsg, and are
                            // returned together with resultCode, resultMsg and the company info.
                            val encCert =
                                StsCacheUtil.getEncCert(activity)
                            val signCert =
                                StsCacheUtil.getSignCert(
                                    activity
                                )
                            val signCertInfo =
                                StsCacheUtil.getSignCertInfo(activity)
                            callback(
                                ApplyCertResult(
                                    resultCode,
                                    resultMsg,
                                    encCert,
                                    signCert,
                                    signCertInfo,
                                    stsCompanyInfo
                                )
                            )
                        }
                    }
                )
            }
        }

        if ("4" == aeci ||
            "5" == aeci
        ) {
            // TextUtils.isEmpty treats null and "" alike, so a company with no register number is
            // refused with rtnCode_user_info_incomplete before any screen opens.
            if (TextUtils.isEmpty(stsCompanyInfo.companyNo)) {
                callback(ApplyCertResult(
                    StsCodeTable.rtnCode_user_info_incomplete,
                    "用户信息不全"
                ))
                return
            }

            // 跳转企业认证页面
            val intent = Intent(activity, CompanyAuthActivity::class.java)
            // spi is handed to CompanyAuthActivity as it came from the preprocess result, together
            // with the company info.
            intent.putExtra("stsCompanyInfo", stsCompanyInfo)
            intent.putExtra("spi", spi)
            activity.startActivity(intent)
        }
    }
}
