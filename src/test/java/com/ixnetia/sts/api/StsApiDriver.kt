package com.ixnetia.sts.api

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.inputmethodservice.KeyboardView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.ixnetia.sts.R
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.standin.CertServer
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsInputPinActivity
import com.ixnetia.sts.view.StsModifyPinActivity
import com.ixnetia.sts.view.StsResetPinActivity
import com.ixnetia.sts.view.StsSignatureActivity
import com.ixnetia.sts.view.custom.StsSignView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The driver of the tests of the SDK's jobs: the certificate stand-in started, the SDK pointed at it,
 * and each call run through the screens and dialogs the SDK opens.
 */
abstract class StsApiDriver {
    protected val server = CertServer()
    protected lateinit var activity: Activity
    protected val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        val port = server.start()
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        StsApi.init(activity, "http://online.example:$port", CertServer.APP_KEY, CertServer.SECRET_KEY)
        StsApi.initUseId(activity, PHONE)
        server.users[CARD] = NAME
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs a call and waits for its callback, idling the main looper. Each screen the SDK starts is
     * created and, like each dialog and fingerprint prompt it shows, handed to [ui]; a finished screen's
     * result goes back to the screen under it.
     */
    protected fun <T> call(ui: (Any) -> Unit = {}, request: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        request { result = it }
        val screens = mutableListOf<Pair<Activity, Intent>>()
        var dialog: Dialog? = null
        var prompt: BiometricPrompt? = null
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.takeIf { it.component != null }?.let { intent -> // not the system's permission request
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val screen = Robolectric.buildActivity(cls, intent).setup().get()
                screens += screen to intent
                ui(screen)
            }
            screens.filter { it.first.isFinishing }.forEach { (done, intent) ->
                screens.removeIf { it.first === done }
                screens.lastOrNull()?.first?.let { under ->
                    runCatching { shadowOf(under).receiveResult(intent, shadowOf(done).resultCode, shadowOf(done).resultIntent) }
                }
            }
            ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }?.let { dialog = it; ui(it) }
            ShadowBiometricPrompt.getCurrentPrompt()?.takeIf { it !== prompt }?.let { prompt = it; ui(it) }
            Thread.sleep(5)
        }
        return result ?: throw AssertionError("no result")
    }

    /** Fills the bank-card check (card, phone, the SMS code the stand-in sent) and confirms. */
    protected fun bankAuth(screen: Activity) {
        screen.findViewById<EditText>(R.id.et_bank_card).setText("6222000011112222")
        screen.findViewById<EditText>(R.id.et_phone_num).setText(PHONE)
        screen.findViewById<View>(R.id.tv_valid_code).performClick()
        await { server.lastSmsCode(PHONE) != null }
        screen.findViewById<EditText>(R.id.et_valid_code).setText(server.lastSmsCode(PHONE))
        screen.findViewById<View>(R.id.tv_confirm).performClick()
    }

    protected fun userInfo() = StsUserInfo().apply {
        userName = NAME
        cardType = "00"
        cardNum = CARD
        phoneNum = PHONE
    }

    /** Applies for the personal certificate at the stand-in's default level: set the PIN, then apply. */
    protected fun applyPersonal() {
        val applied = call({ if (it is StsInputPinActivity) setPin(it) }) { StsApi.registerUser(activity, userInfo(), it) }
        assertEquals(1, applied.resultCode)
        assertTrue(StsCacheUtil.isCertExist(activity))
    }

    companion object {
        const val NAME = "张三"
        const val CARD = "340104199001011234"
        const val PHONE = "13800000000"
        const val PIN = "135790"

        fun await(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

        /** Taps the PIN field of a PIN screen and types the PIN on its keypad. */
        fun keyIn(screen: Activity, field: Int, pin: String) {
            screen.findViewById<View>(field).performClick()
            type(screen.findViewById(R.id.keyboard_view), pin)
        }

        /** Sets the PIN twice on the PIN screen, without the fingerprint, and confirms. */
        fun setPin(screen: StsInputPinActivity) {
            screen.findViewById<View>(R.id.cb_use_biometric).takeIf { it.visibility == View.VISIBLE }?.performClick()
            keyIn(screen, R.id.et_psw_first, PIN)
            keyIn(screen, R.id.et_psw_second, PIN)
            screen.findViewById<View>(R.id.btn_set_pin_ok).performClick()
        }

        /** Sets the new PIN twice on the reset PIN screen. */
        fun resetTo(screen: StsResetPinActivity, pin: String) {
            keyIn(screen, R.id.et_psw_first, pin)
            keyIn(screen, R.id.et_psw_second, pin)
            screen.findViewById<View>(R.id.btn_reset_pin_ok).performClick()
        }

        /** Types the old PIN and the new one twice on the modify PIN screen, and confirms. */
        fun modifyTo(screen: StsModifyPinActivity, pin: String) {
            keyIn(screen, R.id.et_psw_old, PIN)
            keyIn(screen, R.id.et_psw_new1, pin)
            keyIn(screen, R.id.et_psw_new2, pin)
            screen.findViewById<View>(R.id.btn_modify_pin_ok).performClick()
        }

        /** Draws one stroke across the pad of the signature screen and completes it. */
        fun draw(screen: StsSignatureActivity) {
            val pad = screen.findViewById<StsSignView>(R.id.mySignView)
            await { pad.width > 0 }
            val (w, h) = pad.width.toFloat() to pad.height.toFloat()
            listOf(MotionEvent.ACTION_DOWN to (w / 4 to h / 2), MotionEvent.ACTION_MOVE to (w / 2 to h / 3),
                MotionEvent.ACTION_MOVE to (w * 3 / 4 to h / 2), MotionEvent.ACTION_UP to (w * 3 / 4 to h / 2))
                .forEach { (action, at) -> pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.first, at.second, 0)) }
            screen.findViewById<View>(R.id.signature_complete).performClick()
        }

        /** Types the digits on the shuffled PIN keypad, finding each digit's key by its label. */
        fun type(keyboardView: KeyboardView, digits: String) {
            val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
                .apply { isAccessible = true }.invoke(keyboardView) as KeyboardView.OnKeyboardActionListener
            for (digit in digits) {
                val key = keyboardView.keyboard.keys.first { it.label == digit.toString() }
                listener.onKey(key.codes[0], key.codes)
            }
        }

        /** Types the PIN on the keypad dialog a certificate operation asks for it on, and accepts the key-cache dialog. */
        fun enterPin(dialog: Any, pin: String = PIN) {
            if (dialog !is Dialog) return
            dialog.findViewById<KeyboardView>(R.id.keyboard_view_sign)?.let { type(it, pin) }
            dialog.findViewById<View>(R.id.tv_dialog_ok)?.performClick()
        }
    }
}
