/*
 * Grid home screen whose four entries lead to platform login, certificate-backed business
 * processing, face signing and PDF signing. Each flow that needs a result goes through
 * startActivityForResult with its own request code, and onActivityResult re-enters the same flow
 * after a successful login. pendingAction carries the tapped entry across the login round trip and
 * the asynchronous certificate callbacks, and openBusinessProcessing reads it at the end. The face
 * flow runs in steps: FaceResultActivity returns bestImage, facePresenter verifies it,
 * onFaceResult opens FaceActivity on success, and its result sends the ID card data with the same
 * bestImage for verification.
 */
package com.ixnetia.ecs.personal.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import butterknife.ButterKnife
import butterknife.Unbinder

import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseFragment
import com.ixnetia.ecs.personal.ui.login.LoginActivity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.listener.OnApplyCertResult
import com.ixnetia.sts.models.ApplyCertResult

import lib.app.core.common.adapter.HomeGridAdapter
import lib.app.core.common.cert.submitSignCert
import lib.app.core.common.listener.SignCertListener
import lib.app.core.common.mvp.presenter.FacePresenter
import lib.app.core.common.mvp.view.FaceView
import lib.app.core.common.util.applyCert

import javax.inject.Inject

class HomeFragment @Inject constructor() : BaseFragment(), AdapterView.OnItemClickListener, SignCertListener, FaceView, OnApplyCertResult {

    @Inject
    lateinit var facePresenter: FacePresenter

    lateinit var unbinder: Unbinder
    /**
     * Entry number (2 or 4) set by startCertFlow; it survives login and certificate callbacks and
     * decides whether the sign panel is shown.
     */
    var pendingAction = 0
    /**
     * Kept from the face capture result so the later ID card verification can send the same image.
     */
    var bestImage: String? = null


    /*
    接收onActivityResult返回数据的code
     */
    private val platformLoginRequestCode = 1
    /**
     * Request codes must stay distinct because onActivityResult picks the next step by matching
     * them.
     */
    private val certLoginRequestCode = 2
    private val faceRequestCode = 3
    private val idCardRequestCode = 4

    /*
    需要传递给Presenter的code
     */
    private val faceVerifyCode = 5
    /**
     * Passed to facePresenter and given back in onFaceResult, which only acts on faceVerifyCode.
     */
    private val idCardVerifyCode = 6

    /**
     * Icons and labels pair by index with the text list, and their order must match the entry
     * numbers in onItemClick.
     */
    private val iconResIds = intArrayOf(R.drawable.sign_platform, R.drawable.sign_business, R.drawable.sign_face, R.drawable.sign_doc)
    private val labelResIds = intArrayOf(R.string.sign_item_init_headline, R.string.sign_item_init_basis, R.string.sign_item_init_acep, R.string.sign_item_init_pdf)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val label = arrayListOf("登录发证平台", "业务办理", "扫脸签名", "PDF签章")

        requireView().findViewById<GridView>(R.id.gv_home).adapter = HomeGridAdapter(iconResIds, labelResIds, label)
        requireView().findViewById<GridView>(R.id.gv_home).onItemClickListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_home, null)
        // Both presenters are attached before the view is returned so their callbacks can reach
        // this fragment; facePresenter is detached in onDestroy.
        presenter!!.attachView(this)
        facePresenter.attachView(this)
        unbinder = ButterKnife.bind(this, root)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbinder.unbind()
        facePresenter.detachView()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The grid position is zero-based and +1 maps it to entry numbers 1–4, so the third cell
        // (position 2) becomes 3 and opens face capture.
        when (position + 1) {
            1 -> startLoginPlatform()
            2 -> startCertFlow(2)
            3 -> startActivityForResult(Intent(context, FaceResultActivity::class.java), faceRequestCode)
            4 -> startCertFlow(4)
        }
    }

    fun startLoginPlatform() {
        // A null userInfo means not logged in; after a successful login, onActivityResult calls
        // this again, which then takes the authorizeNetwork branch.
        if (userInfo == null) {
            startActivityForResult(Intent(context, LoginActivity::class.java), platformLoginRequestCode)
        } else {
            authorizeNetwork()
        }
    }

    fun startCertFlow(action: Int) {
        // Stored before the login check so onActivityResult can pass the same action back in after
        // LoginActivity returns.
        pendingAction = action
        if (userInfo == null) {
            //未登录账号
            startActivityForResult(Intent(context, LoginActivity::class.java), certLoginRequestCode)
        } else {
            //已登录账号
            applyCert(activity, this)
        }
    }

    override fun applyCertCallBack(result: ApplyCertResult) {
        when (result.resultCode) {
            // A new certificate is submitted first and onSignCertResult opens the business page;
            // if a certificate already exists, submission is skipped.
            StsCodeTable.rtnCode_success -> {
                submitSignCert(activity!!, result.signCert, userInfo!!.phoneNum, "", this)
            }
            StsCodeTable.rtnCode_cert_exist -> openBusinessProcessing(pendingAction)
            else -> {
                showToast(result.resultMsg)
            }
        }
    }

    override fun onSignCertResult(code: Int, rtnMsg: String) {
        // The business page opens whatever code the submission returns.
        openBusinessProcessing(pendingAction)
    }

    override fun onRequestFailed(code: Int) {

    }

    override fun onFaceResult(code: Int, resultMap: MutableMap<String, String>) {
        if (code == faceVerifyCode) {
            // Only status "0" moves on to the ID card step; any other status ends the flow
            // silently.
            if ("0" == resultMap["status"]) {
                val intent = Intent(context, FaceActivity::class.java)
                startActivityForResult(intent, idCardRequestCode)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Flows continue only on RESULT_OK; otherwise only a failed face capture reports anything,
        // by showing the resultMsg extra.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                platformLoginRequestCode -> startLoginPlatform()
                certLoginRequestCode -> startCertFlow(pendingAction)
                faceRequestCode -> {
                    bestImage = data!!.getStringExtra("bestImage")
                    facePresenter.verifyFace(faceVerifyCode, bestImage!!)
                }
                idCardRequestCode -> {
                    val idCardName = data!!.getStringExtra("idCardName")
                    val idCardNum = data.getStringExtra("idCardNum")
                    // Depends on bestImage having been set by the earlier face capture result.
                    facePresenter.verifyIdCard(idCardVerifyCode, bestImage!!, idCardName, idCardNum)
                }
            }

        } else {
            when (requestCode) {
                faceRequestCode -> {
                    showToast(data!!.getStringExtra("resultMsg"))
                }
            }
        }
    }


    fun openBusinessProcessing(type: Int) {
        val intent = Intent(context, BusinessProcessingActivity::class.java)
        // Only entry 2 shows the sign panel; entry 4 opens the same page without it.
        intent.putExtra("showSignPanel", type == 2)
        startActivity(intent)
    }

}
