/*
 * Confirms a signing request from Intent extras and drives a two-stage exchange: a sign request to
 * the server, a local certificate signature over the data it returns, then an upload. init fills
 * params from the parallel "keys"/"values" lists and reads the "pn" and "flag" entries. On OK,
 * flag "2" or "3" first obtains a signature image through CertService and sends it with the sign
 * request, while any other flag sends the request without one. onData passes a "200" reply's data
 * to CertService.signData, and signCallback uploads the result to the URL from that reply; the
 * upload's reply under closeCode ends the activity.
 */
package com.ixnetia.ecs.personal.ui.scan

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton

import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.SignImgResult

import app.account.api.SignRequest
import app.callback.ProgressCallback
import app.cert.CertService


class CertSealActivity : BaseActivity(), ProgressCallback {
    private val btn_push_ok: AppCompatButton get() = findViewById(R.id.btn_push_ok)
    private val btn_push_cancel: AppCompatButton get() = findViewById(R.id.btn_push_cancel)
    private val tv_push_msg: TextView get() = findViewById(R.id.tv_push_msg)

    /**
     * signRequestCode tags the sign request and closeCode the final upload; onData branches on
     * these two values.
     */
    private val signRequestCode = 1
    private val closeCode = 2
    private var url = ""
    /**
     * Filled from the sign request's reply and used as the upload target, so it only holds a value
     * after a "200" reply.
     */
    private var signUrl = ""
    private var signType = "3"
    private var flag = ""
    private var pushNumber = ""
    private val params = HashMap<String, String>()

    override fun refreshData() {
        btn_push_ok.setOnClickListener(OkClickListener())

        btn_push_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

    }

    fun init(intent: Intent) {
        val keys = intent.getStringArrayListExtra("keys")
        val values = intent.getStringArrayListExtra("values")
        if (keys == null || values == null) {
            showToast("数据错误")
            finish()
            return
        }
        // Cleared first so that an activity reused through onNewIntent keeps no entries from the
        // previous intent.
        params.clear()
        for (key in keys) {
            params[key] = values[keys.indexOf(key)]
        }
        url = intent.getStringExtra("url") ?: ""
        pushNumber = params["pn"] ?: ""
        flag = params["flag"] ?: ""
        // Always "4" here, and passed to CertService.signData as the sign type.
        signType = "4"

        btn_push_ok.text = "确认"
        tv_push_msg.text = "签名"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_msg)
        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    private inner class OkClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            requireLogin { _, _ ->
                when (flag) {
                    "2" -> {
                        CertService.getOrCreateSignImage(this@CertSealActivity, signImgCallback)
                    }
                    "3" -> {
                        showToast("手写面板支持自动旋转，将手机横向持握即可")
                        CertService.getSignImageFromDrawingBoard(this@CertSealActivity, signImgCallback)
                    }
                    else -> {
                        val phoneNumber: String = currentUser?.phoneNum ?: ""
                        // With no image step, the image argument is sent as an empty string.
                        SignRequest.submitSign(this@CertSealActivity, signRequestCode, params, url, phoneNumber, "", "")
                    }
                }


            }

        }
    }

    override fun onDataFailure(requestCode: Int) {
        finish()
    }


    private val signImgCallback : (SignImgResult) -> Unit = {
        if (it.resultCode == StsCodeTable.rtnCode_success) {
            val phoneNumber: String = currentUser?.phoneNum ?: ""
            SignRequest.submitSign(this@CertSealActivity, signRequestCode, params, url, phoneNumber, "", it.signImg)
        } else {
            showToast(it.resultMsg)
        }
    }

    override fun onData(code: Int, map: HashMap<String, String>?) {
        if (code == signRequestCode && map != null) {
            // Only "200" moves on to local signing; "315" shows a toast, and any other code does
            // nothing, leaving the screen open.
            if ("200" == map["rtnCode"]) {
                val data = map["data"] ?: ""
                signUrl = map["url"] ?: ""
                CertService.signData(this, data, signType, pushNumber, signCallback)
            } else if ("315" == map["rtnCode"]) {
                //显示服务器上的异常
                showToast("315 数据异常，请联系客服")
            }
        } else if (code == closeCode) {
            finish()
        }
    }

    private val signCallback : (CertSignResult) -> Unit = {
        when(it.resultCode) {
            StsCodeTable.rtnCode_success -> {
                val phoneNumber: String = currentUser?.phoneNum ?: ""
                SignRequest.submitUpload(this, closeCode, params, phoneNumber, it.signData, it.signCert, it.token, signUrl)
            }
            // The same three codes as in the login flow defer to CertService.postponeCert instead
            // of showing a message.
            358, 371, 375 -> {
                CertService.postponeCert(this)
            }
            else -> {
                showToast(it.resultMsg)
            }
        }
    }


}
