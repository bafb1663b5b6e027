/*
 * Updates the app to a newer APK, either by downloading the whole package or by downloading a
 * binary patch and applying it to the installed APK through a native bspatch call. A bound client
 * calls startUpdate on the binder. That call reuses an already downloaded APK if its digest and
 * size match the UpdateInfo, and otherwise hands off to handleUpdate, which picks the full or the
 * delta path. Downloads run through the system DownloadManager, and the receiver registered in
 * onCreate picks up completion and uses updateType to decide whether the finished file is the full
 * APK or the patch. The current UpdateInfo and the three file paths are fields shared by the
 * binder, the receiver and the helpers, so startUpdate must run before a completion broadcast can
 * do anything.
 */
package com.ixnetia.ecs.personal.service

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.ixnetia.bspatch.jni.NativeLoader
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.sts.R
import app.network.ApiEndpoints
import app.cert.FileLogger
import app.cert.HashUtils
import com.ixnetia.sts.util.StsToastUtil
import java.io.File
import java.io.IOException
import java.util.Locale

class DownloadAppService : Service() {

    /**
     * The single binder instance handed to every client that binds.
     */
    private val binder = DownloadAppBinder()
    private var downloadManager: DownloadManager? = null
    /**
     * Set by startUpdate; while it is null the receiver ignores completion broadcasts.
     */
    private var updateInfo: UpdateInfo? = null
    /**
     * Filled only on the delta path, once the installed APK is found, and read by bspatch as the
     * patch source.
     */
    private var oldApkPath = ""
    /**
     * Rebuilt on each startUpdate; it is both the full-download destination and the bspatch
     * output.
     */
    private var newApkPath = ""
    /**
     * Set in handleUpdate only when the installed APK matches, before any patch download or patch
     * application.
     */
    private var patchPath = ""

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The receiver stays registered for the service's whole lifetime and is unregistered in
        // onDestroy. It does not look at the download id, so any completion broadcast it gets is
        // treated as this service's current download.
        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        // With an app name of "Foo" the files become Foo.apk and Foo.patch; they are stored in the
        // companion object.
        val appName = resources.getString(R.string.app_name)
        newApkName = appName + ".apk"
        patchName = appName + ".patch"
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    /**
     * Created lazily on its first use, which is the registerReceiver call in onCreate.
     */
    private val receiver: DownloadAppBroadcastReceiver by lazy { DownloadAppBroadcastReceiver() }

    @Throws(IOException::class)
    private fun grantApkPermission() {
        // Makes the downloaded APK readable by other users (mode 644); an IOException here is
        // logged and installation continues.
        val cmd = arrayOf("chmod", "644", newApkPath)
        val runtime = Runtime.getRuntime()
        runtime.exec(cmd)
    }

    private fun installApk(context: Context) {
        try {
            grantApkPermission()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val newAPK = File(newApkPath)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 在AndroidManifest中的android:authorities值
            val uriForFile = FileProvider.getUriForFile(context, context.packageName, newAPK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(
                Uri.fromFile(newAPK),
                "application/vnd.android.package-archive"
            )
        }
        // Marks the update as finished just before the installer is launched; startUpdate sets it
        // back to false.
        isReady = true
        context.startActivity(intent)
    }

    /**
     * packageResourcePath is the installed base APK; returns null when the path is empty or the
     * file is missing, and the caller then falls back to a full download.
     */
    private fun findOldApk(context: Context): File? {
        log(context, " ")
        val oldApkResPath = context.packageResourcePath
        if (TextUtils.isEmpty(oldApkResPath)) {
            return null
        }
        val oldApkFile = File(oldApkResPath)
        return if (oldApkFile.exists()) {
            oldApkFile
        } else null
    }

    private fun log(context: Context, msg: String) {
        FileLogger.writeLog(context, msg)
    }

    private fun handleUpdate(context: Context, updateInfo: UpdateInfo) {
        log(context, " ")
        // Only type 1 means a full download here; any other value takes the delta path.
        if (updateInfo.updateType == 1) {
            log(context, "全量更新")
            enqueueFullDownload(context)
        } else {
            log(context, "增量更新")
            val oldApk = findOldApk(context)
            if (oldApk != null) {
                log(context, "旧安装包存在")
                oldApkPath = oldApk.absolutePath
                log(context, "路径：$oldApkPath")
                val oldApkMD5Native = HashUtils.digestFile(oldApk)
                val oldApkSizeNative = oldApk.length()
                log(context, "oldApkMD5Native = $oldApkMD5Native")
                log(context, "oldApkMD5Service = ${updateInfo.oldApkMD5}")
                log(context, String.format(Locale.CHINA, "oldApkSizeNative = %.2f MB", oldApkSizeNative / 1024.0 / 1024.0))
                log(context, String.format(Locale.CHINA, "oldApkSizeService = %.2f MB", updateInfo.oldApkSize / 1024.0 / 1024.0))
                // Both the digest and the byte length must match; for example, a matching size
                // with a different digest still forces a full download.
                if (updateInfo.oldApkMD5 == oldApkMD5Native && updateInfo.oldApkSize == oldApkSizeNative) {
                    log(context, "旧安装包数据匹配")
                    // The patch is kept next to the new APK, so a patch left from an earlier run
                    // is verified and applied without downloading it again.
                    val patchFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), patchName)
                    patchPath = patchFile.absolutePath
                    if (patchFile.exists()) {
                        log(context, "本地增量包已存在")
                        log(context, "路径：$patchPath")
                        applyDeltaPatch(context, patchFile, updateInfo)
                    } else {
                        log(context, "增量包不存在，下载增量包")
                        enqueueDeltaDownload(context, updateInfo)
                    }
                } else {
                    log(context, "旧安装包数据不匹配，下载全量包")
                    // updateType is forced to 1 so that the completion receiver treats the
                    // finished download as the full APK.
                    updateInfo.updateType = 1
                    enqueueFullDownload(context)
                }
            } else {
                log(context, "旧安装不存在，下载全量包")
                updateInfo.updateType = 1
                enqueueFullDownload(context)
            }
        }
    }

    private fun enqueueDeltaDownload(context: Context, updateInfo: UpdateInfo) {
        log(context, "下载增量包")
        // updateType is left at its delta value, so when this download completes the receiver
        // routes it to applyDeltaPatch.
        val request = DownloadManager.Request(Uri.parse(updateInfo.patchURL))
        request.setTitle(resources.getString(R.string.app_name))
        request.setDestinationUri(Uri.fromFile(File(patchPath)))
        downloadManager?.enqueue(request)
    }

    /**
     * Verifies the patch, patches the installed APK into newApkPath, verifies the result, and
     * installs it. Any failed check deletes the files involved and switches to a full download.
     */
    private fun applyDeltaPatch(context: Context, patch: File, updateInfo: UpdateInfo) {
        log(context, " ")
        val patchMD5Native = HashUtils.digestFile(patch)
        val patchSizeNative = patch.length()
        log(context, "patchMD5Native = $patchMD5Native")
        log(context, "patchMD5Service = ${updateInfo.patchMD5}")
        log(context, String.format(Locale.CHINA, "patchSizeNative = %.2f MB", patchSizeNative / 1024.0 / 1024.0))
        log(context, String.format(Locale.CHINA, "patchSizeService = %.2f MB", updateInfo.patchSize / 1024.0 / 1024.0))
        if (updateInfo.patchMD5 == patchMD5Native && updateInfo.patchSize == patchSizeNative) {
            log(context, "增量包数据匹配")
            val newApk = File(newApkPath)
            // The argument order is old APK, output APK, patch. Success is judged only by whether
            // the output file exists afterwards.
            NativeLoader.bspatch(oldApkPath, newApkPath, patchPath)
            if (newApk.exists()) {
                log(context, "合成完毕")
                log(context, "路径：$newApkPath")
                val newApkMD5Native = HashUtils.digestFile(newApk)
                val newApkSizeNative = newApk.length()
                log(context, "newApkMD5Native = $newApkMD5Native")
                log(context, "newApkMD5Service = ${updateInfo.newApkMD5}")
                log(context, String.format(Locale.CHINA, "newApkSizeNative = %.2f MB", newApkSizeNative / 1024.0 / 1024.0))
                log(context, String.format(Locale.CHINA, "newApkSizeService = %.2f MB", updateInfo.newApkSize / 1024.0 / 1024.0))
                if (updateInfo.newApkMD5 == newApkMD5Native && updateInfo.newApkSize == newApkSizeNative) {
                    log(context, "合成全量包数据匹配，安装")
                    // The patch is removed once the rebuilt APK has passed its check, so the next
                    // run will not reuse it.
                    patch.delete()
                    installApk(context)
                } else {
                    log(context, "合成全量包数据不匹配，删除，下载全量包")
                    patch.delete()
                    newApk.delete()
                    updateInfo.updateType = 1
                    enqueueFullDownload(context)
                }
            } else {
                log(context, "合成失败，删除，下载全量包")
                patch.delete()
                newApk.delete()
                updateInfo.updateType = 1
                enqueueFullDownload(context)
            }
        } else {
            log(context, "增量包数据不匹配，删除，终止")
            // A bad patch is deleted and replaced by a full download rather than being downloaded
            // again.
            patch.delete()
            updateInfo.updateType = 1
            enqueueFullDownload(context)
        }
    }

    private fun enqueueFullDownload(context: Context) {
        log(context, "下载全量包")
        // The full package always comes from ApiEndpoints.downloadUrl and not from a URL in
        // UpdateInfo.
        val request = DownloadManager.Request(Uri.parse(ApiEndpoints.downloadUrl))
        request.setTitle(resources.getString(R.string.app_name))
        // Overwrites the target path that startUpdate computed; a stale file there was already
        // deleted if its check failed.
        request.setDestinationUri(Uri.fromFile(File(newApkPath)))
        downloadManager?.enqueue(request)
    }

    inner class DownloadAppBinder : Binder() {
        /**
         * Entry point for clients. It stores updateInfo for the receiver, clears isReady and
         * recomputes newApkPath before any download or install step reads it.
         */
        fun startUpdate(context: Context, updateInfo: UpdateInfo) {
            this@DownloadAppService.updateInfo = updateInfo
            isReady = false
            val newApk = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), newApkName)
            newApkPath = newApk.absolutePath
            log(context, " ")
            if (newApk.exists()) {
                log(context, "新安装包已存在")
                log(context, "路径：$newApkPath")
                val newApkMD5Native = HashUtils.digestFile(newApk)
                val newApkSizeNative = newApk.length()
                log(context, "newApkMD5Native = $newApkMD5Native")
                log(context, "newApkMD5Service = ${updateInfo.newApkMD5}")
                log(context, String.format(Locale.CHINA, "newApkSizeNative = %.2f MB", newApkSizeNative / 1024.0 / 1024.0))
                log(context, String.format(Locale.CHINA, "newApkSizeService = %.2f MB", updateInfo.newApkSize / 1024.0 / 1024.0))
                // A previously downloaded APK that matches the expected digest and size is
                // installed directly, with no network access.
                if (updateInfo.newApkMD5 == newApkMD5Native && updateInfo.newApkSize == newApkSizeNative) {
                    log(context, "新安装包数据匹配，安装")
                    installApk(context)
                } else {
                    log(context, "新安装包数据不匹配，删除，下载")
                    // The mismatched APK is deleted first so that a later download or bspatch
                    // writes to a clean target.
                    newApk.delete()
                    handleUpdate(context, updateInfo)
                }
            } else {
                log(context, "新安装包不存在，下载")
                handleUpdate(context, updateInfo)
            }
        }
    }

    inner class DownloadAppBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log(context, " ")
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                log(context, "DownloadManager.ACTION_DOWNLOAD_COMPLETE")
                if (updateInfo != null) {
                    // Any type other than 2 is treated as a completed full download, including the
                    // type 1 that the fallback paths set.
                    if (updateInfo!!.updateType != 2) {
                        // 全量包下载完成
                        val newApk = File(newApkPath)
                        if (newApk.exists()) {
                            log(context, "全量包下载完成")
                            log(context, "路径：$newApkPath")
                            // 校验安装包数据
                            val newApkMD5Native = HashUtils.digestFile(newApk)
                            val newApkSizeNative = newApk.length()
                            log(context, "newApkMD5Native = $newApkMD5Native")
                            log(context, "newApkMD5Service = ${updateInfo!!.newApkMD5}")
                            log(context, String.format(Locale.CHINA, "newApkSizeNative = %.2f MB", newApkSizeNative / 1024.0 / 1024.0))
                            log(context, String.format(Locale.CHINA, "newApkSizeService = %.2f MB", updateInfo!!.newApkSize / 1024.0 / 1024.0))
                            // After a full download there is no further fallback: a mismatch
                            // deletes the file and stops with a toast.
                            if (updateInfo!!.newApkMD5 == newApkMD5Native && updateInfo!!.newApkSize == newApkSizeNative) {
                                log(context, "全量包数据匹配，安装")
                                installApk(context)
                            } else {
                                log(context, "全量包数据不匹配，删除，终止")
                                newApk.delete()
                                StsToastUtil.showToastShortTime(context, "数据出错，终止操作")
                            }
                        } else {
                            // A missing file after completion means the download did not produce
                            // the APK, so the flow ends here.
                            log(context, "全量包下载失败，终止")
                            StsToastUtil.showToastShortTime(context, "下载失败，终止操作")
                        }
                    } else {
                        // 增量包下载完成
                        val patchFile = File(patchPath)
                        if (patchFile.exists()) {
                            log(context, "增量包下载完成")
                            log(context, "路径：$patchPath")
                            // The downloaded patch follows the same verification and fallback path
                            // as a patch that was already on disk.
                            applyDeltaPatch(context, patchFile, updateInfo!!)
                        } else {
                            log(context, "增量包下载失败，下载全量包")
                            // If the patch file is missing, the flow switches to type 1 so that
                            // the next completion is handled as the full APK.
                            updateInfo!!.updateType = 1
                            enqueueFullDownload(context)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared through the companion object so other code can read it; it starts true, is false
         * while an update runs, and becomes true when the installer opens.
         */
        var isReady = true
        /**
         * Both names stay empty until onCreate fills them from the app name.
         */
        private var newApkName = ""
        private var patchName = ""
    }

}
