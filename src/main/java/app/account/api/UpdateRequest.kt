/*
 * Asks the server whether a newer app build exists and turns the JSON reply into an UpdateInfo for
 * an UpdateCallback. The request carries push registration ids from CacheRepository, device build
 * details and the phone number, and is signed after every other field is set. Optional reply
 * fields are read behind has() guards and fall back to empty or zero, so only malformed JSON or a
 * wrongly typed value reaches the catch block. A patch update survives only when the reply asks
 * for one, every patch field is present and the patch version matches the version sent. Otherwise
 * the result is a full package update.
 */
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
     * No start or finish progress calls are made. The callback only ever receives onUpdate or
     * onUpdateError.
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
        params["carrier"] = ""
        params["phone"] = phoneNum
        params["nonce"] = HashUtils.generateRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        // Signed last so that every field above, including the empty carrier, is in the map passed
        // to signParams.
        params["signature"] = HashUtils.signParams(params)

        HttpRequester.post(params, ApiEndpoints.versionUrl, object : ResultCallback {
            override fun onSuccess(json: String) {
                try {
                    val jsonObject = JSONObject(json)
                    // A missing rtnCode defaults to 0, which matches neither accepted code. Such a
                    // reply goes to onUpdateError with code 0 and the message, which is empty if
                    // rtnMsg is missing as well.
                    val code = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 0
                    val msg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else ""

                    // Both codes produce an UpdateInfo. The code itself is passed on to onUpdate
                    // so the caller can tell them apart.
                    if (code == 200 || code == 365) {
                        val fileSize = if (jsonObject.has("fileSize")) jsonObject.getLong("fileSize") else 0L
                        val md5Hash = if (jsonObject.has("md5Hash")) jsonObject.getString("md5Hash") else ""
                        // The full package size and hash are required even when a patch is
                        // offered. Without them the reply is reported as error code 1 rather than
                        // as an update.
                        if (TextUtils.isEmpty(md5Hash) || fileSize == 0L) {
                            mvpView.onUpdateError(1, "服务数据异常")
                            return
                        }
                        val upTime = if (jsonObject.has("time")) jsonObject.getString("time") else ""
                        val version = if (jsonObject.has("versionName")) jsonObject.getString("versionName") else ""

                        //更新的内容
                        var newContent = ""
                        if (jsonObject.has("content")) {
                            val contentArray = jsonObject.getJSONArray("content")
                            val buffer = StringBuilder()
                            // Each entry is followed by a line break, including the last. Entries
                            // a and b become a, a line break, b, and a final line break.
                            for (i in 0 until contentArray.length()) {
                                buffer.append(contentArray.getString(i)).append("\n")
                            }
                            newContent = buffer.toString()
                        }
                        var oldApkSize: Long = 0
                        var oldApkMD5 = ""
                        var patchUrl = ""
                        var patchMD5 = ""
                        var patchSize: Long = 0
                        /**
                         * 升级类型 1：全量包   2：补丁包
                         */
                        var updateType = if (jsonObject.has("updateType")) jsonObject.getInt("updateType") else 0
                        if (updateType == 2 && jsonObject.has("patchInfo")) {
                            val patchInfo = jsonObject.getJSONObject("patchInfo")
                            val patchVersion = if (patchInfo.has("version")) patchInfo.getInt("version") else 0
                            //补丁须匹配当前版本
                            if (82 == patchVersion) {
                                oldApkSize = if (patchInfo.has("fileSize")) patchInfo.getLong("fileSize") else 0
                                oldApkMD5 = if (patchInfo.has("md5Hash")) patchInfo.getString("md5Hash") else ""
                                patchUrl = if (patchInfo.has("patchURL")) patchInfo.getString("patchURL") else ""
                                patchMD5 = if (patchInfo.has("hash")) patchInfo.getString("hash") else ""
                                patchSize = if (patchInfo.has("size")) patchInfo.getLong("size") else 0
                            }
                        }
                        val info = UpdateInfo()
                        // If any one of the five patch values is empty or zero, the whole patch is
                        // dropped. For example, patchSize 0 with a valid URL and hashes still
                        // gives updateType 1, and none of the patch setters run.
                        if (TextUtils.isEmpty(patchUrl) || TextUtils.isEmpty(patchMD5)
                                || patchSize == 0L || TextUtils.isEmpty(oldApkMD5) || oldApkSize == 0L) {
                            updateType = 1
                        }
                        // Only 1 or 2 can reach this point. The new-package fields below are set
                        // in both cases.
                        when (updateType) {
                            1 -> {
                                info.setUpdateType(updateType)
                            }
                            2 -> {
                                info.setUpdateType(updateType)
                                info.setOldApkSize(oldApkSize)
                                info.setOldApkMD5(oldApkMD5)
                                info.setPatchSize(patchSize)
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
                    mvpView.onUpdateError(1, "服务数据异常")
                }
            }

            // Transport errors use code 1, the same code as local parse and validation errors, so
            // the caller cannot tell them apart by code alone.
            override fun onError(msg: String) {
                mvpView.onUpdateError(1, msg)
            }
        })
    }
}
