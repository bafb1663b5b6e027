/*
 * Runs the camera liveness check for PersonalFaceActivity. It configures the face SDK with three
 * random actions, makes sure camera permission is granted, and turns the SDK's completion callback
 * into an activity result. setFaceConfig runs before the superclass onCreate. requestPermissions
 * runs again on each new intent and after a denial. Success finishes with RESULT_OK and a
 * bestImage extra; timeouts, a missing image, a blocked permission and back finish with
 * RESULT_CANCELED and a resultMsg extra.
 */
package com.ixnetia.sts.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import cn.unitid.liveness.FaceLivenessActivity
import cn.unitid.liveness.FaceSDKManager
import cn.unitid.liveness.FaceStatusEnum
import cn.unitid.liveness.LivenessTypeEnum
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsLogUtil
import java.util.ArrayList
import java.util.HashMap
import java.util.Random

/**
 * 个人活体检测结果界面
 */
class PersonalFaceResultActivity : FaceLivenessActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        // SDK setup and window features come before super.onCreate, because requestWindowFeature
        // only takes effect before a content view is added.
        setFaceConfig()
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestPermissions(false)
        super.onCreate(savedInstanceState)
        // mImageLayout is inherited and is hidden only after the superclass has built the screen.
        mImageLayout.visibility = View.GONE
    }

    private fun setFaceConfig() {
        val licenseID = StsCacheUtil.getFaceLicenseID(this)
        val publicKey = StsCacheUtil.getFaceLicenseFileName(this)
        // The SDK is initialized with the license ID and file name cached by StsCacheUtil.
        FaceSDKManager.getInstance().initialize(this, licenseID, publicKey)
        // 从7种动作中随机选取3种
        val selectedTypeList = ArrayList<LivenessTypeEnum>()
        val livenessTypeList = ArrayList<LivenessTypeEnum>()
        livenessTypeList.add(LivenessTypeEnum.Eye)
        livenessTypeList.add(LivenessTypeEnum.Mouth)
        livenessTypeList.add(LivenessTypeEnum.HeadUp)
        livenessTypeList.add(LivenessTypeEnum.HeadDown)
        livenessTypeList.add(LivenessTypeEnum.HeadLeft)
        livenessTypeList.add(LivenessTypeEnum.HeadRight)
        livenessTypeList.add(LivenessTypeEnum.HeadLeftOrRight)
        // Indices 0 to 6 are drawn until three distinct ones are kept; the loop ends because 3 is
        // no more than the list size. Example: draws 4, 1, 4, 6 keep 4, 1 and 6, which gives
        // HeadLeft, Mouth and HeadRight in that order.
        val randomIndexList = ArrayList<Int>()
        while (true) {
            if (randomIndexList.size == 3) {
                break
            }
            val randomIndex = Random().nextInt(livenessTypeList.size)
            if (!randomIndexList.contains(randomIndex)) {
                randomIndexList.add(randomIndex)
                selectedTypeList.add(livenessTypeList[randomIndex])
            }
        }
        // The singleton's config object is read, changed and written back, so it carries these
        // thresholds and the chosen actions.
        val faceConfig = FaceSDKManager.getInstance().faceConfig
        faceConfig.livenessTypeList = selectedTypeList
        faceConfig.isLivenessRandom = true
        faceConfig.blurnessValue = 0.5F
        faceConfig.brightnessValue = 40F
        faceConfig.cropFaceValue = 400
        faceConfig.headPitchValue = 10
        faceConfig.headRollValue = 10
        faceConfig.headYawValue = 10
        faceConfig.minFaceSize = 200
        faceConfig.notFaceValue = 0.6F
        faceConfig.occlusionValue = 0.5F
        faceConfig.isCheckFaceQuality = true
        faceConfig.faceDecodeNumberOfThreads = 2
        FaceSDKManager.getInstance().faceConfig = faceConfig
    }

    private fun requestPermissions(afterDenial: Boolean) {
        // Below Android M nothing is checked or requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val sb = StringBuilder()
            val permissions = ArrayList<String>()
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The first call always asks. After a denial it asks again only while the system
                // still offers a rationale; otherwise the camera is treated as blocked and named
                // in the dialog.
                if (!afterDenial || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    permissions.add(Manifest.permission.CAMERA)
                } else {
                    sb.append("相机").append("、")
                }
            }
            if (permissions.size != 0) {
                requestPermissions(permissions.toTypedArray(), 0)
            } else if (!TextUtils.isEmpty(sb.toString())) {
                // substring drops the separator added after the last name; the dialog's only
                // button finishes with an error result.
                AlertDialog.Builder(this).setMessage("您已禁止${sb.substring(0, sb.length - 1)}" + "权限，请在权限设置里开启权限")
                    .setCancelable(false)
                    .setNegativeButton("确定") { _, _ ->
                        // 关闭页面
                        error("开启摄像头失败，权限被禁止")
                    }.create().show()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Every result must be granted. An empty array counts as granted and does nothing;
        // grantResults of [DENIED] gives false and runs the check again in denial mode.
        var granted = true
        for (index in permissions.indices) {
            granted = granted && grantResults[index] == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) { // 被禁止授权
            requestPermissions(true) // 不再提示后，再次主动申请权限，会弹窗被禁止授权
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An instance that receives a new intent rechecks the permission and hides the image
        // layout again.
        requestPermissions(false)
        mImageLayout.visibility = View.GONE
    }

    /**
     * 活体检测完成
     * @param status FaceStatusEnum
     * @param message String
     * @param base64ImageMap HashMap<String, String>? 活体检测图片，最优图片的key为"bestImage0"
     */
    override fun onLivenessCompletion(
        status: FaceStatusEnum,
        message: String,
        base64ImageMap: HashMap<String, String>?
    ) {
        // super runs first, and then the inherited mIsCompletion is checked. Statuses other than a
        // completed OK or the three timeouts produce no result here, so the activity stays open.
        super.onLivenessCompletion(status, message, base64ImageMap)
        // 活体检测处理完成
        if (status == FaceStatusEnum.OK && mIsCompletion && base64ImageMap != null) {
            // 停止相机预览
            stopPreview()
            try {
                // The best frame is stored under bestImage0 as Base64; a missing key ends in an
                // error instead of an empty image.
                val bestImage = base64ImageMap.get("bestImage0")
                if (bestImage != null) {
                    success(bestImage)
                } else {
                    error("活体检测失败，图片解析错误")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                StsLogUtil.logE(this, "活体检测 Exception e：${e.message}")
                error("活体检测失败")
            }
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout || status == FaceStatusEnum.Error_Timeout) {
            // 活体检测超时
            error("活体检测超时")
        }
    }

    /**
     * The key bestImage matches the one PersonalFaceActivity reads on RESULT_OK.
     */
    private fun success(bestImage: String) {
        val intent = Intent()
        intent.putExtra("bestImage", bestImage)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Each failure path ends here, and the caller shows resultMsg in a long toast.
     */
    private fun error(resultMsg: String) {
        val intent = Intent()
        intent.putExtra("resultMsg", resultMsg)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Back is reported as a cancel with a message, unlike PersonalFaceActivity's own back, which
     * sends no data.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("resultMsg", "用户取消")
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

}
