/*
 * A settings screen that shows the installed version, opens account security, the user agreement
 * and the dialer, and runs an app update check. onCreate starts and binds DownloadAppService, and
 * serviceConnection keeps its binder in downloadBinder for the DownloadView contract. onDestroy
 * unbinds only if the bind succeeded. A tap on the update-check row shows a loading indicator and
 * calls UpdateRequest. The reply arrives through onUpdate or onUpdateError, and both hide the
 * indicator before acting.
 */
package com.ixnetia.ecs.personal.ui.mine.setting

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.service.DownloadAppService
import com.ixnetia.ecs.personal.ui.login.UserAgreementActivity
import app.account.api.UpdateRequest
import app.callback.UpdateCallback
import app.core.module.common.util.AppUpdater
import module.app.shared.core.mvp.view.DownloadView
import org.greenrobot.eventbus.EventBus

class SettingActivity : BaseActivity(), UpdateCallback, DownloadView {
    /**
     * Stays null until serviceConnection reports the service as connected and goes back to null on
     * disconnect, so callers must handle null.
     */
    override var downloadBinder: DownloadAppService.DownloadAppBinder? = null
    /**
     * Holds the return value of bindService so that onDestroy only unbinds a connection that was
     * registered, since unbinding an unregistered connection throws IllegalArgumentException.
     */
    private var serviceBound: Boolean = false

    override fun onUpdate(code: Int, updateInfo: UpdateInfo) {
        hideLoading()
        // Code 365 maps to update type 3 and every other code maps to 2, so code 200 gives 2.
        val updateType = if (code == 365) 3 else 2
        AppUpdater.showUpdateDialog(this, updateType, updateInfo)
    }

    override fun onUpdateError(code: Int, msg: String) {
        hideLoading()
        // Only these two codes post a LoginEvent with autoLogout and refreshInfo set for
        // subscribers to handle, and the toast with msg is shown in every case.
        if (code == 403 || code == 411) {
            val loginEvent = LoginEvent()
            loginEvent.autoLogout = true
            loginEvent.refreshInfo = true
            EventBus.getDefault().post(loginEvent)
        }
        showToast(msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val headerTitle = findViewById<TextView>(R.id.tv_header_title)
        headerTitle.text = getString(R.string.setting_title)

        val intent = Intent(this, DownloadAppService::class.java)
        // The service is started as well as bound, so it keeps running after this activity unbinds
        // until something stops it.
        startService(intent)
        // BIND_AUTO_CREATE creates the service if needed, and the connection arrives later through
        // serviceConnection, not in this call.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        try {
            val tvVersionName = findViewById<TextView>(R.id.tv_version_name)
            // The lookup is for this app's own package, and if it throws, the version text keeps
            // whatever the layout gives it.
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            // A versionName of "1.2.0" is shown as "V1.2.0".
            tvVersionName.text = String.format("V%s", packageInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun refreshData() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{
            onBackPressed()
        }

        findViewById<RelativeLayout>(R.id.auto_account_security).setOnClickListener{
            startActivity(Intent(this, AccountSecurityActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.auto_check_update).setOnClickListener{
            // The indicator stays up until onUpdate or onUpdateError calls hideLoading.
            showLoading("检查中···")
            UpdateRequest.requestUpdate(this, currentUser?.phoneNum ?: "")
        }

        findViewById<RelativeLayout>(R.id.item_user_agreement).setOnClickListener{
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.rl_contact_us).setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in and places no call, so no
            // call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            // Builds a tel: URI from the public_kf_tel string resource.
            val data = Uri.parse(String.format("tel:%s", getString(R.string.public_kf_tel)))
            intent.data = data
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (serviceBound) {
            unbindService(serviceConnection)
        }
    }

    /**
     * Property initializers run during construction, so this object already exists when onCreate
     * passes it to bindService, even though it is declared below.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // 服务连接后保存下载服务的 Binder
            downloadBinder = service as DownloadAppService.DownloadAppBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // 服务断开连接时清空 Binder
            downloadBinder = null
        }
    }
}
