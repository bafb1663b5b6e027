/*
 * Exposes the SDK's public certificate, signing, encryption, registration, scan, PK and seal-image
 * calls on one stateless object that reads its configuration through StsCacheUtil. Most calls
 * first run validateRequest against the cached service URL, user identifier, app key and secret,
 * plus any required string arguments. On failure they hand the error to the callback
 * synchronously, re-wrapped in the caller's result type, and return. Otherwise they wrap the
 * callback in an operation-specific handler and pass it to startSession, or straight to the
 * permission launcher for seal-image calls, so the result arrives later. init and initUseId must
 * therefore run before any validated call.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertApplyManager
import com.ixnetia.sts.apply.PermissionLauncher
import com.ixnetia.sts.callback.CertServiceClient
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import java.util.HashMap
import java.util.regex.Pattern

/**
 * The object has no fields, so every call sees whatever init, initUseId and the handlers last
 * wrote to the cache, and two calls running at once share that state.
 */
@Suppress("unused")
object StsApi {
    /**
     * 获取本地缓存证书
     * @param index 证书索引
     */
    fun loadLocalCert(activity: Activity, index: Int): GetCertResult =
        if (TextUtils.isEmpty(StsCacheUtil.getUseId(activity))) GetCertResult(StsCodeTable.rtnCode_useid_is_empty, "用户唯一标识为空")
        else StsCacheUtil.getLocalCert(activity, index)

    /**
     * 发送证书请求
     * @param phoneNum 手机号
     * @param departmentNo 部门编号
     * @param certType 证书类型
     */
    fun requestCert(activity: Activity, phoneNum: String, departmentNo: String, certType: Int,  callback: (GetCertResult) -> Unit){
        // With no extra arguments, validateRequest checks only the cached configuration. Any
        // failure is re-wrapped as GetCertResult, and the early return keeps the session from
        // starting. phoneNum and departmentNo are not checked for emptiness.
        validateRequest(activity)?.let { callback(GetCertResult(it.resultCode, it.resultMsg)); return }
        // GetCertRetryCallback takes the caller's callback as its first argument, unlike most
        // handlers here, which take the activity first.
        startSession(activity, GetCertRetryCallback(callback, activity, certType, phoneNum, departmentNo))
    }

    /**
     * 签名数据
     * @param data 原文数据
     * @param dataFormat 数据格式
     * @param dataType 数据类型明细
     * @param pn 区分参数
     */
    fun signCert(activity: Activity, data: String, dataFormat: String, dataType: String, pn: String, callback: (CertSignResult) -> Unit){
        // Only data and dataType go through the emptiness check, so an empty dataFormat or pn
        // reaches SignCertCallback unchanged.
        validateRequest(activity, data, dataType)?.let { callback(CertSignResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, SignCertCallback(activity, pn, data, dataFormat, dataType, callback))
    }

    /**
     * 证书加密
     * @param data 原文数据
     * @param dataFormat 数据格式
     * @param dataType 数据类型明细
     */
    fun encryptData(activity: Activity, data: String, dataFormat: String, dataType: String, callback: (CertEncryptResult) -> Unit){
        // As with signing, only data and dataType must be non-empty; dataFormat is forwarded
        // unchecked.
        validateRequest(activity, data, dataType)?.let { callback(CertEncryptResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, CertEncryptCallback(activity, data, dataFormat, dataType, callback))
    }

    /**
     *证书解密
     * @param decData 解密的数据
     * @param dataFormat 数据格式
     * @param dataType 数据类型明细
     * @param pn 区分参数
     */
    fun decryptData(activity: Activity, decData: String, dataFormat: String, dataType: String, pn: String,
                    callback: (CertDecryptResult) -> Unit){
        // decData and dataType are the checked values here; pn and dataFormat are not validated.
        validateRequest(activity, decData, dataType)?.let {
            callback(CertDecryptResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, CertDecryptCallback(activity, pn, decData, dataFormat, dataType, callback))
    }

    /**
     * 证书印章
     * @param pn 区分参数
     */
    fun sealCert(activity: Activity, pn: String, callback: (CertSealResult) -> Unit){
        // Only the configuration is validated; pn goes to SealCertCallback as given, even when
        // empty.
        validateRequest(activity)?.let { callback(CertSealResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, SealCertCallback(activity, pn, callback))
    }

    /**
     * 获取部门编号
     */
    fun getDepartmentNo(activity: Activity, callback: (GetDepartmentNoResult) -> Unit){
        // Validation runs, but no session is opened, so this request skips the permission step and
        // goes straight to CertServiceClient.
        validateRequest(activity)?.let { callback(GetDepartmentNoResult(it.resultCode, it.resultMsg)); return }
        // The map is rebuilt on every call, so each request carries a fresh nonce and timestamp
        // along with the cached key, secret and device identifier.
        val params = HashMap<String, String>().apply {
            this["app_key"] = StsCacheUtil.getAppKey(activity)
            this["secret_key"] = StsCacheUtil.getSecretKey(activity)
            this["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            // version and equipment_type are sent only by this request; preprocess sends pn and
            // unique_id instead.
            this["version"] = StsConTable.sdk_version
            this["equipment_type"] = StsConTable.equipment_type
            this["nonce"] = StsBaseUtil.getRandomNumber()
            this["time"] = System.currentTimeMillis().toString()
        }
        CertServiceClient.requestDepartmentNo(activity, params, callback)
    }

    /**
     * 预处理请求
     * @param pn 区分参数
     */
    internal fun preprocess(activity: Activity, pn: String, callback: (PreprocessedResult) -> Unit) {
        // preprocess runs no validateRequest, so module callers must make sure init has run. Any
        // empty cached key or secret goes into the map as an empty string.
        val params = HashMap<String, String>().apply {
            this["app_key"] = StsCacheUtil.getAppKey(activity)
            this["secret_key"] = StsCacheUtil.getSecretKey(activity)
            this["pn"] = pn
            // unique_id comes from getUniqueId, a different cache read from the getUseId value
            // that validateRequest checks.
            this["unique_id"] = StsCacheUtil.getUniqueId(activity)
            this["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            this["nonce"] = StsBaseUtil.getRandomNumber()
            this["time"] = System.currentTimeMillis().toString()
        }
        CertServiceClient.requestPreprocess(activity, params, callback)
    }

    /**
     * 校验服务地址、用户唯一标识、授权码及参数，通过时返回null
     */
    private fun validateRequest(activity: Activity, vararg params: String?): CommonResult? {
        val serviceUrl = StsCacheUtil.getBaseUrl(activity)
        val httpPrefix = if (!TextUtils.isEmpty(serviceUrl) && serviceUrl.length >= 7)
            serviceUrl.substring(0, 7) else ""
        val httpsPrefix = if (!TextUtils.isEmpty(serviceUrl) && serviceUrl.length >= 8)
            serviceUrl.substring(0, 8) else ""
        return when {
            TextUtils.isEmpty(serviceUrl) -> CommonResult(StsCodeTable.rtnCode_url_not_init, "未初始化服务地址")
            !httpPrefix.startsWith("http://", true) &&
                    !httpsPrefix.startsWith("https://", true)-> CommonResult(StsCodeTable.rtnCode_url_error, "服务器地址格式有误")
            // The user id is checked before the keys, so when both are missing the caller sees the
            // user-id code.
            TextUtils.isEmpty(StsCacheUtil.getUseId(activity)) ->
                CommonResult(StsCodeTable.rtnCode_useid_is_empty, "用户唯一标识为空")
            // A missing app key and a missing secret share one result code, so the caller cannot
            // tell which was absent.
            TextUtils.isEmpty(StsCacheUtil.getAppKey(activity)) ||
                    TextUtils.isEmpty(StsCacheUtil.getSecretKey(activity)) ->
                CommonResult(StsCodeTable.rtnCode_key_is_empty, "授权码为空")
            // Each vararg is tested with isNullOrEmpty, so a whitespace-only value such as " "
            // passes. When no varargs are given, any() is false and this branch is never taken.
            params.any { it.isNullOrEmpty()} -> CommonResult(StsCodeTable.rtnCode_no_data, "参数不全或为空")
            else -> null
        }
    }

    //启动事务
    private fun startSession(activity: Activity, callback: (CommonResult) -> Unit) {
        // Every session goes through the permission step first, then CertInfoCallback. The given
        // callback runs only after both, so its result arrives asynchronously.
        PermissionLauncher.instance.startPermission(activity, CertInfoCallback(activity, callback))
    }

    //校验后启动事务
    fun launchSession(activity: Activity, callback: (CommonResult) -> Unit) {
        // This public variant hands the caller the raw CommonResult, both from validation and from
        // the session, without re-wrapping it.
        validateRequest(activity)?.let { callback(it); return }
        startSession(activity, callback)
    }

    //个人信息注册
    fun registerUser(
        activity: Activity,
        stsUserInfo: StsUserInfo,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Validation errors are converted to ApplyCertResult so the registration callback keeps
        // one result type.
        validateRequest(activity)?.let {
            callback(ApplyCertResult(it.resultCode, it.resultMsg))
            return
        }
        startSession(
            activity,
            ApplyCertCallback(activity, stsUserInfo, callback)
        )
    }

    //个人信息提交
    fun submitUserInfo(activity: Activity, stsUserInfo: StsUserInfo, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        // Submitting and updating user info differ only in the handler class: UserRetryHandler
        // here, UserInfoRetryCallback below.
        startSession(activity, UserRetryHandler(activity, stsUserInfo, callback))
    }

    //个人信息更新
    fun updateUserInfo(activity: Activity, stsUserInfo: StsUserInfo, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        startSession(activity, UserInfoRetryCallback(activity, stsUserInfo, callback))
    }

    //企业信息注册
    fun registerCompany(activity: Activity, stsCompanyInfo: StsCompanyInfo, callback: (ApplyCertResult) -> Unit) {
        validateRequest(activity)?.let { callback(ApplyCertResult(it.resultCode, it.resultMsg)); return }
        // An inline lambda replaces a handler class here and decides the outcome from the
        // CommonResult the session delivers.
        startSession(activity) {
            // Only the "certificate does not exist" code leads to an application through
            // CertApplyManager. That call receives the caller's callback directly, so it produces
            // the final result.
            if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist)
                CertApplyManager.requestApplyCert(activity, stsCompanyInfo, callback)
            else
                ApplyCertResult().apply {
                    resultCode = it.resultCode
                    resultMsg = it.resultMsg
                    if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {   //附带本地缓存的证书信息
                        // Cached certificates and certificate info are attached only for the
                        // "certificate exists" code. Other codes leave these fields at their
                        // defaults.
                        signCert = StsCacheUtil.getSignCert(activity)
                        enCert = StsCacheUtil.getEncCert(activity)
                        stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
                    }
                }.run(callback)
        }
    }

    //企业信息提交
    fun submitCompanyInfo(activity: Activity, stsCompanyInfo: StsCompanyInfo, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        // Company submit and update mirror the user-info pair, using CompanyRetryHandler and
        // CompanyInfoCallback.
        startSession(activity, CompanyRetryHandler(activity, stsCompanyInfo, callback))
    }

    //企业信息更新
    fun updateCompanyInfo(activity: Activity, stsCompanyInfo: StsCompanyInfo, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        startSession(activity, CompanyInfoCallback(activity, stsCompanyInfo, callback))
    }

    //raw数据提交
    fun submitSignData(activity: Activity, data: String, dataFormat: String, signData: String, dataType: String, callback: (CommonResult) -> Unit) {
        // data, signData and dataType must be non-empty; dataFormat is not checked.
        validateRequest(activity, data, signData, dataType)?.let { callback(it); return }
        // SignDataCallback receives signData after dataType, an order that differs from this
        // method's parameter list.
        startSession(activity, SignDataCallback(activity, data, dataFormat, dataType, signData, callback))
    }

    //V活信息提交
    fun submitVhInfo(activity: Activity, stsVHInfo: StsVHInfo, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        // The V-info submit, update and register calls follow the same validate-then-session
        // pattern, each with its own handler.
        startSession(activity, VhRetryHandler(activity, stsVHInfo, callback))
    }

    //V活信息更新
    fun updateVhInfo(activity: Activity, stsVHInfo: StsVHInfo, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        startSession(activity, VhInfoRetryCallback(activity, stsVHInfo, callback))
    }

    //V活信息注册
    fun registerVh(activity: Activity, stsVHInfo: StsVHInfo, callback: (ApplyCertResult) -> Unit) {
        validateRequest(activity)?.let { callback(ApplyCertResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, VhApplyCallback(activity, stsVHInfo, callback))
    }

    //上传签章图片的base64
    fun uploadSignImage(activity: Activity, imgBase64: String, callback: (SignImgResult) -> Unit) {
        // Validation errors become SignImgResult, the result type used by every seal-image call.
        validateRequest(activity)?.let { callback(SignImgResult(it.resultCode, it.resultMsg)); return }
        // This goes straight to the permission step without CertInfoCallback, unlike the certificate
        // calls.
        PermissionLauncher.instance.startPermission(activity, ImageUploadCallback(activity, imgBase64, callback))
    }

    //扫码后信息提交
    fun submitScanInfo(activity: Activity, scanInfo: StsScanInfo, callback: (CommonResult) -> Unit) {
        // Scan submission requires six non-empty fields, including ut. handleScan below requires
        // only five, without ut.
        validateRequest(activity, scanInfo.url, scanInfo.qcid, scanInfo.type, scanInfo.flag, scanInfo.pn, scanInfo.ut)?.let { callback(it); return }
        startSession(activity, ScanVerifyCallback(scanInfo, activity, callback))
    }

    //证书登录
    fun loginCert(activity: Activity, data: String, dataFormat: String, dataType: String, pn: String, callback: (CertLoginResult) -> Unit) {
        validateRequest(activity, data, dataType)?.let { callback(CertLoginResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, CertLoginCallback(activity, pn, data, dataFormat, dataType, callback))
    }

    //重置服务
    fun resetService(activity: Activity, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        startSession(activity, RemoteVerifyHandler(activity, callback))
    }

    /**
     * Unlike loadLocalCert, which checks only the user id and returns synchronously, this variant
     * validates the full configuration and delivers the certificate through a session.
     */
    fun getLocalCert(activity: Activity, index: Int, callback: (GetCertResult) -> Unit) {
        validateRequest(activity)?.let { callback(GetCertResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, LocalCertCallback(callback, activity, index))
    }

    //删除内存证书缓存
    fun removeCert(activity: Activity, index: Int, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        // index is forwarded to UpdateStatusCallback without any range check here.
        startSession(activity, UpdateStatusCallback(index, activity, callback))
    }

    //查询签章图片
    fun querySignImage(activity: Activity, callback: (SignImgResult) -> Unit) {
        validateRequest(activity)?.let { callback(SignImgResult(it.resultCode, it.resultMsg)); return }
        // This also skips CertInfoCallback and runs right after the permission step.
        PermissionLauncher.instance.startPermission(activity, DataIdCallback(activity, callback))
    }

    /*
    * 是否开启指纹
    * */
    fun isFingerprintEnabled(activity: Activity): Boolean {
        // This is a direct cache read with no validation; setFingerprint is the validated path
        // that changes the flag.
        return StsCacheUtil.getFingerprintFlag(activity)
    }

     /*
     * 设置指纹开关
     * */
    fun setFingerprint(activity: Activity, isEnabled: Boolean, callback: (CommonResult) -> Unit) {
        // A new CommonResult is built with the same code and message instead of passing the
        // validation result on.
        validateRequest(activity)?.let { callback(CommonResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, PinCheckHandler(activity, callback, isEnabled))
    }

     /*
    * 设置PIN码并注册
    * */
    fun setPinAndRegister(activity: Activity, pin:String, hasCache: Boolean, stsUserInfo: StsUserInfo, callback: (ApplyCertResult) -> Unit) {
        // pin goes through the emptiness check first, so an empty PIN reports the
        // incomplete-parameter code rather than the PIN format code.
        validateRequest(activity, pin)?.let { callback(ApplyCertResult(it.resultCode, it.resultMsg)); return }
        //pin码6位数字验证
        if (pin.length != 6 || !Pattern.matches("^\\d{6}$", pin))
        {
            // Both the length check and Pattern.matches, which must match the whole string,
            // require exactly six ASCII digits. "12345" and "12a456" both end here.
            callback(ApplyCertResult(StsCodeTable.rtnCode_pin_num_error, "PIN码格式错误"))
            return
        }
        // hasCache and stsUserInfo are passed through unchanged for BiometricApplyCallback to use
        // after the session starts.
        startSession(activity, BiometricApplyCallback(activity, pin, hasCache, stsUserInfo, callback))
    }

    /*
    * 签章图片预览
    * */
    fun previewSignImage(activity: Activity, setting: StsSignImgSetting?, callback: (SignImgResult) -> Unit) {
        // The preview runs no validation, so it can run before init; setting may be null.
        PermissionLauncher.instance.startPermission(activity, SignatureCallback(activity, setting, callback))
    }

    /*
    * 上传签章图片
    * */
    fun signImage(activity: Activity, setting: StsSignImgSetting?, callback: (SignImgResult) -> Unit) {
        // setting may be null and is passed on as is.
        validateRequest(activity)?.let { callback(SignImgResult(it.resultCode, it.resultMsg)); return }
        // Validated like the session calls, but it runs after the permission step only, without
        // CertInfoCallback.
        PermissionLauncher.instance.startPermission(activity, SignImageCallback(activity, callback, setting))
    }

    /*
    * 上传签章图片
    * */
    fun signImageWithSetting(activity: Activity, setting: StsSignImgSetting?, callback: (SignImgResult) -> Unit) {
        // The handler here takes setting before callback, the reverse of SignImageCallback's
        // argument order.
        validateRequest(activity)?.let { callback(SignImgResult(it.resultCode, it.resultMsg)); return }
        // Same flow as signImage, but handled by SignImgSettingCallback.
        PermissionLauncher.instance.startPermission(activity, SignImgSettingCallback(activity, setting, callback))
    }

    /*
    * pk请求
    * */
    fun cachePk(activity: Activity, pn: String, callback: (PKCacheResult) -> Unit) {
        // cachePk and queryPk run the same checks and differ only in the handler,
        // PkCacheInitCallback versus PkCacheCallback.
        validateRequest(activity)?.let { callback(PKCacheResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, PkCacheInitCallback(activity, pn, callback))
    }

    /*
    * 查询pk
   * */
    fun queryPk(activity: Activity, pn: String, callback: (PKCacheResult) -> Unit) {
        validateRequest(activity)?.let { callback(PKCacheResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, PkCacheCallback(activity, pn, callback))
    }

    fun applyCertByQr(activity: Activity, qrData: String, callback: (ApplyCertResult) -> Unit) {
        // An empty qrData fails this validation before the content check below runs.
        validateRequest(activity, qrData)?.let { callback(ApplyCertResult(it.resultCode, it.resultMsg)); return }
        // The QR text must contain the cached service URL and a backslash, so a code for another
        // server, or one without its qcid segment, is rejected with 10512.
        if (!qrData.contains(StsCacheUtil.getBaseUrl(activity)) || !qrData.contains("\\")) {
            callback(ApplyCertResult(StsCodeTable.rtnCode_qr_code_error, "二维码错误"))
            return
        }
        // For qrData of the form "<baseUrl>\qcid=ABC", split("\\") on a literal backslash gives
        // ["<baseUrl>", "qcid=ABC"], and the text after the first "=" is "ABC". If that segment
        // has no "=", indexOf returns -1 and the whole segment is kept; a trailing backslash gives
        // an empty qcid.
        val qcid = qrData.split("\\")[1].run { substring(indexOf("=") + 1) }
        startSession(activity, QcidCallback(activity, qcid, callback))
    }

    fun handleScan(activity: Activity, scanInfo: StsScanInfo, callback: (CommonResult) -> Unit) {
        // Same field checks as submitScanInfo except ut. ScanRetryHandler takes scanInfo before
        // the activity.
        validateRequest(activity, scanInfo.url, scanInfo.qcid, scanInfo.type, scanInfo.flag, scanInfo.pn)
            ?.let { callback(it); return }
        startSession(activity, ScanRetryHandler(scanInfo, activity, callback))
    }

    fun fetchDeviceStatus(activity: Activity, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        // Device status and QR code fetches validate the configuration only and then leave the
        // work to their handlers.
        startSession(activity, DeviceStatusHandler(activity, callback))
    }

    fun fetchQrCode(activity: Activity, callback: (GetQRCodeResult) -> Unit) {
        // Validation errors are re-wrapped as GetQRCodeResult.
        validateRequest(activity)?.let { callback(GetQRCodeResult(it.resultCode, it.resultMsg)); return }
        startSession(activity, QrCodeCallback(activity, callback))
    }

    /**
     * 初始化服务地址、授权码（应用启动时调用）
     */
    fun init(context: Context, baseUrl: String, appKey: String, secretKey: String) {
        // The values are stored without any checks. A malformed URL only surfaces later, when
        // validateRequest runs on a call.
        StsCacheUtil.setBaseUrl(context, baseUrl)
        StsCacheUtil.setAppKey(context, appKey)
        StsCacheUtil.setSecretKey(context, secretKey)
    }

    //设置用户唯一标识
    fun initUseId(context: Context, useId: String) = StsCacheUtil.setUseId(context, useId)

    //本地证书是否存在
    fun isLocalCertExist(context: Context): Boolean = StsCacheUtil.isCertExist(context)

    //设备标识
    fun getDeviceID(context: Context): String = StsBaseUtil.getDeviceIdentification(context)

    //清除本地证书：无证书时为10502
    fun clearCert(context: Context): CommonResult {
        // clearCert is synchronous and skips validateRequest. The cache is cleared only when a
        // certificate exists, otherwise the not-exist code is returned.
        if (!StsCacheUtil.isCertExist(context)) return CommonResult(StsCodeTable.rtnCode_cert_not_exist, "证书不存在或已损坏")
        StsCacheUtil.clearCache(context)
        return CommonResult(StsCodeTable.rtnCode_success, "成功")
    }

    //修改PIN码
    fun modifyPIN(activity: Activity, callback: (CommonResult) -> Unit) {
        validateRequest(activity)?.let { callback(it); return }
        // ModifyPinCallback receives only the activity and callback; no PIN is passed in from
        // here.
        startSession(activity, ModifyPinCallback(activity, callback))
    }
}
