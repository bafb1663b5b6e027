/*
 * Builds and shows an update dialog from an UpdateInfo, titled with its versionName and showing
 * its content as the message. The flag decides whether the dialog can be dismissed and which
 * buttons it has. The update itself goes to the activity's download binder.
 */
package app.core.module.common.util

import android.app.Activity
import android.app.AlertDialog
import app.cert.CacheRepository
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.greendao.CacheData
import module.app.shared.core.mvp.view.DownloadView

/**
 * 新版本升级提示框。updateFlag 2：可忽略的更新，可选"不再提示"（缓存 hideUpdateDialog）；
 * 3：必须更新，不可取消。"立即更新"交给界面绑定的 DownloadAppService 下载安装。
 */
object AppUpdater {

    fun showUpdateDialog(activity: Activity, updateFlag: Int, updateInfo: UpdateInfo) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(String.format("发现新版本 V%s", updateInfo.versionName))
            .setMessage(updateInfo.content)
            .setCancelable(updateFlag != 3)
            .setPositiveButton("立即更新") { _, _ ->
                (activity as? DownloadView)?.downloadBinder?.startUpdate(activity, updateInfo)
            }
        // Any flag other than 3, not only 2, gets these two extra buttons and a cancelable dialog.
        if (updateFlag != 3) {
            builder.setNegativeButton("以后再说", null)
            builder.setNeutralButton("不再提示") { _, _ ->
                CacheRepository.saveCacheData(CacheData("hideUpdateDialog", "", true))
            }
        }
        builder.create().show()
    }
}
