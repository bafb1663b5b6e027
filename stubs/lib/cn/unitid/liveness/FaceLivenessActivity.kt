// Stand-in for the face-liveness SDK's capture screen (cn.unitid.liveness, a camera SDK that can't be
// had here). There is no camera: once the CAMERA permission is held and the screen is resumed, the
// "preview" completes the configured actions and hands onLivenessCompletion an OK result whose map
// holds the best image under "bestImage0": a Base64 JPEG, cropFaceValue pixels square, drawn here as a
// plain face placeholder. Other statuses (a timeout) come from calling onLivenessCompletion directly.
package cn.unitid.liveness

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.io.ByteArrayOutputStream

open class FaceLivenessActivity : Activity() {

    /** The row of action hints over the preview. */
    protected lateinit var mImageLayout: View

    /** True once every configured action has been done. */
    protected var mIsCompletion = false

    private val handler = Handler(Looper.getMainLooper())
    private val preview = Runnable { runLiveness() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        mImageLayout = LinearLayout(this)
        root.addView(mImageLayout)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        if (!mIsCompletion && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            handler.post(preview)
        }
    }

    override fun onPause() {
        stopPreview()
        super.onPause()
    }

    protected fun stopPreview() {
        handler.removeCallbacks(preview)
    }

    open fun onLivenessCompletion(status: FaceStatusEnum, message: String, base64ImageMap: HashMap<String, String>?) {
    }

    private fun runLiveness() {
        val config = FaceSDKManager.getInstance().faceConfig
        mIsCompletion = true
        onLivenessCompletion(FaceStatusEnum.OK, "OK", hashMapOf("bestImage0" to faceImage(config.cropFaceValue)))
    }

    private fun faceImage(size: Int): String {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.LTGRAY)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.rgb(240, 200, 170)
        canvas.drawOval(size * 0.2f, size * 0.1f, size * 0.8f, size * 0.9f, paint)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
