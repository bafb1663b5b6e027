/*
 * Shows a full-screen handwriting pad, lets the user clear, undo or confirm a signature, and
 * reports the outcome through SignatureLauncher.pendingCallback. init reads the launch extras (the
 * withServer flag and an StsSignImgSetting), picks the requested orientation and styles the
 * StsSignView; onNewIntent runs init again. orientationConfig resizes the pad container and the
 * four buttons from the display's long-to-short side ratio, and portraitSized records whether
 * button sizes are already in their shrunk portrait form. On confirm, onResult crops the drawing,
 * encodes it as Base64 PNG and either hands it straight to the callback or sends it with account
 * and device fields through CertServiceClient. Cancel, back, a null bitmap and an encoding
 * IOException each end with the pending callback, if set, and finish().
 */
package com.ixnetia.sts.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.SignatureLauncher
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsLogUtil
import com.ixnetia.sts.view.custom.StsSignView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.HashMap

class StsSignatureActivity : StsBaseActivity() {

    /**
     * Copied from the setting in init and read again by onConfigurationChanged, which skips
     * resizing for the fixed values 2 and 3.
     */
    private var userOrientation = 0
    /**
     * Chooses in onResult between returning the image directly to the callback and submitting it
     * to the server.
     */
    private var withServer = false
    /**
     * Target size passed to StsSignView.getCropBitmap together with standardHeight.
     */
    private var standardWidth = 0
    private var standardHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 去掉底部虚拟按键
        window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, IMMERSIVE_STICKY lets a swipe show the bars only briefly before they
            // hide again; older versions get just the two hide flags.
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or    // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN or         // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        // Must come before init, which looks up the buttons and the sign view with findViewById.
        setContentView(R.layout.sts_activity_signature)
        init(intent)
    }

    override fun onStart() {
        super.onStart()

        // 设置背景
        val themeColor = StsCacheUtil.getThemeColor(this)
        // One drawable instance is shared by all four buttons, so they carry the same corner
        // radius and theme color, which is read again on every start.
        val buttonDrawable = GradientDrawable()
        buttonDrawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        buttonDrawable.setColor(themeColor)

        val btnCancel = findViewById<TextView>(R.id.signature_cancel)
        btnCancel.background = buttonDrawable
        val btnClear = findViewById<TextView>(R.id.signature_clear)
        btnClear.background = buttonDrawable
        val btnStepBack = findViewById<TextView>(R.id.signature_step_back)
        btnStepBack.background = buttonDrawable
        val btnComplete = findViewById<TextView>(R.id.signature_complete)
        btnComplete.background = buttonDrawable

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-applies settings, listeners and orientation from the new intent's extras.
        init(intent)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun init(intent: Intent) {

        withServer = intent.getBooleanExtra("withServer", false)

        // Missing extras fall back to a default StsSignImgSetting, so the fields below always get
        // values.
        val signImgSetting = intent.getParcelableExtra<StsSignImgSetting>("signImgSetting") ?: StsSignImgSetting()
        userOrientation = signImgSetting.userOrientation
        standardWidth = signImgSetting.standardWidth
        standardHeight = signImgSetting.standardHeight


        // Listeners are set again on each init call, replacing any set earlier; all four route to
        // the same onClick.
        findViewById<TextView>(R.id.signature_cancel).setOnClickListener { view -> this@StsSignatureActivity.onClick(view) }
        findViewById<TextView>(R.id.signature_clear).setOnClickListener { view -> this@StsSignatureActivity.onClick(view) }
        findViewById<TextView>(R.id.signature_step_back).setOnClickListener { view -> this@StsSignatureActivity.onClick(view) }
        findViewById<TextView>(R.id.signature_complete).setOnClickListener { view -> this@StsSignatureActivity.onClick(view) }

        // 2：固定横屏，3：固定竖屏，其它：自动切换
        when (userOrientation) {
            2 -> {
                logW("用户设置了固定横屏")
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                // realTimeChange is false here, so a landscape start keeps the layout's own button
                // sizes and only a portrait start shrinks them.
                orientationConfig(Configuration.ORIENTATION_LANDSCAPE, false)
            }

            3 -> {
                logW("用户设置了固定竖屏")
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                orientationConfig(Configuration.ORIENTATION_PORTRAIT, false)
            }

            else -> {
                logW("用户设置了自动切换横竖屏")
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                // Auto mode sizes the layout for whatever orientation the device currently
                // reports.
                orientationConfig(resources.configuration.orientation, false)
            }
        }

        // Stroke width, paint color and background come from the setting, or its defaults when no
        // setting was passed.
        findViewById<StsSignView>(R.id.mySignView).setPaintStrokeWidth(signImgSetting.paintStrokeWidth)
        findViewById<StsSignView>(R.id.mySignView).setPaintColor(signImgSetting.paintColor)
        findViewById<StsSignView>(R.id.mySignView).setImgBackgroundColor(signImgSetting.imgBackgroundColor)

    }

    private fun onClick(view: View) {
        when (view.id) {
            R.id.signature_cancel -> {
                // Cancel shares the back path, so it reports rtnCode_canceled and finishes.
                onBackPressed()
            }

            R.id.signature_clear -> {
                findViewById<StsSignView>(R.id.mySignView).clear()
            }

            R.id.signature_step_back -> {
                findViewById<StsSignView>(R.id.mySignView).stepBack()
            }

            R.id.signature_complete -> {
                // isTouch gates completion, so an empty pad shows a toast instead of producing an
                // image.
                if (findViewById<StsSignView>(R.id.mySignView).isTouch) {
                    onResult()
                } else {
                    showToast("请签名")
                }
            }

            else -> {

            }

        }
    }

    private fun onResult() {
        try {
            // May return null, which is reported below as rtnCode_sign_img_error.
            val crpBmp = findViewById<StsSignView>(R.id.mySignView).getCropBitmap(standardWidth, standardHeight)
            if (crpBmp != null) {
                //图片转成字节流

                val baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 has no effect on the output.
                crpBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                baos.flush()
                baos.close()

                // NO_WRAP keeps the Base64 text on a single line with no inserted line breaks.
                val imgBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

                if (!withServer) {
                    val signImgResult = SignImgResult()
                    signImgResult.setResultCode(StsCodeTable.rtnCode_success)
                    signImgResult.setResultMsg("成功")
                    signImgResult.setSignImg(imgBase64)
                    // The callback receives the image and the activity closes; with no pending
                    // callback the result is dropped but finish() still runs.
                    SignatureLauncher.pendingCallback?.invoke(signImgResult)
                    finish()
                } else {
                    val paramMap = HashMap<String, String>()
                    paramMap["app_key"] = StsCacheUtil.getAppKey(this)
                    paramMap["secret_key"] = StsCacheUtil.getSecretKey(this)
                    // The image fields are submitted with type "2" along with keys and user id
                    // from StsCacheUtil, a device identifier, a random nonce and the current time
                    // in milliseconds.
                    paramMap["type"] = "2"
                    paramMap["data_id"] = StsCacheUtil.getUseId(this)
                    paramMap["data_base64"] = imgBase64
                    paramMap["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                    paramMap["nonce"] = StsBaseUtil.getRandomNumber()
                    paramMap["time"] = System.currentTimeMillis().toString()

                    // This branch neither calls the callback nor finishes here, so the activity
                    // stays open while the request runs.
                    CertServiceClient.requestSignImageMap(this, paramMap)
                }

            } else {
                val signImgResult = SignImgResult()
                signImgResult.setResultCode(StsCodeTable.rtnCode_sign_img_error)
                signImgResult.setResultMsg("签名图片生成失败")
                SignatureLauncher.pendingCallback?.invoke(signImgResult)
                finish()
            }
        } catch (e: IOException) {
            // Any IOException from compressing or closing the stream ends the same way as a null
            // bitmap.
            e.printStackTrace()
            logE(this, "手写签名 IOException e：" + e.message)
            val signImgResult = SignImgResult()
            signImgResult.setResultCode(StsCodeTable.rtnCode_sign_img_error)
            signImgResult.setResultMsg("签名图片生成失败")
            SignatureLauncher.pendingCallback?.invoke(signImgResult)
            finish()
        }

    }

    // region 横竖屏切换

    /** Whether the buttons hold the portrait sizes, divided from the layout's landscape ones. */
    private var portraitSized = false

    /**
     * realTimeChange is true only when called from onConfigurationChanged; it decides whether
     * landscape must scale button sizes back up.
     */
    private fun orientationConfig(orientation: Int, realTimeChange: Boolean) {
        logW(" ")
        logW("改变手写面板界面参数")
        logW("是否切换了方向 = $realTimeChange")
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (manager != null) {
            // 获取屏幕的信息
            val dm = DisplayMetrics()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getRealMetrics includes the area of the system bars, matching the full-screen
                // flags set in onCreate.
                manager.defaultDisplay.getRealMetrics(dm)
            } else {
                manager.defaultDisplay.getMetrics(dm)
            }
            // 屏幕分辨率
            val width = dm.widthPixels
            val height = dm.heightPixels
            logW("屏幕尺寸 = $width * $height")

            // Sizes are read from the cancel button's current state, so each call scales from the
            // previous result; textSize is in pixels, matching COMPLEX_UNIT_PX below.
            var textSize = findViewById<TextView>(R.id.signature_cancel).textSize
            var padding = findViewById<TextView>(R.id.signature_cancel).paddingTop
            val params = findViewById<TextView>(R.id.signature_cancel).layoutParams as LinearLayout.LayoutParams
            var margin = params.topMargin
            val rootParams: FrameLayout.LayoutParams

            // 长宽比例
            val rate: Double// 公式： 长/短

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                logW("竖屏")
                // Height over width gives the long-to-short ratio in portrait; for a 1080 x 1920
                // display rate is about 1.778.
                rate = height.toDouble() / width.toDouble()
                logW("长短边比例 = $rate")

                // Sizes already shrunk for portrait (a second launch through onNewIntent) stay.
                if (!portraitSized) {
                    // With rate 1.778, a 40 px text becomes 22.5 px, padding 20 becomes 11 and
                    // margin 10 becomes 5, since integer conversion truncates.
                    textSize = (textSize / rate).toFloat()
                    padding = (padding / rate).toInt()
                    margin = (margin / rate).toInt()
                }
                // Set on every portrait call, so later portrait calls reuse the current sizes;
                // only the landscape real-time branch clears it.
                portraitSized = true

                val panelWidth = dm.widthPixels
                // The pad keeps a landscape aspect ratio inside portrait: 1080 wide gives 1080 /
                // 1.778 = 607 high.
                val panelHeight = (panelWidth / rate).toInt()
                logW("面板尺寸 = $panelWidth * $panelHeight")
                rootParams = FrameLayout.LayoutParams(panelWidth, panelHeight)

            } else {
                logW("横屏")

                if (realTimeChange) {
                    logW("由竖屏切换到横屏，需要计算变化倍数")
                    // Width over height again gives the long-to-short ratio, and multiplying by it
                    // scales the portrait sizes back toward their landscape values.
                    rate = width.toDouble() / height
                    logW("长短边比例 = $rate")

                    textSize = (textSize * rate).toFloat()
                    padding = (padding * rate).toInt()
                    margin = (margin * rate).toInt()
                    portraitSized = false
                } else {
                    logW("原本就是横屏，无需变换")
                }

                val panelWidth = dm.widthPixels
                val panelHeight = dm.heightPixels
                logW("面板尺寸 = $panelWidth * $panelHeight")
                // In landscape the container fills the parent; panelWidth and panelHeight are used
                // only for logging here.
                rootParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }

            // Centers the container, which in portrait leaves bands above and below the shorter
            // pad.
            rootParams.gravity = Gravity.CENTER

            findViewById<RelativeLayout>(R.id.rl).layoutParams = rootParams

            // 边距
            params.topMargin = margin
            params.bottomMargin = margin
            params.rightMargin = margin
            params.leftMargin = margin
            // 字体大小和内边距
            findViewById<TextView>(R.id.signature_cancel).layoutParams = params
            findViewById<TextView>(R.id.signature_cancel).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_cancel).setPadding(padding, padding, padding, padding)

            findViewById<TextView>(R.id.signature_clear).layoutParams = params
            findViewById<TextView>(R.id.signature_clear).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_clear).setPadding(padding, padding, padding, padding)

            findViewById<TextView>(R.id.signature_step_back).layoutParams = params
            findViewById<TextView>(R.id.signature_step_back).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_step_back).setPadding(padding, padding, padding, padding)

            findViewById<TextView>(R.id.signature_complete).layoutParams = params
            findViewById<TextView>(R.id.signature_complete).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_complete).setPadding(padding, padding, padding, padding)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logW(" ")
        logW("系统检测到切换了屏幕方向")

        // Fixed orientations were sized once in init and are left as they are.
        if (userOrientation == 2 || userOrientation == 3) {
            // 如果是固定了 横屏 或者 竖屏的情况下，就不需要对参数改变了
        } else {
            logW("调用了改变参数的方法")
            // 让布局参数具体系统横竖屏改变一致
            orientationConfig(newConfig.orientation, true)
        }
    }

    // endregion

    override fun onBackPressed() {
        // super.onBackPressed is not called; the result is reported through the callback and
        // finish() closes the activity.
        val signImgResult = SignImgResult()
        signImgResult.setResultCode(StsCodeTable.rtnCode_canceled)
        signImgResult.setResultMsg("用户取消")
        SignatureLauncher.pendingCallback?.invoke(signImgResult)
        finish()
    }

    /**
     * Thin wrappers over StsLogUtil; only logE needs a Context.
     */
    companion object {
        private fun logE(context: Context, msg: String) {
            StsLogUtil.logE(context, msg)
        }

        private fun logW(msg: String) {
            StsLogUtil.logW(msg)
        }
    }

}
