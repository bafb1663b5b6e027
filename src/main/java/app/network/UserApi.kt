/*
 * Sends signed user requests for real-name certification, user info and cached tokens, and turns
 * each JSON reply into a (code, message) call on a listener. Each public method fills a parameter
 * map, signs it last and posts it through HttpRequester. A private callback class then hides the
 * loading dialog and reads rtnCode and rtnMsg. On the info and token paths, codes 403 and 411 post
 * a LoginEvent asking for auto-logout instead of calling the listener. Network errors and replies
 * that cannot be parsed reach the listener as code -1.
 */
package app.network

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import app.cert.HashUtils
import app.cert.LoadingDialog
import com.ixnetia.sts.util.StsToastUtil
import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.greendao.UserInfo
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

object UserApi {

    /**
     * 验证并完成实名认证
     * @param activity : 展示对话框的Activity
     * @param signCert : 签名证书
     * @param phoneNum : 手机号
     * @param agree : 是否同意
     */
    fun authenticate(activity: Activity, signCert: String, phoneNum: String, agree: String, listener: (code: Int, msg: String) -> Unit) {
        showLoading(activity, "上传结果中···")
        val params = HashMap<String, String>().apply {
            put("appKey", "YOUR_APP_KEY")
            put("signCert", signCert)
            put("version", 82.toString())
            put("phone", phoneNum)
            put("agree", agree)
            put("equipmentId", HashUtils.getDeviceId())
            put("equipmentType", "android")
            put("nonce", HashUtils.generateRandomNumber())
            put("time", System.currentTimeMillis().toString())
            // The signature is put last, so signParams receives the map with every other pair
            // already in it. A pair added after this line would not be in the map it was given.
            put("signature", HashUtils.signParams(this))
        }
        // CertCallback keeps the activity, phone and certificate so that a 401 reply can re-run
        // this method with the agree value set to "agree".
        HttpRequester.post(params, ApiEndpoints.threeGradeUrl, CertCallback(activity, phoneNum, signCert, listener))
    }

    /**
     * 查询用户信息
     */
    fun queryUserInfo(activity: Activity?, phoneNum: String, listener: (code: Int, msg: String) -> Unit) {
        // The activity may be null. In that case no dialog is shown, and UserInfoCallback likewise
        // skips hiding it and all of its toasts.
        activity?.apply { showLoading(this, "查询信息") }
        val params = HashMap<String, String>().apply {
            put("appKey", "YOUR_APP_KEY")
            put("version", 82.toString())
            put("phone", phoneNum)
            put("equipmentId", HashUtils.getDeviceId())
            put("equipmentType", "android")
            put("nonce", HashUtils.generateRandomNumber())
            put("time", System.currentTimeMillis().toString())
            put("signature", HashUtils.signParams(this))
        }
        HttpRequester.post(params, ApiEndpoints.infoUrl, UserInfoCallback(activity, phoneNum, listener))
    }

    /**
     * 提交token数据
     */
    fun submitCachedToken(activity: Activity, phoneNum: String, token: String, tokenTime: String, pn: String, listener: (code: Int, msg: String) -> Unit) {
        showLoading(activity, "查询信息")
        val params = HashMap<String, String>().apply {
            put("appKey", "YOUR_APP_KEY")
            put("version", 82.toString())
            put("phone", phoneNum)
            put("token", token)
            // phone_info and equipmentId both carry the same device id.
            put("phone_info", HashUtils.getDeviceId())
            put("token_time", tokenTime)
            put("pn", pn)
            put("equipmentId", HashUtils.getDeviceId())
            put("equipmentType", "android")
            put("nonce", HashUtils.generateRandomNumber())
            put("time", System.currentTimeMillis().toString())
            put("signature", HashUtils.signParams(this))
        }
        // TokenCallback keeps only the listener, so this path shows no toast for any outcome.
        HttpRequester.post(params, ApiEndpoints.cacheTokenUrl, TokenCallback(listener))
    }

    private class TokenCallback(private val listener: (code: Int, msg: String) -> Unit) : ResultCallback {

        override fun onSuccess(resp: String) {
            // The dialog is hidden before parsing, so it closes on every reply, including one that
            // fails to parse.
            hideLoading()
            try {
                val json = JSONObject(resp)
                val code = json.getInt("rtnCode")
                val msg = json.getString("rtnMsg")
                // Codes 403 and 411 end here with a LoginEvent marked for auto-logout and refresh,
                // and the listener is not called for them.
                if (code == 403 || code == 411) {
                    val info = LoginEvent()
                    info.autoLogout = true
                    info.refreshInfo = true
                    EventBus.getDefault().post(info)
                } else {
                    listener(code, msg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                listener(-1, "服务数据异常")
            }
        }

        override fun onError(msg: String) {
            hideLoading()
            listener(-1, msg)
        }

    }

    private class UserInfoCallback(
        private val activity: Activity?,
        private val phoneNum: String,
        private val listener: (code: Int, msg: String) -> Unit
    ) : ResultCallback {

        override fun onSuccess(resp: String) {
            activity?.apply { hideLoading() }
            try {
                val json = JSONObject(resp)
                val code = json.getInt("rtnCode")
                val msg = json.getString("rtnMsg")
                // On 200 the userInfo object must hold idCard, userName and grade. If any of them
                // is missing, a JSONException is thrown, and the catch reports -1.
                if (code == 200) {
                    val data = json.getJSONObject("userInfo")
                    val idCardNum = data.getString("idCard")
                    val idCardName = data.getString("userName")
                    val grade = data.getInt("grade")
                    val user = UserInfo().apply {
                        // The label this@UserInfoCallback is needed because, inside apply, the
                        // bare name phoneNum refers to the UserInfo property.
                        phoneNum = this@UserInfoCallback.phoneNum
                        this.idCardNum = idCardNum
                        this.idCardName = idCardName
                        this.grade = grade
                        loginStatus = true
                    }
                    // The record, marked as logged in, goes to updateUserInfo before the listener
                    // is told.
                    App.instance.updateUserInfo(user)
                    listener(code, msg)
                } else if (code == 403 || code == 411) {
                    // This toast is skipped when the activity is null, but the LoginEvent is
                    // posted either way.
                    activity?.apply { showToastMessage(this, msg) }
                    val info = LoginEvent()
                    info.autoLogout = true
                    info.refreshInfo = true
                    EventBus.getDefault().post(info)
                } else {
                    activity?.apply { showToastMessage(this, msg) }
                    listener(code, msg)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                activity?.apply { showToastMessage(this, "服务数据异常") }
                listener(-1, "服务数据异常")
            }
        }

        override fun onError(msg: String) {
            activity?.apply {
                hideLoading()
                showToastMessage(this, msg)
            }
            listener(-1, msg)
        }

    }

    private class CertCallback(
        private val activity: Activity,
        private val phoneNum: String,
        private val signCert: String,
        private val listener: (code: Int, msg: String) -> Unit
    ) : ResultCallback {

        override fun onSuccess(resp: String) {
            hideLoading()
            try {
                val json = JSONObject(resp)
                val code: Int = json.getInt("rtnCode")
                val msg: String = json.getString("rtnMsg") ?: ""
                // Outcomes by rtnCode: 200 refreshes user info and calls the listener. 401 asks
                // the user before doing anything. Any other code follows the same steps as 200, so
                // the caller has to tell success from failure by the code itself.
                when (code) {
                    200 -> {
                        refreshUserInfo(activity, phoneNum)
                        listener(code, msg)
                    }
                    // Choosing "no" only runs refreshUserInfo, so the listener is not called.
                    // Choosing "yes" sends authenticate again with agree set to "agree", and its
                    // new CertCallback reports to the same listener.
                    401 -> AlertDialog.Builder(activity)
                        .setTitle("提示")
                        .setMessage("您已在其他设备做过实名认证,如果在本设备继续做实名认证,其他设备将解绑")
                        .setNegativeButton("否") { _, _ -> refreshUserInfo(activity, phoneNum) }
                        .setPositiveButton("是") { _, _ -> authenticate(activity, signCert, phoneNum, "agree", listener) }
                        .create().show()
                    else -> {
                        refreshUserInfo(activity, phoneNum)
                        listener(code, msg)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // Because a parse failure returns before refreshUserInfo, no LoginEvent follows
                // it.
                listener(-1, "服务数据异常")
            }
        }

        override fun onError(msg: String) {
            hideLoading()
            listener(-1, msg)
        }

    }


    private fun showToastMessage(context: Context, message: CharSequence) {
        StsToastUtil.showToastShortTime(context, message)
    }

    private fun showLoading(activity: Activity, msg: String) {
        LoadingDialog.show(activity, msg, false, null)
    }

    /**
     * The LoginEvent with refreshInfo set is posted whenever UserInfoCallback calls its listener.
     * That covers every reply except codes 403 and 411, which post their own auto-logout event
     * instead.
     */
    private fun refreshUserInfo(activity: Activity, phoneNum: String) {
        queryUserInfo(activity, phoneNum) { _, _ ->
            val info = LoginEvent()
            info.refreshInfo = true
            EventBus.getDefault().post(info)
        }
    }

    /**
     * dismiss takes no activity, so a callback can close the dialog without holding one. This is
     * why TokenCallback and CertCallback can call it directly.
     */
    private fun hideLoading() {
        LoadingDialog.dismiss()
    }

}
