/*
 * Runs a face liveness check on top of FaceLivenessActivity and reports the outcome to the caller
 * as an activity result. Before the parent's onCreate, it configures the face SDK, makes the
 * window full screen with no title and asks for the camera permission. A completed run returns the
 * best image through success. A missing image, an exception or a timeout status returns a message
 * through error instead, and both paths finish the screen.
 */
package com.ixnetia.ecs.personal.ui.home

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
import app.cert.FileLogger
import cn.unitid.liveness.FaceLivenessActivity
import cn.unitid.liveness.FaceSDKManager
import cn.unitid.liveness.FaceStatusEnum
import cn.unitid.liveness.LivenessTypeEnum

class FaceResultActivity : FaceLivenessActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must be called before any content is set, so all setup runs ahead
        // of super.onCreate.
        setFaceConfig()
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestPermissions(false)
        super.onCreate(savedInstanceState)

        mImageLayout?.visibility = View.GONE
    }

    override fun onLivenessCompletion(
        status: FaceStatusEnum,
        message: String,
        base64ImageMap: HashMap<String, String>?,
    ) {
        super.onLivenessCompletion(status, message, base64ImageMap)
        // Only an OK status with the parent's completion flag set and a non-null map counts as
        // done. Statuses other than OK and the three timeouts leave the screen open.
        if (status == FaceStatusEnum.OK && mIsCompletion && base64ImageMap != null) {
            stopPreview()
            try {
                // A missing bestImage0 key becomes an error result rather than an empty success.
                val bestImageValue = base64ImageMap["bestImage0"]
                if (bestImageValue != null) {
                    success(bestImageValue)
                } else {
                    error("活体检测失败，图片解析错误")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FileLogger.writeLog(
                    this,
                    "活体检测 Exception e：${e.message}"
                )
                error("活体检测失败")
            }
        } else if (status == FaceStatusEnum.Error_DetectTimeout ||
            status == FaceStatusEnum.Error_LivenessTimeout ||
            status == FaceStatusEnum.Error_Timeout
        ) {
            error("活体检测超时")
        }
    }

    //====================================requestPermissions========
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Starts true and is ANDed with each grant, so one denial makes it false; an empty array
        // counts as all granted.
        var isAllGranted = true
        for (index in permissions.indices) {
            isAllGranted = isAllGranted and (grantResults[index] == PackageManager.PERMISSION_GRANTED)
        }
        if (!isAllGranted) {
            // The retry with readAfterDenied true turns a denial that may no longer be asked about
            // into the explanatory dialog.
            requestPermissions(true)
        }
    }

    /**
     * Does nothing below API 23. When readAfterDenied is true and no rationale is offered, the
     * camera is named in a dialog instead of being requested again. Any permission that can still
     * be requested is requested first, with an early return, so the dialog appears only when
     * nothing was requested. The dialog's single button ends the screen through error.
     */
    private fun requestPermissions(readAfterDenied: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hintContent = StringBuilder()
            val permissions = ArrayList<String>()
            // 相机权限
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (readAfterDenied && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    hintContent.append("相机").append("、")
                } else {
                    permissions.add(Manifest.permission.CAMERA)
                }
            }
            if (permissions.size != 0) {
                requestPermissions(permissions.toTypedArray(), 0)
                return
            }
            if (!TextUtils.isEmpty(hintContent.toString())) {
                AlertDialog.Builder(this)
                    .setMessage(
                        "您已禁止${hintContent.substring(0, hintContent.length - 1)}权限，请在权限设置里开启权限"
                    )
                    .setCancelable(false)
                    .setNegativeButton(
                        "确定"
                    ) { _, _ ->
                        error("开启摄像头失败，权限被禁止")
                    }
                    .create()
                    .show()
            }
        }
    }

    /**
     * Initializes the SDK and edits its shared face config: one eye action for liveness, a
     * face-quality check and two decode threads. The edited config is then assigned back to the
     * manager.
     */
    private fun setFaceConfig() {
        FaceSDKManager.getInstance().initialize(
            this, "YOUR_FACE_LICENSE_ID",
            "idl-license.face-android"
        )
        val types: MutableList<LivenessTypeEnum> = ArrayList()
        types.add(LivenessTypeEnum.Eye)
        FaceSDKManager.getInstance()
            .faceConfig
            .also {
                it.livenessTypeList = types //设置活体动作
                it.isLivenessRandom = true //设置是否开启随机活体动作
                it.blurnessValue = 0.5f
                it.brightnessValue = 40.0f
                it.cropFaceValue = 400
                it.headPitchValue = 10
                it.headRollValue = 10
                it.headYawValue = 10
                it.minFaceSize = 200
                it.notFaceValue = 0.6f
                it.occlusionValue = 0.5f
                it.isCheckFaceQuality = true //设置是否检测人脸质量
                it.faceDecodeNumberOfThreads = 2 //设置使用多少线程
            }.also {
                FaceSDKManager.getInstance().faceConfig = it
            }
    }

    /**
     * Each failure path ends here, so callers read resultMsg when they get RESULT_CANCELED.
     */
    private fun error(message: String) {
        val intent = Intent()
        intent.putExtra("resultMsg", message)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    private fun success(bestImage: String) {
        val intent = Intent()
        intent.putExtra("bestImage", bestImage)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("resultMsg", "用户取消")
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }
}
