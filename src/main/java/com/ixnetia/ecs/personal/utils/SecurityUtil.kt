/*
 * Wraps the AndroidX biometric prompt around a cipher from BiometricCipher so that fingerprint
 * login can be enabled, verified and disabled. Enabling checks for a strong biometric,
 * authenticates with an encrypt cipher, encrypts the app_name string, and stores the ciphertext
 * and IV in CacheRepository. Verifying and disabling rebuild a decrypt cipher from the stored IV,
 * decrypt the stored text and compare it with app_name; disabling then deletes both entries. The
 * shared disabling flag is set before authenticate because it is read only later, in the
 * asynchronous success path. Results go to a callback of (success, second flag, message), and the
 * second flag is true only when the biometric matched but the cipher or stored-data check did not.
 */
package com.ixnetia.ecs.personal.utils

import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import app.cert.BiometricCipher
import app.cert.CacheRepository
import app.cert.FileLogger
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.sts.R
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import javax.crypto.Cipher

object SecurityUtil {

    /**
     * Set to false by verifyFingerprint and to true by disableFingerprint; enableFingerprint
     * leaves it as it is, and the encrypt branch never reads it.
     */
    private var disabling = false

    /**
     * Built once and reused by every prompt. Without device-credential authenticators,
     * BiometricPrompt requires a negative button text. Confirmation is off, so a passive biometric
     * such as face succeeds without an extra tap.
     */
    private val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("生物识别")
        .setSubtitle("指纹/面部/虹膜")
        .setDescription("使用您手机内已注册的生物数据进行验证")
        .setConfirmationRequired(false)
        .setNegativeButtonText("取消")
        .build()

    /**
     * 开启指纹验证
     */
    fun enableFingerprint(activity: FragmentActivity, callback: (Boolean, Boolean, String)-> Unit){

        logMessage(" ")
        logMessage("开启指纹-加密流程")

        authenticate(activity, true,callback)
    }

    /**
     * 验证指纹信息
     */
    fun verifyFingerprint(activity: FragmentActivity, callback: (Boolean, Boolean, String)-> Unit){

        logMessage(" ")
        logMessage("验证指纹-解密流程")

        disabling = false

        authenticate(activity, false,callback)
    }

    /**
     * 关闭指纹验证
     */
    fun disableFingerprint(activity: FragmentActivity, callback: (Boolean, Boolean, String)-> Unit){

        logMessage(" ")
        logMessage("关闭指纹-解密流程")

        disabling = true

        authenticate(activity, false,callback)
    }

    private fun logMessage(message: String){
        FileLogger.log(message)
    }

    private fun logToContext(context: Context, message: String){
        FileLogger.writeLog(context,message)
    }

    /**
     * 校验当前手机生物识别可用状态
     */
    fun checkFingerprint(activity: FragmentActivity, callback: (Boolean,String)-> Unit) {
        val biometricManager = BiometricManager.from(activity)

        // The prompt unlocks a cipher and offers no screen-lock fallback, so only a strong
        // biometric counts as available.
        val canAuthenticate = biometricManager.canAuthenticate(BIOMETRIC_STRONG)

        when (canAuthenticate) {

            BIOMETRIC_SUCCESS -> {

                // authenticate ignores the message when the first value is true, so only the texts
                // from the failure branches reach callers.
                callback(true,"硬件不可用")//支持生物识别
            }

            BIOMETRIC_ERROR_HW_UNAVAILABLE -> {

                logToContext(activity,"硬件不可用")

                callback(false,"硬件不可用")
            }

            BIOMETRIC_ERROR_NONE_ENROLLED -> {

                logToContext(activity,"未注册指纹")

                callback(false,"未注册指纹")
            }

            BIOMETRIC_ERROR_NO_HARDWARE -> {

                logToContext(activity,"无指纹传感器或其他硬件")

                callback(false,"无指纹传感器或其他硬件")
            }

            BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {

                logToContext(activity,"设备硬件存在安全漏洞")

                callback(false,"设备硬件存在安全漏洞")
            }

            BIOMETRIC_ERROR_UNSUPPORTED -> {

                logToContext(activity,"系统版本不支持")

                callback(false,"系统版本不支持")
            }

            else -> {

                logToContext(activity,"未知错误")

                callback(false,"未知错误")
            }

        }
    }

    /**
     * 检查生物识别可用后进行认证
     */
    private fun authenticate(activity: FragmentActivity, encrypt: Boolean, callback: (Boolean,Boolean,String)-> Unit){
        checkFingerprint(activity){ can,message ->
            if(can){
                authenticateWithCrypto(activity,encrypt,callback)
            }else{
                callback(false,false,message)
            }
        }
    }

    /**
     * 生物认证
     */
    private fun authenticateWithCrypto(
        activity: FragmentActivity,
        encrypt: Boolean,
        callback: (Boolean,Boolean,String)-> Unit
    ){

        // Read in both modes: decrypt needs it to build the cipher, and the success callback uses
        // its presence to judge a result that has no crypto object.
        val iv = CacheRepository.getCacheData("cipherIV")

        val cipher = if(encrypt){
            BiometricCipher.createEncryptCipher()
        }else{
            // With no stored IV the cipher is null and the prompt runs without crypto. For
            // example, verifying before any enable gets no crypto object and a null iv, which is
            // reported as success without any decryption.
            iv?.let {
                BiometricCipher.createDecryptCipher(Base64.decode(it.strValue,Base64.NO_WRAP))
            }
        }

        val authCallback = object:BiometricPrompt.AuthenticationCallback() {

            // Errors, including a press of the negative button, end the flow with both flags
            // false.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                val msg = errString.toString()

                logToContext(activity,"onAuthenticationError")
                logToContext(activity,"errorCode = $errorCode")
                logToContext(activity,"errorMsg = $msg")

                callback(false,false,msg)
            }

            // A non-matching attempt only logs here; the prompt stays open for another try, and
            // the callback fires later through success or error.
            override fun onAuthenticationFailed() {
                logMessage("onAuthenticationFailed")
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                logMessage("onAuthenticationSucceeded")
                val cryptoObject = result.cryptoObject

                if(cryptoObject != null){

                    logMessage("cryptoObject != null")

                    verifyCipher(encrypt, cryptoObject.cipher,iv,callback)
                }else{

                    logMessage("cryptoObject == null")

                    // With no IV nothing was ever encrypted, so a plain biometric match is
                    // accepted. A stored IV without a crypto object means the crypto check could
                    // not run, so it counts as a failure.
                    if(iv == null){

                        logMessage("iv == null 未使用加解密")

                        callback(true,false,"验证成功")
                    }else{

                        logMessage("iv != null 验证失败")

                        callback(false,true,"验证失败，指纹信息发生改变")
                    }
                }
            }

        }

        // The executor constructor needs Context.getMainExecutor, which exists from API 28; older
        // versions use the constructor that delivers callbacks on the main thread.
        val biometricPrompt = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            BiometricPrompt(activity,authCallback)
        }else{
            BiometricPrompt(activity, activity.mainExecutor,authCallback)
        }

        // Wrapping the cipher in a CryptoObject ties it to this authentication, and the
        // authenticated cipher returned in the result is the one verifyCipher uses.
        if(cipher != null){
            biometricPrompt.authenticate(promptInfo,BiometricPrompt.CryptoObject(cipher))
        }else{
            biometricPrompt.authenticate(promptInfo)
        }

    }

    /**
     * 存储/获取 加密结果以及iv向量
     */
    private fun verifyCipher(
        encrypt:Boolean,
        restoredCipher: Cipher?,
        iv: CacheData?,
        callback: (Boolean,Boolean,String)-> Unit
    ){

        if(restoredCipher != null){

            logMessage("cipher != null")

            try {

                // The known plaintext is the app_name resource. Decryption must reproduce it
                // exactly, so changing that string makes every stored ciphertext fail as
                // "fingerprint changed" until fingerprint login is enabled again.
                val plainText = App.instance.resources.getString(R.string.app_name)

                if(encrypt){

                    val encryptByte = restoredCipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))

                    val encryptResultString = Base64.encodeToString(encryptByte,Base64.NO_WRAP)
                    // Read after doFinal: the IV was fixed when the encrypt cipher was
                    // initialised, and it is needed later to build a matching decrypt cipher.
                    val cipherIVString = Base64.encodeToString(restoredCipher.iv,Base64.NO_WRAP)

                    CacheRepository.saveCacheData(CacheData("cipherEncryptResult",encryptResultString))
                    CacheRepository.saveCacheData(CacheData("cipherIV",cipherIVString))

                    logMessage("加密成功")

                    callback(true,false,"验证成功")

                } else {

                    val encryptResultData = CacheRepository.getCacheData("cipherEncryptResult")

                    if(encryptResultData != null){

                        val decryptByte = restoredCipher.doFinal(Base64.decode(encryptResultData.strValue,Base64.NO_WRAP))

                        val decryptResultString = String(decryptByte, StandardCharsets.UTF_8)

                        logMessage("decryptResult = $decryptResultString")

                        if(plainText == decryptResultString){

                            // Entries are deleted only after a successful decrypt, so a failed
                            // disable leaves the stored data in place.
                            if(disabling && iv != null){

                                logMessage("解密同时清理证书数据")
                                CacheRepository.deleteCacheData(encryptResultData)
                                CacheRepository.deleteCacheData(iv)
                            }

                            logMessage("解密成功")

                            callback(true,false,"验证成功")
                        }else{

                            logMessage("验证失败 解密失败")
                            callback(false,true,"验证失败，指纹信息发生改变")
                        }

                    }else{
                        logMessage("验证失败 加密结果为空")

                        callback(false,true,"验证失败，加密结果为空")
                    }
                }

            } catch (e: GeneralSecurityException) {
                e.printStackTrace()

                logMessage("加解密异常 ${e.message + e.localizedMessage}")

                callback(false,true,"验证失败")
            }

        }else{
            logMessage("cipher为空 == null")

            callback(false,true,"验证失败，处理指纹数据失败")
        }
    }

}
