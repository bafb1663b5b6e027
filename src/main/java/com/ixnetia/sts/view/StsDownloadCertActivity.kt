/*
 * Runs the certificate download as a chain. On first creation it opens the PIN screen, and once
 * that returns OK it sends the phone number, department number and device details to the
 * certificate service. The service answers through the NetworkCallback methods. Every outcome,
 * cancellation included, ends in finishWith, which closes the screen and hands a GetCertResult to
 * the launcher's pending callback.
 */
package com.ixnetia.sts.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.DownloadCertLauncher
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.callback.NetworkCallback
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import java.util.HashMap

/**
 * 下载证书：先设置PIN码（StsInputPinActivity，certType 10014），再按手机号、部门编号下载证书到本机。
 * 结果（本地证书 certType 处的信息，或失败的返回码）交给 DownloadCertLauncher 的回调。
 */
class StsDownloadCertActivity : StsBaseActivity(), NetworkCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when the activity is recreated from saved state, so a rotation doesn't open a
        // second PIN screen.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(this, StsInputPinActivity::class.java).putExtra("certType", StsConTable.cert_type_download_cert), 10014)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK, including backing out of the PIN screen, is reported as
        // cancelled; the request code isn't checked.
        if (resultCode != Activity.RESULT_OK) {
            finishWith(GetCertResult(StsCodeTable.rtnCode_canceled, "用户取消"))
            return
        }
        val map = HashMap<String, String>()
        map["app_key"] = StsCacheUtil.getAppKey(this)
        map["secret_key"] = StsCacheUtil.getSecretKey(this)
        map["phone_num"] = intent.getStringExtra("phoneNum") ?: ""
        map["dept_no"] = intent.getStringExtra("departmentNo") ?: ""
        map["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        map["version"] = StsConTable.sdk_version
        map["equipment_type"] = StsConTable.equipment_type
        map["nonce"] = StsBaseUtil.getRandomNumber()
        map["time"] = System.currentTimeMillis().toString()
        map["ci"] = "a"
        CertServiceClient.downloadCert(this, map, this)
    }

    /**
     * Reads the certificate back from the cache rather than from the reply. A certType of 2
     * returns the encryption certificate's details; an absent or any other value returns the
     * signing ones.
     */
    override fun onNetworkSuccess(resultCode: Int, resultMsg: String) =
        finishWith(StsCacheUtil.getLocalCert(this, intent.getIntExtra("certType", 1)))

    override fun onNetworkFailure(resultCode: Int, resultMsg: String) = finishWith(GetCertResult(resultCode, resultMsg))

    private fun finishWith(result: GetCertResult) {
        // finish only schedules the close, so the callback still runs while this activity is
        // alive.
        finish()
        DownloadCertLauncher.pendingCallback?.invoke(result)
    }
}
