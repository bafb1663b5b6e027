/*
 * Confirms a certificate login request passed in Intent extras, then signs it and uploads the
 * result. init unpacks the parallel "keys"/"values" lists into params and reads the "pn" and
 * "qcid" entries; it runs from both onCreate and onNewIntent, so a reused activity takes the
 * latest intent. Tapping OK after login calls CertService.loginWithCert, whose result reaches
 * loginCallback; a success uploads under request code 2, and onData finishes when that code
 * returns. Cancel or any failed request also finishes.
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
import com.ixnetia.sts.models.CertLoginResult

import app.account.api.SignRequest
import app.callback.ProgressCallback
import app.cert.CertService


class CertLoginActivity : BaseActivity(), ProgressCallback {
    private val btn_push_ok: AppCompatButton get() = findViewById(R.id.btn_push_ok)
    private val btn_push_cancel: AppCompatButton get() = findViewById(R.id.btn_push_cancel)
    private val tv_push_msg: TextView get() = findViewById(R.id.tv_push_msg)

    /**
     * Tags the upload started in loginCallback, so onData can recognise its reply and close the
     * screen.
     */
    private val uploadRequestCode = 2
    private var url = ""
    private var qcId = ""
    private var signType = "3"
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

    /**
     * If either list is missing, a toast is shown and the screen closes before any field is set.
     */
    fun init(intent: Intent) {
        val keys = intent.getStringArrayListExtra("keys")
        val values = intent.getStringArrayListExtra("values")
        if (keys == null || values == null) {
            showToast("数据错误")
            finish()
            return
        }
        // Pairs each key with the value at the same position; indexOf returns the first match, so
        // keys [a, b, a] with values [1, 2, 3] leave a = 1.
        for (key in keys) {
            params.put(key, values[keys.indexOf(key)])
        }
        url = intent.getStringExtra("url") ?: ""
        pushNumber = params["pn"] ?: ""
        qcId = params["qcid"] ?: ""
        signType = "3"

        btn_push_ok.text = "确认"
        tv_push_msg.text = "登录"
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
                CertService.loginWithCert(this@CertLoginActivity, qcId, signType, pushNumber, loginCallback)
            }
        }
    }

    override fun onDataFailure(requestCode: Int) {
        finish()
    }

    override fun onData(code: Int, data: HashMap<String, String>?) {
        if (code == uploadRequestCode) {
            finish()
        }
    }

    /**
     * Codes 358, 371 and 375 go to CertService.postponeCert; any other non-success code only shows
     * the result message.
     */
    private val loginCallback : (CertLoginResult) -> Unit = {
        when(it.resultCode) {
            StsCodeTable.rtnCode_success -> {
                val phoneNumber: String = currentUser?.phoneNum ?: ""
                SignRequest.submitUpload(this, uploadRequestCode, params, phoneNumber, it.signData, it.signCert, it.token, url)
            }
            358, 371, 375 -> {
                CertService.postponeCert(this)
            }
            else -> {
                showToast(it.resultMsg)
            }
        }
    }


}
