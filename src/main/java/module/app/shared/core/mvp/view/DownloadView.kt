/*
 * Gives an update prompt the screen's download-service binder, which may be null, to start a
 * download.
 */
package module.app.shared.core.mvp.view

import com.ixnetia.ecs.personal.service.DownloadAppService

/**
 * 绑定了下载服务的界面：升级提示框通过它的 downloadBinder 开始下载
 */
interface DownloadView {
    var downloadBinder: DownloadAppService.DownloadAppBinder?
}
