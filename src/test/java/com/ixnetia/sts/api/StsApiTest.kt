package com.ixnetia.sts.api

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.standin.CertServer
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsInputPinActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The SDK's jobs through StsApi, its flows and screens, against the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StsApiTest {
    private val server = CertServer()
    private lateinit var activity: Activity
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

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
     * created and, like each dialog it shows, handed to [ui]; a finished screen's result goes back to
     * the screen under it.
     */
    private fun <T> call(ui: (Any) -> Unit = {}, request: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        request { result = it }
        val screens = mutableListOf<Pair<Activity, Intent>>()
        var dialog: Dialog? = null
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { intent ->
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
            Thread.sleep(5)
        }
        return result ?: throw AssertionError("no result")
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Types the digits on the shuffled PIN keypad, finding each digit's key by its label. */
    private fun type(keyboardView: KeyboardView, digits: String) {
        val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
            .apply { isAccessible = true }.invoke(keyboardView) as KeyboardView.OnKeyboardActionListener
        for (digit in digits) {
            val key = keyboardView.keyboard.keys.first { it.label == digit.toString() }
            listener.onKey(key.codes[0], key.codes)
        }
    }

    /** Types the PIN on the keypad dialog a certificate operation asks for it on, and accepts the key-cache dialog. */
    private fun enterPin(dialog: Any, pin: String = PIN) {
        if (dialog !is Dialog) return
        dialog.findViewById<KeyboardView>(R.id.keyboard_view_sign)?.let { type(it, pin) }
        dialog.findViewById<View>(R.id.tv_dialog_ok)?.performClick()
    }

    /** Sets the PIN twice on the PIN screen, without the fingerprint, and confirms. */
    private fun setPin(screen: StsInputPinActivity) {
        screen.findViewById<View>(R.id.cb_use_biometric).takeIf { it.visibility == View.VISIBLE }?.performClick()
        screen.findViewById<View>(R.id.et_psw_first).performClick()
        type(screen.findViewById(R.id.keyboard_view), PIN)
        screen.findViewById<View>(R.id.et_psw_second).performClick()
        type(screen.findViewById(R.id.keyboard_view), PIN)
        screen.findViewById<View>(R.id.btn_set_pin_ok).performClick()
    }

    private fun userInfo() = StsUserInfo().apply {
        userName = NAME
        cardType = "00"
        cardNum = CARD
        phoneNum = PHONE
    }

    /** Applies for the personal certificate at the stand-in's default level: set the PIN, then apply. */
    private fun applyPersonal() {
        val applied = call({ if (it is StsInputPinActivity) setPin(it) }) { StsApi.registerUser(activity, userInfo(), it) }
        assertEquals(1, applied.resultCode)
        assertTrue(StsCacheUtil.isCertExist(activity))
    }

    @Test
    fun personalApplyAfterBankAuthCachesTheCertificateOnce() {
        server.config["auci"] = "4"
        server.config["at"] = "1"
        val applied = call({
            when (it) {
                is StsInputPinActivity -> setPin(it)
                is Activity -> if (it.javaClass.simpleName == "PersonalBankActivity") {
                    it.findViewById<EditText>(R.id.et_bank_card).setText("6222000011112222")
                    it.findViewById<EditText>(R.id.et_phone_num).setText(PHONE)
                    it.findViewById<View>(R.id.tv_valid_code).performClick()
                    await { server.lastSmsCode(PHONE) != null }
                    it.findViewById<EditText>(R.id.et_valid_code).setText(server.lastSmsCode(PHONE))
                    it.findViewById<View>(R.id.tv_confirm).performClick()
                }
            }
        }) { StsApi.registerUser(activity, userInfo(), it) }
        assertEquals(listOf(1, StsCacheUtil.getSignCert(activity), NAME), listOf(applied.resultCode, applied.signCert, applied.stsCertInfo!!.subjectDN.cn))
        assertTrue(StsCacheUtil.isCertExist(activity))

        assertEquals(10503, call { StsApi.registerUser(activity, userInfo(), it) }.resultCode)
    }

    @Test
    fun signAfterPinKeypad() {
        applyPersonal()
        val signed = call({ enterPin(it) }) { StsApi.signCert(activity, "原文", "default", "1", "", it) }
        assertEquals(1, signed.resultCode)
        assertTrue(signed.signData.isNotEmpty())
        // The key-cache dialog was accepted at its 2 hours: the server holds the key under the token.
        assertTrue(server.signWithToken(signed.token, "x") != null)
    }

    @Test
    fun mistakesTheCodeChecksFor() {
        assertEquals(10501, call<CommonResult> { StsApi.submitSignData(activity, "原文", "default", "", "1", it) }.resultCode)
        applyPersonal()
        assertEquals(10302, call({ enterPin(it, "000000") }) { StsApi.sealCert(activity, "", it) }.resultCode)
        StsCacheUtil.setBaseUrl(activity, "")
        assertEquals(10508, call { StsApi.signCert(activity, "原文", "default", "1", "", it) }.resultCode)
    }

    private companion object {
        const val NAME = "张三"
        const val CARD = "340104199001011234"
        const val PHONE = "13800000000"
        const val PIN = "135790"
    }
}
