/*
 * Builds AES/CBC/PKCS7 ciphers backed by the Android keystore for use with a biometric prompt.
 * createEncryptCipher generates a key under the alias that requires user authentication and
 * returns a cipher in encrypt mode. createDecryptCipher loads the key under that same alias and
 * starts a decrypt-mode cipher with the IV from the encrypt side, so encryption must come first
 * and the caller must keep that cipher's IV. Both return null below API level M or when a caught
 * exception occurs.
 */
package app.cert

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

object BiometricCipher
{
	fun createEncryptCipher(alias: String = "biometricPromptKey"): Cipher?
	{
		var cipher: Cipher? = null
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
				val keyGenerator: KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
				val keyGenParameterSpec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).setUserAuthenticationRequired(true).setDigests(
					KeyProperties.DIGEST_SHA256).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build()
				keyGenerator.init(keyGenParameterSpec)
				// Each call generates a new key under the alias, which replaces the old one, so
				// data encrypted before this call can no longer be decrypted with this alias.
				cipher!!.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey())
			}
			catch (e: GeneralSecurityException)
			{
				e.printStackTrace()
				return null
			}
		}
		return cipher
	}

	fun createDecryptCipher(iv: ByteArray, alias: String = "biometricPromptKey"): Cipher?
	{
		var cipher: Cipher? = null
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
				val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
				keyStore.load(null)
				// The alias must already hold a key that createEncryptCipher made.
				val secretKey = keyStore.getKey(alias, null)
				// CBC decryption needs exactly the IV that the encrypting cipher used.
				cipher!!.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
			}
			catch (e: GeneralSecurityException)
			{
				e.printStackTrace()
				return null
			}
			catch (e: IOException)
			{
				e.printStackTrace()
				return null
			}
		}
		return cipher
	}
}
