/*
 * Builds each server endpoint URL by appending a fixed path to the value of
 * StsCacheUtil.getBaseUrl for the given Context. Nothing is cached here: the base URL is read
 * again on every call, so a base URL changed through StsCacheUtil applies to the next URL built.
 * Paths fall under several prefixes (sdk, sdk2, sdk3, userApi, untieApi, msgApi, config, certSign,
 * certSeal). Only some of them end in ".action", so each suffix must be copied exactly as written.
 */
package com.ixnetia.sts.callback

import android.content.Context
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Stateless singleton, so every function below can be called from any thread without setup.
 */
object ApiUrls {
    // 发送短信
    fun smsSendUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/msgApi/smsSend"

    /**
     * Goes under userApi and has no ".action" suffix, like the other userApi, msgApi and untieApi
     * paths.
     */
    fun bankVerifyUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/userApi/bankVerify"

    // 申请证书
    fun certApplyUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk2/certApply.action"

    // 更新证书状态
    fun certStatusUpdateUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certStatusUpdate.action"

    // PKI解密
    fun certDecryptUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certDecrypt.action"

    // PKI加密
    fun certEncryptUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certEncrypt.action"

    // 证书登录
    fun certLoginUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk2/certLogin.action"

    // 证书延期
    fun certPostponeUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certPostpone.action"

    // 证书签名
    fun certSignUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certSign.action"

    // 更新证书
    fun certUpdateUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certUpdate.action"

    // 证书验签
    fun certVerifyUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certVerify.action"

    /**
     * Only checkCertUrl and configInfoUrl use the config prefix rather than an sdk one.
     */
    fun checkCertUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/config/checkCert.action"

    fun entAndBankVerifyUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/userApi/entAndBankVerify"

    /**
     * The sdk3 prefix is shared only with deptInfoUrl.
     */
    fun certDownUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk3/certDown.action"

    // 查询证书
    fun certQueryUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certQuery.action"

    /**
     * The certSign prefix also appears in recCertSignUrl, which uses a different action name.
     */
    fun certAndPicOrSignUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/certSign/getCertAndPicOrSign.action"

    // 人脸认证
    fun faceVerifyUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/userApi/faceVerify"

    // 获取机构信息
    fun deptInfoUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk3/getDeptInfo.action"

    // 获取二维码
    fun qrcodeUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/untieApi/getQrcode"

    // 缓存私钥
    fun cachePriKeyUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk2/cachePriKey.action"

    // 公安实名认证
    fun policeVerifyUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/userApi/policeVerify"

    // 获取配置信息
    fun configInfoUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/config/getConfigInfo.action"

    // 证书重置密码
    fun certPasswordResetUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certPasswordReset.action"

    /**
     * The path is the same as certPasswordResetResult2Url except for the trailing "2", so pick
     * carefully between the two.
     */
    fun certPasswordResetResultUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certPasswordResetResult.action"

    fun certPasswordResetResult2Url(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/sdk/certPasswordResetResult2.action"

    // 解绑手机号
    fun untiePhoneUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/untieApi/untiePhone"

    /**
     * The action name is the same as in recCertSignUrl, but the prefix here is certSeal, not
     * certSign.
     */
    fun recCertSealUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/certSeal/recCertAndPicOrSign.action"

    /**
     * Differs from recCertSealUrl only in its certSign prefix.
     */
    fun recCertSignUrl(ctx: Context): String =
        StsCacheUtil.getBaseUrl(ctx) + "/sjd/certSign/recCertAndPicOrSign.action"
}
