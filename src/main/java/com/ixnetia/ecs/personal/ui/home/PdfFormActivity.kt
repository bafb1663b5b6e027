/*
 * Shows the application form filled with the current user's name and ID number. On confirm, once
 * the agreement box is ticked, it runs the certificate flow. Without the sign panel it seals under
 * applyType and then fetches the document. With the sign panel it first captures a handwritten
 * signature, then seals under signType and sends the image with the signing request. A missing
 * certificate starts a personal certificate application. The document comes back through onMessage
 * as Base64, is written to the cache folder and is opened in PdfImgShowActivity.
 */
package com.ixnetia.ecs.personal.ui.home

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import app.network.UserApi
import app.account.api.SignDocumentApi
import app.callback.TextCallback
import app.cert.CertService
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.SignImgResult
import java.io.File

class PdfFormActivity : BaseActivity(), TextCallback {

    private var showSignPanel = false
    private var agreed = false
    private var signImage = ""
    /**
     * These are the type codes for sealing and for the document API. fetchDocument uses applyType
     * and signDocument uses signType, so each path seals and requests with the same code.
     */
    private val applyType = "105"
    private val signType = "106"
    private var docType = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_form)

        val tvHeaderTitle = findViewById<TextView>(R.id.tv_header_title)
        tvHeaderTitle.text = "申请办理"

        showSignPanel = intent.getBooleanExtra("showSignPanel", false)

        // A missing name or number falls back to empty text, but a missing user ends the screen.
        getCurrentUser()?.let {
            findViewById<TextView>(R.id.tv_form_content).text = String.format(
                getResources().getString(R.string.pdf_form),
                it.idCardName?:"",it.idCardNum?:""
            )
        } ?: run {
            showToast("用户数据出错，请退出帐号重新登录或联系客服")
            finish()
        }
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // The tick state guards every action; showSignPanel then chooses between the signature
            // path and direct sealing.
            if (!agreed) {
                showToast("请同意办理协议")
            } else if (showSignPanel) {
                showToast("手写面板支持自动旋转，将手机横向持握即可")

                CertService.getSignImageFromDrawingBoard(this@PdfFormActivity, signImgCallback)
            } else {
                CertService.sealDocument(this@PdfFormActivity, applyType, certSealCallback)
            }
        }

        findViewById<ImageView>(R.id.iv_form_check).setOnClickListener {
            // Toggles the flag and swaps the checkbox image in the same step, so the two always
            // match.
            agreed = if (agreed) {
                findViewById<ImageView>(R.id.iv_form_check).setImageResource(R.mipmap.agreement_not)
                false
            } else {
                findViewById<ImageView>(R.id.iv_form_check).setImageResource(R.mipmap.agreement_on)
                true
            }
        }
    }

    /**
     * After a successful application, the new signing certificate goes to authenticate with the
     * user's phone number, or an empty string if there is none. The result message is shown
     * whatever the outcome. Nothing resumes sealing here, so the user has to tap confirm again.
     */
    private val applyCertCallback: (ApplyCertResult) -> Unit = { it: ApplyCertResult ->
        if (it.resultCode == StsCodeTable.rtnCode_success) {
            UserApi.authenticate(this, it.signCert, getCurrentUser()?.phoneNum?:"", "") { _, _ ->
            }
        }
        showToast(it.resultMsg)
    }

    /**
     * 获取签名图片回调
     */
    private val signImgCallback: (SignImgResult) -> Unit = { it: SignImgResult ->
        when (it.resultCode) {
            StsCodeTable.rtnCode_success -> {
                // Stored in a field because certSealCallback, which later calls signDocument, does
                // not receive the image.
                signImage = it.signImg
                CertService.sealDocument(this@PdfFormActivity, signType, certSealCallback)
            }
            StsCodeTable.rtnCode_cert_not_exist -> //用户无证书
            {
                CertService.applyPersonalCert(this@PdfFormActivity, applyCertCallback)
            }
            else -> showToast(it.resultMsg)
        }
    }

    /**
     * 获取办理凭证回调
     */
    private val certSealCallback: (CertSealResult) -> Unit = { it: CertSealResult ->
        if (it.resultCode == StsCodeTable.rtnCode_success) {
            if (showSignPanel) {
                signDocument(it.token)
            } else {
                fetchDocument(it.token)
            }
        } else if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            CertService.applyPersonalCert(this@PdfFormActivity, applyCertCallback)
        } else if (it.resultCode == 358
            || it.resultCode == 371
            || it.resultCode == 375
        ) {
            CertService.postponeCert(this@PdfFormActivity)
        } else {
            showToast(it.resultMsg)
        }
    }

    private fun fetchDocument(token: String) {
        SignDocumentApi.fetchDocument(this, getCurrentUser()?.phoneNum?:"", applyType, token, docType)
    }

    private fun signDocument(token: String) {
        SignDocumentApi.signDocument(
            this,
            getCurrentUser()?.phoneNum?:"",
            signType,
            token,
            signImage,
            docType
        )
    }

    // 解码返回的文档图片并展示
    override fun onMessage(message: String?) {
        val intent = Intent()
        intent.setClass(this@PdfFormActivity, PdfImgShowActivity::class.java)
        // The message is decoded as Base64 without line breaks into a file in the cache folder;
        // PdfImgShowActivity shows it, and this screen closes.
        val pdfFile = File(cacheDir, "pdfFile").apply { writeBytes(Base64.decode(message, Base64.NO_WRAP)) }
        intent.putExtra("pdfFile", pdfFile.path)
        startActivity(intent)
        finish()
    }

    override fun onRetry() {}
}
