/*
 * Runs a two-step certificate request, where a preprocess call to the cert service decides whether
 * to ask the user first and which path applyCert takes. On a success code, preprocess either shows
 * a consent dialog or goes straight to applyCert; any other code goes to the caller's callback
 * unchanged. applyCert either opens StsInputPinActivity for PIN entry or calls untiePhone and
 * reports its outcome. The caller's callback is also kept in the shared pendingCallback field,
 * which every applyCert call overwrites.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.StsInputPinActivity
import java.util.HashMap

object ApplyCertFlow2 {

    // 辅助成员变量
    var pendingCallback: ((ApplyCertResult) -> Unit)? = null

    /**
     * 预处理流程
     */
    fun preprocess(
        activity: Activity,
        qcid: String,
        callback: (ApplyCertResult) -> Unit
    ) {
        val params: HashMap<String, String> = HashMap()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["pn"] = ""
        params["unique_id"] = StsCacheUtil.getUniqueId(activity)
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()

        CertServiceClient.requestPreprocess(activity, params) { result ->
            if (result.resultCode == StsCodeTable.rtnCode_success) {
                val popup = result.popup
                val popupMsg = result.popupMsg
                // With the literal on the left, a null popup compares false instead of throwing,
                // so only the exact string "true" shows the dialog.
                if ("true" == popup) {
                    showConfirmDialog(activity, qcid, popupMsg, result, callback)
                } else {
                    applyCert(activity, qcid, callback, result)
                }
            } else {
                // A failed preprocess ends the flow here with the service's own code and message,
                // and no dialog or PIN screen appears.
                callback(ApplyCertResult(result.resultCode, result.resultMsg))
            }
        }
    }

    //申请证书
    private fun applyCert(
        activity: Activity,
        qcid: String,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        pendingCallback = callback
        // A spi of "1" sends the user to PIN entry with the qcid and the untie-phone cert type,
        // and the callback is not called on this branch.
        if ("1" == result.spi) {
            val intent = Intent(activity, StsInputPinActivity::class.java)
            intent.putExtra("qcid", qcid)
            intent.putExtra("certType", StsConTable.cert_type_untie_phone)
            activity.startActivity(intent)
        } else {
            val params: HashMap<String, String> = HashMap()
            params["app_key"] = StsCacheUtil.getAppKey(activity)
            params["secret_key"] = StsCacheUtil.getSecretKey(activity)
            params["qcid"] = qcid
            params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            params["version"] = StsConTable.sdk_version
            params["equipment_type"] = StsConTable.equipment_type
            params["nonce"] = StsBaseUtil.getRandomNumber()
            params["time"] = System.currentTimeMillis().toString()
            params["ci"] = "a"
            // Success and failure are forwarded the same way, so the caller must read the result
            // code to tell them apart.
            CertServiceClient.untiePhone(activity, params, object : NetworkCallback {
                override fun onNetworkSuccess(resultCode: Int, resultMsg: String) {
                    callback(ApplyCertResult(resultCode, resultMsg));
                }
                override fun onNetworkFailure(resultCode: Int, resultMsg: String) {
                    callback(ApplyCertResult(resultCode, resultMsg));
                }
            })
        }
    }

    //显示自定义提示框
    private fun showConfirmDialog(
        activity: Activity,
        qcid: String,
        msg: String,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Refusing reports rtnCode_user_refused with a fixed message, while agreeing continues
        // into applyCert with the same preprocess result.
        val dialog = AlertDialog.Builder(activity).setTitle("提示").setMessage(msg)
            .setNegativeButton("拒绝", DialogInterface.OnClickListener { dialog, which ->
                callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
            })
            .setPositiveButton("同意", DialogInterface.OnClickListener { dialog, which ->
                    applyCert(activity, qcid, callback, result)
            }).create()
        dialog.show();
    }
}
