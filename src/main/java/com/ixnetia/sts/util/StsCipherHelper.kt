package com.ixnetia.sts.util

import android.content.Context
import app.cert.BiometricCipher
import javax.crypto.Cipher

/**
 * The AndroidKeyStore AES cipher behind the SDK's fingerprint switch: the app's BiometricCipher,
 * under a key alias of the SDK's own so that the two fingerprint settings don't replace each
 * other's key.
 */
object StsCipherHelper {
    private const val KEY_ALIAS = "StsBiometricKey"

    fun initEncrypt(context: Context): Cipher? = BiometricCipher.createEncryptCipher(KEY_ALIAS)

    fun initDecrypt(context: Context, iv: ByteArray): Cipher? = BiometricCipher.createDecryptCipher(iv, KEY_ALIAS)
}
