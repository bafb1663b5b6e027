/*
 * Reads and writes the SDK's persistent strings, ints and booleans in one private
 * SharedPreferences file, with one accessor pair per key. Missing string keys read back as "", so
 * callers test for emptiness rather than null. isCertExist builds on that by requiring the
 * certificate id, the signing certificate and the signing private key all to be non-empty.
 * clearCache drops only the keys in certKeys, so the service settings and the private-key hint
 * flag survive it.
 */
package com.ixnetia.sts.util

import android.content.Context
import android.content.SharedPreferences
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.StsCertInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's stored state, kept in SharedPreferences under the keys of StsConTable: the service
 * settings (base URL, app key, secret key, use id, theme colour, face licence), the certificate
 * with its keys and details, the PIN digest, the PIN-reset state, the fingerprint state and the
 * private-key cache hint.
 */
object StsCacheUtil {
    /**
     * Name of the preferences file; changing it would leave values already stored under the old
     * name unread.
     */
    private const val PREFS = "StsCache"

    /** The certificate and everything bound to it; clearCache removes these, the settings stay. */
    private val certKeys = arrayOf(
        StsConTable.FileKey_SignCert, StsConTable.FileKey_SignCertInfo, StsConTable.FileKey_EncCert,
        StsConTable.FileKey_EncCertInfo, StsConTable.FileKey_SignPrivateKey, StsConTable.FileKey_EncPrivateKey,
        StsConTable.FileKey_UniqueId, StsConTable.FileKey_UniqueReset, StsConTable.FileKey_Pin,
        StsConTable.CacheKey_ResetApplyStatus, StsConTable.CacheKey_Fingerprint,
        StsConTable.CacheKey_FingerprintIV, StsConTable.CacheKey_FingerprintEncryptResult
    )

    /**
     * Opened per call with MODE_PRIVATE, so only this app can read it; the framework returns the
     * same instance for the same name within a process.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns "" both when the key is absent and when getString yields null, so no getter built on
     * it returns null.
     */
    private fun get(context: Context, key: String): String = prefs(context).getString(key, "") ?: ""

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a
     * following get sees the value even before it is saved.
     */
    private fun put(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun getBaseUrl(context: Context) = get(context, StsConTable.CacheKey_BaseUrl)
    fun setBaseUrl(context: Context, baseUrl: String) = put(context, StsConTable.CacheKey_BaseUrl, baseUrl)
    fun getAppKey(context: Context) = get(context, StsConTable.CacheKey_AppKey)
    fun setAppKey(context: Context, appKey: String) = put(context, StsConTable.CacheKey_AppKey, appKey)
    fun getSecretKey(context: Context) = get(context, StsConTable.CacheKey_SecretKey)
    fun setSecretKey(context: Context, secretKey: String) = put(context, StsConTable.CacheKey_SecretKey, secretKey)
    fun getUseId(context: Context) = get(context, StsConTable.CacheKey_UseId)
    fun setUseId(context: Context, useId: String) = put(context, StsConTable.CacheKey_UseId, useId)

    /**
     * Stored as an int, so it must be written with putInt; when nothing is stored, a fixed ARGB
     * default is returned.
     */
    fun getThemeColor(context: Context): Int = prefs(context).getInt(StsConTable.CacheKey_ThemeColor, 0xFF1E88E5.toInt())
    fun getFaceLicenseID(context: Context) = get(context, StsConTable.CacheKey_FaceLicenseID)
    fun getFaceLicenseFileName(context: Context) = get(context, StsConTable.CacheKey_FaceLicenseFileName)

    fun getUniqueId(context: Context) = get(context, StsConTable.FileKey_UniqueId)
    fun setUniqueId(context: Context, uniqueId: String) = put(context, StsConTable.FileKey_UniqueId, uniqueId)
    fun getSignCert(context: Context) = get(context, StsConTable.FileKey_SignCert)
    fun setSignCert(context: Context, signCert: String) = put(context, StsConTable.FileKey_SignCert, signCert)
    /**
     * Parses the stored JSON on each call and returns null when nothing is stored or the text
     * isn't valid JSON.
     */
    fun getSignCertInfo(context: Context) = certInfo(get(context, StsConTable.FileKey_SignCertInfo))
    fun setSignCertInfo(context: Context, signCertInfo: String) = put(context, StsConTable.FileKey_SignCertInfo, signCertInfo)
    fun getSignPrivateKey(context: Context) = get(context, StsConTable.FileKey_SignPrivateKey)
    fun setSignPrivateKey(context: Context, key: String) = put(context, StsConTable.FileKey_SignPrivateKey, key)
    fun getEncCert(context: Context) = get(context, StsConTable.FileKey_EncCert)
    fun setEncCert(context: Context, encCert: String) = put(context, StsConTable.FileKey_EncCert, encCert)
    fun setEncCertInfo(context: Context, encCertInfo: String) = put(context, StsConTable.FileKey_EncCertInfo, encCertInfo)
    fun getEncPrivateKey(context: Context) = get(context, StsConTable.FileKey_EncPrivateKey)
    fun setEncPrivateKey(context: Context, key: String) = put(context, StsConTable.FileKey_EncPrivateKey, key)

    /** MD5 hex of the PIN. */
    fun getPIN(context: Context) = get(context, StsConTable.FileKey_Pin)
    /**
     * Stores the value exactly as given; no hashing happens here.
     */
    fun setPIN(context: Context, pinMd5: String) = put(context, StsConTable.FileKey_Pin, pinMd5)
    fun getUniqueReset(context: Context) = get(context, StsConTable.FileKey_UniqueReset)
    fun setUniqueReset(context: Context, uniqueReset: String) = put(context, StsConTable.FileKey_UniqueReset, uniqueReset)

    /** PIN-reset application: 1 none, 2 under review, 3 code to enter, 4 approved (StsConTable). */
    fun getResetApplyStatus(context: Context) =
        prefs(context).getInt(StsConTable.CacheKey_ResetApplyStatus, StsConTable.reset_pin_status_not_apply)
    /**
     * An absent key reads back as reset_pin_status_not_apply. That is also what the getter returns
     * right after clearCache, since this key is in certKeys.
     */
    fun setResetApplyStatus(context: Context, status: Int) =
        prefs(context).edit().putInt(StsConTable.CacheKey_ResetApplyStatus, status).apply()

    /**
     * Defaults to false, so a fresh install or a cleared certificate reads as fingerprint off.
     */
    fun getFingerprintFlag(context: Context) = prefs(context).getBoolean(StsConTable.CacheKey_Fingerprint, false)
    fun setFingerprintFlag(context: Context, flag: Boolean) =
        prefs(context).edit().putBoolean(StsConTable.CacheKey_Fingerprint, flag).apply()
    /**
     * The IV and the ciphertext are kept as strings, and clearCache drops both together with the
     * flag.
     */
    fun getFingerprintIV(context: Context) = get(context, StsConTable.CacheKey_FingerprintIV)
    fun setFingerprintIV(context: Context, iv: String) = put(context, StsConTable.CacheKey_FingerprintIV, iv)
    fun getFingerprintFlagEncryptResult(context: Context) = get(context, StsConTable.CacheKey_FingerprintEncryptResult)
    fun setFingerprintFlagEncryptResult(context: Context, cipherText: String) =
        put(context, StsConTable.CacheKey_FingerprintEncryptResult, cipherText)

    /**
     * Not in certKeys, so this hint flag outlives clearCache.
     */
    fun getPKCacheDialogHintFlag(context: Context) = prefs(context).getBoolean(StsConTable.CacheKey_PkCacheDialogHintFlag, false)
    fun setPKCacheDialogHintFlag(context: Context, flag: Boolean) =
        prefs(context).edit().putBoolean(StsConTable.CacheKey_PkCacheDialogHintFlag, flag).apply()

    /** A usable certificate: its id, the signing certificate and its private key. */
    fun isCertExist(context: Context) =
        getUniqueId(context).isNotEmpty() && getSignCert(context).isNotEmpty() && getSignPrivateKey(context).isNotEmpty()

    /** Forgets the certificate, its keys, PIN, reset and fingerprint state; the settings stay. */
    fun clearCache(context: Context) = prefs(context).edit().apply { certKeys.forEach { remove(it) } }.apply()

    /** The local certificate's details: index 2 the encryption certificate, otherwise the signing one. */
    fun getLocalCert(context: Context, index: Int): GetCertResult {
        // Checks the same three keys as isCertExist; when any of them is empty, the result carries
        // the not-exist code and stsCertInfo is left unset.
        if (!isCertExist(context)) return GetCertResult(StsCodeTable.rtnCode_cert_not_exist, "证书不存在或已损坏")
        // Only 2 selects the encryption certificate's details; 1, 0 or any other value falls back
        // to the signing certificate.
        val key = if (index == 2) StsConTable.FileKey_EncCertInfo else StsConTable.FileKey_SignCertInfo
        // Reports success even when the chosen details are missing or malformed, in which case
        // stsCertInfo is null.
        return GetCertResult(StsCodeTable.rtnCode_success, "成功").apply { stsCertInfo = certInfo(get(context, key)) }
    }

    /**
     * Maps empty input and JSONException to null, so a malformed stored entry reads as absent
     * rather than throwing.
     */
    private fun certInfo(json: String): StsCertInfo? =
        try {
            if (json.isEmpty()) null else StsCertInfo(JSONObject(json))
        } catch (e: JSONException) {
            null
        }
}
