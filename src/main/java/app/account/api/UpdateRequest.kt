package app.account.api

import android.os.Build
import android.text.TextUtils
import app.callback.UpdateCallback
import app.cert.CacheRepository
import app.cert.HashUtils
import app.network.ApiEndpoints
import app.network.HttpRequester
import app.network.ResultCallback
import com.ixnetia.ecs.personal.beans.UpdateInfo
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

object UpdateRequest {
    /**
     * Sends device, push and version details, then reports either an UpdateInfo or an error code.
     */
    fun requestUpdate(mvpView: UpdateCallback, phoneNum: String) {
        val params: MutableMap<String, String> = HashMap()
        params["appKey"] = "YOUR_APP_KEY"
        params["version"] = 82.toString()
        params["registrationId"] = CacheRepository.getCacheValue("pushIdTencent")
        params["registrationId_xm"] = CacheRepository.getCacheValue("pushIdXiaomi")
        params["equipmentId"] = HashUtils.getDeviceId()
        params["equipmentType"] = "android"
        params["equipmentBrand"] = Build.BRAND
        params["equipmentModel"] = Build.MODEL
        params["equipmentDetailModel"] = Build.DEVICE
        params["equipmentVersion"] = Build.VERSION.RELEASE
        // An empty carrier is still sent and signed.
        params["carrier"] = ""
        params["phone"] = phoneNum
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["signature"] = HashUtils.signParams(params)

        HttpRequester.post(params, ApiEndpoints.versionUrl, object : ResultCallback {
            override fun onSuccess(json: String) {
                try {
                    val `object` = JSONObject(json)
                    // A missing rtnCode becomes 0, which is reported through onUpdateError with
                    // the message, or an empty one.
                    val code = if (`object`.has("rtnCode")) `object`.getInt("rtnCode") else 0
                    val msg = if (`object`.has("rtnMsg")) `object`.getString("rtnMsg") else ""

                    // 365 is handled the same as 200. The code is passed to onUpdate so the view
                    // can tell the two apart.
                    if (code == 200 || code == 365) {
                        val fileSize = if (`object`.has("fileSize")) `object`.getLong("fileSize") else 0L
                        val md5Hash = if (`object`.has("md5Hash")) `object`.getString("md5Hash") else ""
                        // The full package's size and hash are required even for a patch update,
                        // because they are set on the info in every case.
                        if (TextUtils.isEmpty(md5Hash) || fileSize == 0L) {
                            mvpView.onUpdateError(1, "服务数据异常")
                            return
                        }
                        val upTime = if (`object`.has("time")) `object`.getString("time") else ""
                        val version = if (`object`.has("versionName")) `object`.getString("versionName") else ""

                        //更新的内容
                        var newContent = ""
                        if (`object`.has("content")) {
                            val contentArray = `object`.getJSONArray("content")
                            val buffer = StringBuilder()
                            for (i in 0 until contentArray.length()) {
                                // Every line ends with a newline, so ["a","b"] becomes "a\nb\n".
                                buffer.append(contentArray.getString(i)).append("\n")
                            }
                            newContent = buffer.toString()
                        }
                        var patchSize: Long = 0
                        var patchMd5Hash = ""
                        var patchUrl = ""
                        var patchMD5 = ""
                        var patchLength: Long = 0
                        /**
                         * 升级类型 1：全量包   2：补丁包
                         */
                        var updateType = if (`object`.has("updateType")) `object`.getInt("updateType") else 0
                        if (updateType == 2 && `object`.has("patchInfo")) {
                            val goalObject = `object`.getJSONObject("patchInfo")
                            val version = if (goalObject.has("version")) goalObject.getInt("version") else 0
                            //补丁须匹配当前版本
                            if (82 == version) {
                                patchSize = if (goalObject.has("fileSize")) goalObject.getLong("fileSize") else 0
                                patchMd5Hash = if (goalObject.has("md5Hash")) goalObject.getString("md5Hash") else ""
                                patchUrl = if (goalObject.has("patchURL")) goalObject.getString("patchURL") else ""
                                patchMD5 = if (goalObject.has("hash")) goalObject.getString("hash") else ""
                                patchLength = if (goalObject.has("size")) goalObject.getLong("size") else 0
                            }
                        }
                        val info = UpdateInfo()
                        // Any missing patch field falls back to the full package. Since the fields
                        // stay empty unless a matching type 2 patch was read, any other
                        // updateType, including 0, also becomes 1 here.
                        if (TextUtils.isEmpty(patchUrl) || TextUtils.isEmpty(patchMD5)
                                || patchLength == 0L || TextUtils.isEmpty(patchMd5Hash) || patchSize == 0L) {
                            updateType = 1
                        }
                        when (updateType) {
                            1 -> {
                                info.setUpdateType(updateType)
                            }
                            2 -> {
                                info.setUpdateType(updateType)
                                // patchInfo's fileSize and md5Hash describe the installed apk. Its
                                // size and hash describe the patch file itself.
                                info.setOldApkSize(patchSize)
                                info.setOldApkMD5(patchMd5Hash)
                                info.setPatchSize(patchLength)
                                info.setPatchMD5(patchMD5)
                                info.setPatchURL(patchUrl)
                            }
                        }

                        info.setNewApkSize(fileSize)
                        info.setNewApkMD5(md5Hash)
                        info.setVersionName(version)
                        info.setContent(newContent)
                        info.setUpDateTime(upTime)

                        mvpView.onUpdate(code, info)
                    } else {
                        mvpView.onUpdateError(code, msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Parse and network failures both report code 1.
                    mvpView.onUpdateError(1, "服务数据异常")
                }
            }

            override fun onError(msg: String) {
                mvpView.onUpdateError(1, msg)
            }
        })
    }
}
