/*
 * Runs a fingerprint or biometric check and uses it to encrypt or decrypt a fixed string with a
 * cipher, storing or comparing the result through StsCacheUtil. Each public entry point calls
 * init, which resets the cancel flag, checks device support and then calls authenticate with
 * encrypt and clearStatus flags. On API 28 and above authenticate uses the system BiometricPrompt;
 * below that it shows its own AlertDialog and uses FingerprintManagerCompat. A successful scan
 * that returns a cipher goes to dealCipher, which either stores the ciphertext and IV or decrypts
 * the stored ciphertext and checks it against the original string.
 */
package com.ixnetia.sts.util

import android.app.AlertDialog
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.text.TextUtils
import android.util.Base64
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.ixnetia.sts.R
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import javax.crypto.Cipher

/**
 * Being an object, isBacked and alertDialog are shared by every call, so only one prompt's state
 * is tracked at a time.
 */
object StsBiometricUtil {

    /**
     * 程序回退，不在继续后续操作
     */
    private var isBacked = false

    /**
     * 安卓9.0再下使用的指纹弹框
     */
    private var alertDialog: AlertDialog? = null

    /**
     * 开启指纹
     */
    fun openBiometric(context: Context, callback: (Boolean, Boolean, String) -> Unit) {
        logI(" ")
        logI("开启指纹-加密流程")
        // encrypt is true here, so authenticate builds a fresh encrypting cipher and dealCipher
        // stores a new ciphertext and IV over any previous ones.
        init(context, true, false, callback)
    }

    /**
     * 验证指纹
     */
    fun verifyBiometric(context: Context, callback: (Boolean, Boolean, String) -> Unit) {
        logI(" ")
        logI("验证指纹-解密流程")
        init(context, false, false, callback)
    }

    /**
     * 关闭指纹
     */
    fun closeBiometric(context: Context, callback: (Boolean, Boolean, String) -> Unit) {
        logI(" ")
        logI("关闭指纹-解密流程")
        // Same decrypt path as verifyBiometric, but clearStatus is true, so a matching decryption
        // also calls resetBiometricStatus.
        init(context, false, true, callback)
    }

    /**
     * 重置状态
     */
    fun resetBiometricStatus(context: Context) {
        // After this the IV is empty, so a later verify runs without a cipher, and a plain
        // successful scan reports (true, false, "验证成功").
        StsCacheUtil.setFingerprintFlag(context, false)
        StsCacheUtil.setFingerprintIV(context, "")
        StsCacheUtil.setFingerprintFlagEncryptResult(context, "")
    }

    /**
     * 判断设备是否支持生物特征识别
     * 回调：系统是否支持；是否可以使用；不可使用原因
     */
    fun isBiometricEnable(context: Context, callback: (Boolean, Boolean, String) -> Unit) {
        // 判断系统版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            logE(context, "Android6.0以下系统不支持生物识别功能")
            StsCacheUtil.setFingerprintFlag(context, false)
            callback(false, false, "Android6.0以下系统不支持生物识别功能")
            return
        }

        // The checks run in order and stop at the first failure. For example, API 23 with no
        // sensor gives (true, false, msg). The flag is only ever set to false here, never to true.
        val fingerprintManagerCompat = FingerprintManagerCompat.from(context)

        // 判断设备是否支持指纹识别
        if (!fingerprintManagerCompat.isHardwareDetected) {
            logE(context, "此设备不支持生物识别功能")
            StsCacheUtil.setFingerprintFlag(context, false)
            callback(true, false, "此设备不支持生物识别功能")
            return
        }

        // 当前设备是否存在指纹录入
        if (!fingerprintManagerCompat.hasEnrolledFingerprints()) {
            logE(context, "此设备未注册过生物特征")
            StsCacheUtil.setFingerprintFlag(context, false)
            callback(true, false, "此设备未注册过生物特征")
            return
        }

        callback(true, true, "")
    }

    /**
     * 调起指纹，开始验证
     */
    private fun authenticate(
        context: Context, encrypt: Boolean, clearStatus: Boolean, callback: (Boolean, Boolean, String) -> Unit
    ) {
        // 是否需要开启指纹
        var cipher: Cipher? = null
        // Read once before the prompt so that both the cipher setup and the no-crypto-object
        // success branch use the same stored value.
        val iv = StsCacheUtil.getFingerprintIV(context)
        // 指纹标志
        if (encrypt) {
            cipher = StsCipherHelper.initEncrypt(context)
        } else if (!TextUtils.isEmpty(iv)) {
            // Decoded with NO_WRAP to match how dealCipher encoded the IV. With no stored IV, a
            // decrypt run leaves cipher null and authenticates without a crypto object.
            val ivBytes = Base64.decode(iv, Base64.NO_WRAP)
            cipher = StsCipherHelper.initDecrypt(context, ivBytes)
        }

        // Android9.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cancellationSignal = CancellationSignal()
            val biometricPrompt = BiometricPrompt.Builder(context).setTitle(context.getString(R.string.sts_biometric_dialog_title)).setSubtitle(context.getString(R.string.sts_biometric_dialog_subtitle)).setDescription(context.getString(R.string.sts_biometric_dialog_description)).setNegativeButton(context.getString(R.string.sts_cancel), context.mainExecutor, { _, _ ->
                cancellationSignal.cancel()
                // Set before the callback so that the onAuthenticationError raised by the
                // cancelled signal returns early instead of reporting a second failure.
                isBacked = true
                callback(false, false, "失败，用户点击取消")
            }).build()

            val authenticationCallback: BiometricPrompt.AuthenticationCallback =
                object : BiometricPrompt.AuthenticationCallback() {

                    override fun onAuthenticationError(errorMsgId: Int, errString: CharSequence) {
                        if (isBacked) {
                            return
                        }

                        val errMsg = errString.toString()
                        logE(context, "生物识别 Error ：错误码 = $errorMsgId ；提示信息 = $errMsg")
                        callback(false, false, errMsg)
                    }

                    // A rejected finger only logs, and the prompt stays open for another try; no
                    // callback is made.
                    override fun onAuthenticationFailed() {
                        logI("生物识别 Failed")
                    }

                    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
                        val helpMsg = helpString.toString()
                        logI("生物识别 Help ：错误码 = $helpMsgId ；提示信息 = $helpMsg")
                        // Help messages are shown as a toast and do not end the session.
                        StsToastUtil.showToastLongTime(context, helpMsg)
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        logI("生物识别 Succeeded")
                        result.cryptoObject?.also {
                            logI("cryptoObject != null")
                            // 储存或对比结果数据
                            dealCipher(context, encrypt, clearStatus, it.cipher, callback)
                        } ?: run {
                            // 解密的时候能走到弹框代表，本地有存储加密所用的 IV ，说明开启了指纹加密功能。无此对象代表指纹数据发生改变
                            logI("cryptoObject == null")
                            if (iv.isEmpty()) {
                                logI("iv.isEmpty() 未使用加解密")
                                callback(true, false, "验证成功")
                            } else {
                                logI("iv.isNotEmpty() 验证失败")
                                callback(false, true, "验证失败，指纹信息发生改变")
                            }
                        }
                    }
                }

            cipher?.let {
                // The crypto object ties the cipher to the scan, so result.cryptoObject is only
                // expected on success when a cipher was passed here.
                biometricPrompt.authenticate(BiometricPrompt.CryptoObject(it), cancellationSignal, context.mainExecutor, authenticationCallback)
            } ?: run {
                biometricPrompt.authenticate(cancellationSignal, context.mainExecutor, authenticationCallback)
            }
        } else {
            // Android9.0以下
            val cancellationSignalCompat = androidx.core.os.CancellationSignal()

            val fingerprintManagerCompat = FingerprintManagerCompat.from(context)

            // Any dialog left from an earlier call is closed first, because the reference is
            // shared across calls.
            alertDialog?.apply {
                if (this.isShowing) {
                    this.dismiss()
                }
            }
            alertDialog = null

            val dialog = AlertDialog.Builder(context).setCancelable(false).create()
            alertDialog = dialog
            // The identity check stops a late dismiss of an older dialog from clearing the
            // reference to the newer one.
            dialog.setOnDismissListener { if (alertDialog === dialog) alertDialog = null }
            dialog.apply {
                // show() runs before the window is configured, and a null window falls through to
                // the failure branch at the end.
                this.show()
            }.window?.apply {
                val displayMetrics = DisplayMetrics()
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.also { windowManager ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                    } else {
                        windowManager.defaultDisplay.getMetrics(displayMetrics)
                    }
                    // The dialog is 80% of the full display width; for example, 1080 px gives 864
                    // px. Its height wraps the content.
                    this.setLayout((displayMetrics.widthPixels * 0.8).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
                }
                val view = LayoutInflater.from(context).inflate(R.layout.sts_dialog_fingerprint, null, false)
                // Replaces the empty dialog content with the fingerprint layout, which supplies
                // the cancel text view used below.
                this.setContentView(view)
                // 返回按钮单独处理
                val cancelTxv = view.findViewById<TextView>(R.id.fingerprint_dialog_cancel)
                cancelTxv.setOnClickListener {
                    // The order cancels the scan, closes the dialog, then marks isBacked, so the
                    // error raised by cancellation is ignored.
                    cancellationSignalCompat.cancel()
                    dialog.dismiss()
                    isBacked = true
                    callback(false, false, "失败，用户点击取消")
                }
                val authenticationCallback = object : FingerprintManagerCompat.AuthenticationCallback() {
                    override fun onAuthenticationError(errorMsgId: Int, errString: CharSequence) {
                        if (isBacked) {
                            return
                        }
                        val errMsg = errString.toString()
                        logE(context, "指纹识别 Error ：错误码 = $errorMsgId ；提示信息 = $errMsg")
                        // 5：请求被取消，属于正常逻辑内，不再提示错误
                        if (errorMsgId == 5) {
                            // For this code the method returns without dismissing the dialog or
                            // calling the callback.
                            return
                        }
                        // Other errors close the dialog and report (false, false, message), the
                        // same shape as a user cancel.
                        dialog.dismiss()
                        callback(false, false, errMsg)
                    }

                    override fun onAuthenticationFailed() {
                        logI("指纹识别 Failed")
                    }

                    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
                        val helpMsg = helpString.toString()
                        logI("指纹识别 Help ：错误码 = $helpMsgId ；提示信息 = $helpMsg")
                        StsToastUtil.showToastLongTime(context, helpMsg)
                    }

                    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                        // The dialog is closed before any cipher work, so it is gone whether or
                        // not dealCipher then succeeds.
                        dialog.dismiss()
                        logI("指纹识别 Succeeded")
                        result.cryptoObject?.also {
                            logI("cryptoObject != null")
                            // 储存或对比结果数据
                            dealCipher(context, encrypt, clearStatus, it.cipher, callback)
                        } ?: run {
                            logI("cryptoObject == null")
                            if (iv.isEmpty()) {
                                logI("iv.isEmpty() 未使用加解密")
                                callback(true, false, "验证成功")
                            } else {
                                logI("iv.isNotEmpty() 验证失败")
                                callback(false, true, "验证失败，指纹信息发生改变")
                            }
                        }
                    }
                }

                // 调起指纹弹窗
                if (cipher != null) {
                    // Flags 0 and a null handler are passed, and the cipher, when present, is
                    // wrapped the same way as on the newer path.
                    fingerprintManagerCompat.authenticate(FingerprintManagerCompat.CryptoObject(cipher), 0, cancellationSignalCompat, authenticationCallback, null)
                } else {
                    fingerprintManagerCompat.authenticate(null, 0, cancellationSignalCompat, authenticationCallback, null)
                }
            } ?: run {
                // Reached only when the shown dialog has no window; no scan is started in that
                // case.
                logE(context, "指纹弹框初始化失败")
                callback(false, false, "弹框初始化失败")
            }
        }
    }

    /**
     * The callback's second value is true for every crypto failure here (exception, mismatch, null
     * cipher) and false on success.
     */
    private fun dealCipher(
        context: Context, encrypt: Boolean, clearStatus: Boolean, cipher: Cipher?, callback: (Boolean, Boolean, String) -> Unit
    ) {
        cipher?.apply {
            logI("cipher != null")
            try {
                // 获取指纹校验用的原始数据
                val fingerprintOriginalValue = context.resources.getString(R.string.sts_name)
                if (encrypt) {
                    //加密消息
                    val plainBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) fingerprintOriginalValue.toByteArray(StandardCharsets.UTF_8) else fingerprintOriginalValue.toByteArray(Charset.forName("UTF-8"))
                    // This can throw a GeneralSecurityException, which is caught below and
                    // reported as (false, true, "验证失败").
                    val result = this.doFinal(plainBytes)
                    val cipherText = Base64.encodeToString(result, Base64.NO_WRAP)
                    // The cipher's own IV from initEncrypt is saved so that initDecrypt can later
                    // be initialised with it.
                    val initializationVector = Base64.encodeToString(this.iv, Base64.NO_WRAP)

                    // 存储密文
                    StsCacheUtil.setFingerprintFlagEncryptResult(context, cipherText)
                    // 存储指纹IV
                    StsCacheUtil.setFingerprintIV(context, initializationVector)
                    logI("加密成功")
                    // 验证成功
                    callback(true, false, "验证成功")
                } else {
                    // 解密消息
                    val decryptedInfo = this.doFinal(Base64.decode(StsCacheUtil.getFingerprintFlagEncryptResult(context), Base64.NO_WRAP))
                    // Both branches decode as UTF-8, matching how the plaintext was encoded.
                    val decryptResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String(decryptedInfo, StandardCharsets.UTF_8)
                    } else {
                        String(decryptedInfo, Charset.forName("UTF-8"))
                    }
                    logI("decryptResult = $decryptResult")
                    // 判断解密结果
                    if (fingerprintOriginalValue != decryptResult) {
                        logI("验证失败 解密失败")
                        callback(false, true, "验证失败，指纹信息发生改变")
                    } else {
                        // 清理证书数据
                        if (clearStatus) {
                            logI("解密同时清理证书数据")
                            // Clearing happens only after a successful match, so a failed close
                            // leaves the stored state in place.
                            resetBiometricStatus(context)
                        }
                        logI("解密成功")
                        callback(true, false, "验证成功")
                    }
                }
            } catch (e: GeneralSecurityException) {
                // Both exception types give the same (false, true, ...) result and differ only in
                // the message.
                e.printStackTrace()
                logI("加解密异常 ${e.message}${e.localizedMessage}")
                // 验证失败
                callback(false, true, "验证失败")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                logI("加解密异常 ${e.message}${e.localizedMessage}")
                // 验证失败
                callback(false, true, "数据处理失败")
            }
        } ?: run {
            // Reached when the scan succeeded with a crypto object that holds no cipher.
            logI("cipher为空 == null")
            // 验证失败
            callback(false, true, "验证失败，处理指纹数据失败")
        }
    }

    private fun init(context: Context, encrypt: Boolean, clearStatus: Boolean, callback: (Boolean, Boolean, String) -> Unit) {
        // Cleared on each run so that a cancel from a previous prompt does not suppress errors in
        // this one.
        isBacked = false

        // 判断设备是否支持生物特征识别
        isBiometricEnable(context) { supported, usable, failMsg ->
            // 设备
            if (!supported || !usable) {
                // Unsupported or unusable devices are reported as (false, false, reason), dropping
                // the separate supported flag.
                callback(false, false, failMsg)
                return@isBiometricEnable
            }
            authenticate(context, encrypt, clearStatus, callback)
        }
    }

    /**
     * Error logs pass the Context through to StsLogUtil, while info logs need none.
     */
    private fun logE(context: Context, msg: String) {
        StsLogUtil.logE(context, msg)
    }

    private fun logI(msg: String) {
        StsLogUtil.logI(msg)
    }
}
