/*
 * Wraps StsApi certificate calls with fixed settings so that screens don't have to repeat them.
 * Each method passes on the activity or context and the caller's callback. Some also add a
 * constant: the signature-image setting, the "default" argument for signing and login, or a user
 * record built from the logged-in user. Only hasLocalCert, clearLocalCert, isFingerprintOpen and
 * getCurrentUser return a value directly. buildStsUserInfo reads App.instance.userInfo, so with
 * nobody logged in, resetPin and applyPersonalCert send a blank name, card number and phone.
 */
package app.cert

import android.app.Activity
import android.content.Context
import android.graphics.Color
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.sts.api.StsApi
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.models.StsUserInfo

object CertService {

    // 尝试延期证书
    fun postponeCert(activity: BaseActivity) {
        // Result code 1 counts as success and any other code as failure; either way the user is
        // asked to act again, because the original operation is not repeated here.
        StsApi.resetService(activity, object : (CommonResult) -> Unit {
            override fun invoke(commonResult: CommonResult) {
                if (commonResult.resultCode == 1) {
                    activity.showMessageDialog("您的数字证书已过期，自动延期成功，请再操作一次！")
                } else {
                    activity.showMessageDialog("您的数字证书已过期，自动延期失败，请重试！")
                }
            }
        })
    }

    // 判断是否已安装证书
    fun hasLocalCert(context: Context): Boolean {
        return StsApi.isLocalCertExist(context)
    }

    // 获取签名图片，若未设置则进行设置
    fun getOrCreateSignImage(activity: Activity, callback: (SignImgResult) -> Unit) {
        // All three signature-image methods pass the same StsSignImgSetting(1, 16f, 0,
        // Color.BLACK), so change them together to keep the images consistent.
        StsApi.signImage(
            activity,
            StsSignImgSetting(1, 16f, 0, Color.BLACK),
            callback
        )
    }

    // 绘制签名界面,对证书签章图片进行编辑
    fun getSignImageFromDrawingBoard(activity: Activity, callback: (SignImgResult) -> Unit) {
        StsApi.previewSignImage(
            activity,
            StsSignImgSetting(1, 16f, 0, Color.BLACK), callback
        )
    }

    // PIN码修改
    fun modifyPin(activity: Activity, callback: (CommonResult) -> Unit) {
        StsApi.modifyPIN(activity, callback)
    }

    // 重置PIN码
    fun resetPin(activity: Activity, callback: (CommonResult) -> Unit) {
        // The reset goes through submitUserInfo with the identity built by buildStsUserInfo.
        StsApi.submitUserInfo(activity, buildStsUserInfo(), callback)
    }

    // 设置签名图片
    fun setSignImageWithDrawingBoard(activity: Activity, callback: (SignImgResult) -> Unit) {
        StsApi.signImageWithSetting(
            activity,
            StsSignImgSetting(1, 16f, 0, Color.BLACK), callback
        )
    }

    // 申请数字证书
    fun applyPersonalCert(activity: Activity, callback: (ApplyCertResult) -> Unit) {
        StsApi.registerUser(activity, buildStsUserInfo(), callback)
    }

    // 签名
    fun signData(
        activity: Activity,
        source: String, dataType: String, pn: String,
        callback: (CertSignResult) -> Unit
    ) {
        // "default" is fixed for the argument between source and dataType, and loginWithCert
        // passes the same value.
        StsApi.signCert(activity, source, "default", dataType, pn, callback)
    }

    // 证书登录
    fun loginWithCert(
        activity: Activity,
        source: String, dataType: String, pn: String,
        callback: (CertLoginResult) -> Unit
    ) {
        StsApi.loginCert(activity, source, "default", dataType, pn, callback)
    }

    // 获取证书
    fun requestCert(activity: Activity, callback: (GetCertResult) -> Unit) {
        StsApi.getLocalCert(activity, 1, callback)
    }

    // 证书签章
    fun sealDocument(activity: Activity, pn: String, callback: (CertSealResult) -> Unit) {
        StsApi.sealCert(activity, pn, callback)
    }

    // 清除缓存
    fun clearPkCache(activity: Activity, pn: String, callback: (PKCacheResult) -> Unit) {
        StsApi.queryPk(activity, pn, callback)
    }

    // 清除证书
    fun clearLocalCert(context: Context): CommonResult {
        // Runs synchronously and hands back StsApi's result as it is.
        return StsApi.clearCert(context)
    }

    // 当前用户信息
    fun getCurrentUser() : UserInfo? {
        return App.instance.userInfo
    }

    // 指纹状态
    fun isFingerprintOpen(activity: Activity): Boolean {
        return StsApi.isFingerprintEnabled(activity)
    }

    // 开启指纹
    fun setFingerprintEnabled(activity: Activity, enabled: Boolean, callback: (CommonResult) -> Unit) {
        StsApi.setFingerprint(activity, enabled, callback)
    }

    // 构建 StsUserInfo 对象
    fun buildStsUserInfo(): StsUserInfo {
        val user = StsUserInfo()
        // Each field calls getCurrentUser separately, and a missing user or a null field becomes
        // "".
        user.userName = getCurrentUser()?.idCardName ?: ""
        user.cardNum = getCurrentUser()?.idCardNum ?: ""
        // Every request uses the fixed card type "00".
        user.cardType = "00"
        user.phoneNum = getCurrentUser()?.phoneNum ?: ""
        return user
    }
}
