/*
 * Constant values shared across the SDK's utilities: key names for cached values and stored files,
 * the SDK version and device type strings, certificate type codes, the on-screen PIN keyboard's
 * result flags and the states of a reset-PIN application. StsKeyboardUtil reads the keyboard
 * flags.
 */
package com.ixnetia.sts.util

object StsConTable {
    // 相关缓存
    const val CacheKey_AppKey = "StsAppKey"
    /**
     * Each cache key has the "Sts" prefix, while the file keys below have none.
     */
    const val CacheKey_BaseUrl = "StsBaseUrl"
    const val CacheKey_SecretKey = "StsSecretKey"
    const val CacheKey_UseId = "StsUseId"
    const val CacheKey_FaceLicenseID = "StsFaceLicenseID"
    const val CacheKey_FaceLicenseFileName = "StsFaceLicenseFileName"
    const val CacheKey_PkCacheDialogHintFlag = "StsPKCacheDialogHintFlag"
    const val CacheKey_Fingerprint = "StsFingerprint"
    const val CacheKey_FingerprintIV = "StsFingerprintIV"
    const val CacheKey_FingerprintEncryptResult = "StsFingerprintEncryptResult"
    const val CacheKey_ResetApplyStatus = "StsResetApplyStatus"
    const val CacheKey_ThemeColor = "StsThemeColor"

    // 相关文件
    const val FileKey_SignCert = "SignCert"
    const val FileKey_SignCertInfo = "SignCertInfo"
    const val FileKey_EncCert = "EncCert"
    const val FileKey_EncCertInfo = "EncCertInfo"
    const val FileKey_SignPrivateKey = "SignPrivateKey"
    const val FileKey_EncPrivateKey = "EncPrivateKey"
    const val FileKey_DeviceId = "DeviceId"
    const val FileKey_UniqueId = "UniqueId"
    const val FileKey_UniqueReset = "UniqueReset"
    const val FileKey_Pin = "PIN"

    /**
     * Held as a string, not a number.
     */
    const val sdk_version = "72"

    const val equipment_type = "android"

    /**
     * The certificate type codes are consecutive, from 10010 to 10014.
     */
    const val cert_type_user = 10010 //个人类型
    const val cert_type_company = 10011 //企业类型
    const val cert_type_vh = 10012 //虚拟证书
    const val cert_type_untie_phone = 10013 //解绑临时证书
    const val cert_type_download_cert = 10014 //下载证书

    /**
     * StsKeyboardUtil starts with the failed value (3), and its dismiss listener reports any flag
     * other than ok or cancel as a PIN error.
     */
    const val keyboard_flag_ok = 2 //验证通过
    const val keyboard_flag_failed = 3 //验证错误
    const val keyboard_flag_cancel = 1 //验证取消

    // 重置PIN证书申请状态
    const val reset_pin_status_not_apply = 1        // 未进行申请

    /**
     * The states run from 1 to 4 in the listed order.
     */
    const val reset_pin_status_reviewing = 2        // 正在审核

    const val reset_pin_status_valid_code = 3       // 验证通过

    const val reset_pin_status_reviewed = 4         // 已审核
}
