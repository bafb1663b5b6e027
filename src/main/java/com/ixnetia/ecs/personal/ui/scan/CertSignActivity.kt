/*
 * Shows a sign confirmation screen built from the key and value lists in the launching intent, and
 * runs a chained sign flow when the user confirms. After login, the OK button either gets a sign
 * image first or submits the sign request directly. A "200" sign response goes to
 * CertService.signData, whose result is uploaded with the same parameters and the url from the
 * sign response. The upload response, or a failure of either request, closes the screen.
 */
package com.ixnetia.ecs.personal.ui.scan

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import app.account.api.SignRequest
import app.callback.ProgressCallback
import app.cert.CertService
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.SignImgResult

class CertSignActivity : BaseActivity(), ProgressCallback {

    /**
     * Passed to SignRequest and matched in onData to tell the sign response from the upload
     * response.
     */
    private val signRequestCode= 1
    private val uploadRequestCode=  2

    private val parametersMap = HashMap<String, String>()


    private var url = ""
    /**
     * Taken from the sign response and used only by the later upload.
     */
    private var signUrl = ""

    /**
     * Stays "3" unless the request type is "5" (type "5" gives "4"); any other type keeps the
     * earlier value.
     */
    private var signType = "3"

    /**
     * "2" and "3" fetch a sign image before submitting; any other value submits without one.
     */
    private var flag = ""

    private var pushNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_push_msg)

        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        init(intent)
    }

    override fun refreshData() {

        findViewById<AppCompatButton>(R.id.btn_push_ok).setOnClickListener {

            requireLogin { _, _ ->
                when (flag) {
                    "2" -> {
                        CertService.getOrCreateSignImage(this, signImgCallback)
                    }
                    "3" -> {
                        showToast("手写面板支持自动旋转，将手机横向持握即可")
                        CertService.getSignImageFromDrawingBoard(this, signImgCallback)
                    }
                    else -> {
                        val phone = currentUser?.phoneNum ?: ""
                        SignRequest.submitSign(this,signRequestCode,parametersMap,url,phone,"","")
                    }
                }

            }

        }

        findViewById<AppCompatButton>(R.id.btn_push_cancel).setOnClickListener { finish() }

    }

    override fun onDataFailure(requestCode: Int) {
        finish()
    }

    override fun onData(requestCode: Int, jsonMap: HashMap<String, String>?) {

        // A sign response with a null map matches neither branch and is ignored, as are rtnCodes
        // other than "200" and "315".
        if(requestCode == signRequestCode && jsonMap != null) {
            if ("200" == jsonMap["rtnCode"]) {
                val signData = jsonMap["data"] ?: ""

                signUrl = jsonMap["url"] ?: ""

                CertService.signData(this, signData, signType,pushNumber, certSignCallback)

            } else if ("315" == jsonMap["rtnCode"]) {
                showToast("315 数据异常，请联系客服")
            }

        } else if(requestCode == uploadRequestCode){
            finish()
        }
    }

    private val certSignCallback: (CertSignResult) -> Unit = { signResult ->

        val resultCode = signResult.resultCode



        if(resultCode == 1) {

            val phone = currentUser?.phoneNum?: ""

            // The upload is sent with uploadRequestCode, so its response closes the activity in
            // onData.
            SignRequest.submitUpload(this, uploadRequestCode,parametersMap, phone, signResult.signData, signResult.signCert,signResult.token,signUrl)

        }else{
            when(resultCode){
                // These three codes call postponeCert instead of showing the result message.
                358, 371, 375 ->{
                    CertService.postponeCert(this)
                }
                else ->{
                    showToast(signResult.resultMsg)
                }
            }

        }

    }

    fun init(intent: Intent) {

        val keys = intent.getStringArrayListExtra("keys")

        val values = intent.getStringArrayListExtra("values")

        if(keys == null || values == null){
            showToast("数据错误")
            finish()
            return
        }

        for(key in keys){
            // Each key takes the value at its first position in keys, so a repeated key gets the
            // first occurrence's value.
            parametersMap[key] = values[keys.indexOf(key)]
        }

        url = intent.getStringExtra("url") ?: ""

        val signMethod = parametersMap["type"] ?: ""

        pushNumber = parametersMap["pn"] ?: ""

        flag = parametersMap["flag"] ?: ""

        findViewById<AppCompatButton>(R.id.btn_push_ok).text = "确认"
        findViewById<TextView>(R.id.tv_push_msg).text = "签名"

        //请求中的签名方式转换为证书签名类型
        when(signMethod){
            "3"->{
                signType = "3"
            }
            "5"->{
                signType = "4"
            }
        }

    }

    /**
     * On success the image goes out as the last argument of submitSign, so its response takes the
     * same onData path as the direct submit.
     */
    private val signImgCallback: (SignImgResult) -> Unit = { signImgResult ->

        if(signImgResult.resultCode == 1){

            val phone = currentUser?.phoneNum ?: ""

            SignRequest.submitSign(this,signRequestCode,parametersMap,url,phone,"",signImgResult.signImg)

        }else{
            showToast(signImgResult.resultMsg)
        }

    }
}
