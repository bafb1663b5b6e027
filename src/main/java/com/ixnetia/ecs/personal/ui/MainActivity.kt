/*
 * Hosts the main screen: a grid of four home functions and a list of four account entries, and it
 * routes incoming intents. init runs from both onCreate and onNewIntent. It starts and binds the
 * download service, checks for missing permissions, then handles a forced logout, an update prompt
 * or a scan link; the first that applies ends the handling. Face verification is chained through
 * request codes: the best-image result is submitted, a success with status "0" opens FaceActivity,
 * and its result submits the ID card together with the stored bestImage. Login events from
 * EventBus and new intents rebuild the shared mineItems list in place.
 */
package com.ixnetia.ecs.personal.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.GridView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.beans.UpdateInfo
import com.ixnetia.ecs.personal.service.DownloadAppService
import com.ixnetia.ecs.personal.ui.home.BusinessProcessingActivity
import com.ixnetia.ecs.personal.ui.home.FaceActivity
import com.ixnetia.ecs.personal.ui.home.FaceResultActivity
import com.ixnetia.ecs.personal.ui.login.LoginActivity
import com.ixnetia.ecs.personal.ui.mine.authentication.UserGradeActivity
import com.ixnetia.ecs.personal.ui.mine.cert.CertManagerActivity
import com.ixnetia.ecs.personal.ui.mine.setting.SettingActivity
import com.ixnetia.ecs.personal.ui.mine.user.UserInfoActivity
import com.ixnetia.ecs.personal.ui.scan.CertLoginActivity
import com.ixnetia.ecs.personal.ui.scan.CertSealActivity
import com.ixnetia.ecs.personal.ui.scan.CertSignActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator

import app.mine.adapter.GridItemAdapter
import app.mine.adapter.ListItemAdapter
import app.account.api.AuthPresenter
import app.account.api.AuthStatusApi
import app.callback.DataCallback
import app.callback.StateCallback
import app.cert.CacheRepository
import app.cert.HashUtils
import module.app.shared.core.mvp.view.DownloadView
import app.core.module.common.util.AppUpdater

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(), DataCallback, StateCallback, DownloadView {

    /**
     * Time of the last back press that showed the exit hint, in milliseconds; 0 means the first
     * press always shows the hint.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Request codes 3 to 7 tell apart results in onActivityResult and callbacks in onSuccess, so
     * each must stay distinct from the others and from IntentIntegrator.REQUEST_CODE.
     */
    private val bestImageRequestCode = 3
    private val idCardRequestCode = 4
    private val faceRequestCode = 5
    private val certRequestCode = 6
    private val loginRequestCode = 7

    /**
     * Titles and icons are parallel arrays; grid position 0 to 3 in the click handler picks the
     * entry at the same index.
     */
    private val homeTitleIds = intArrayOf(R.string.home_function_bengin, R.string.home_function_valid, R.string.home_function_difficult, R.string.home_function_patdeal)
    private val homeIconIds = intArrayOf(R.drawable.abc_badge_corners_outside, R.drawable.ahca_cert, R.drawable.contract, R.drawable.doctor)
    private val homeAdapter by lazy {
        GridItemAdapter(homeTitleIds, homeIconIds)
    }
    /**
     * Holds the best image returned by FaceResultActivity so the later ID-card submission can send
     * it again; it is empty until that result arrives.
     */
    private var bestImage = ""

    /**
     * Titles, icons and the mineItems subtitles run in parallel, and list positions 0 to 3 in the
     * click handler follow this order.
     */
    private val mineTitleIds = intArrayOf(R.string.mine_affairs, R.string.mine_account_level,
            R.string.mine_cert_manage, R.string.mine_more_setting)
    private val mineIconIds = intArrayOf(R.drawable.abbc_recycler_selector, R.drawable.account_security,
            R.drawable.account_cert, R.drawable.mine_other)
    /**
     * The adapter keeps this same list object, so refreshMineItems must clear and refill it rather
     * than assign a new list, or the adapter would keep showing the old rows.
     */
    private var mineItems = ArrayList<String>()
    private val mineAdapter by lazy {
        ListItemAdapter(mineTitleIds, mineIconIds, mineItems)
    }

    /**
     * Set when the service connection comes up and cleared on disconnect; callers of the
     * DownloadView side must expect null before binding completes.
     */
    override var downloadBinder: DownloadAppService.DownloadAppBinder? =null
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that was
     * actually made.
     */
    private var bound = false

    /**
     * Wires the scan button to checkNetwork and sends the header tap to the login screen or to
     * user info, depending on whether a user is cached when the tap happens.
     */
    override fun refreshData() {
        findViewById<FloatingActionButton>(R.id.fab_scan).setOnClickListener {
            checkNetwork()
        }
        findViewById<RelativeLayout>(R.id.auto_mine_header).setOnClickListener{
            if (currentUser == null) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else {
                startActivity(Intent(this, UserInfoActivity::class.java))
            }
        }
    }

    /**
     * The order of steps matters: autoLogout is handled before update info, and update info before
     * the scan link, so an intent carrying update info never opens a scan screen.
     */
    private fun init(intent: Intent) {
        //开启下载服务并进行绑定
        val serviceIntent = Intent(this, DownloadAppService::class.java)
        // Starting the service before binding keeps it running on its own, not only while this
        // activity is bound.
        startService(serviceIntent)
        bound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        //获取升级信息
        val updateFlag = intent.getIntExtra("updateFlag", 1)
        // A missing updateFlag defaults to 1, which matches neither 2 nor 3, so no dialog is
        // shown.
        val autoLogout = intent.getBooleanExtra("autoLogout", false)
        val updateInfo: UpdateInfo? = intent.getParcelableExtra("updateInfo")
        // Permissions are checked on every init, including each new intent, before any early
        // return.
        checkPermissions()
        if (autoLogout) {
            forceRelogin() // 强制重新登录
            return
        }
        if (updateInfo != null) {
            // The hide flag can only suppress flag 2; for example, flag 3 with the hide flag set
            // still shows the dialog.
            val hideUpdateDialog = CacheRepository.getCacheBoolean("hideUpdateDialog")
            // 2: 可忽略的更新, 3: 必须更新
            if ((updateFlag == 2 && !hideUpdateDialog) || updateFlag == 3) {
                if (updateFlag == 3) {
                    // For a required update, the notice is prepended to the existing content
                    // before the dialog is built.
                    updateInfo.content = "此版本不再维护，请更新至最新版本！\n" + updateInfo.content
                }
                // 新版本升级提示框
                AppUpdater.showUpdateDialog(this, updateFlag, updateInfo)
            }
            // Any intent carrying update info stops here, whether or not a dialog was shown.
            return
        }
        // 扫码链接 (qcid: 二维码流水号)
        val uri = intent.data
        if (uri != null) {
            val path = uri.path
            // Only a path equal to "/scan" is handled; other paths and empty paths are ignored.
            if (!TextUtils.isEmpty(path) && "/scan" == path) {
                // Missing query parameters become empty strings, so the extras below are never
                // null.
                val url = uri.getQueryParameter("url") ?: ""
                val qrcid = uri.getQueryParameter("qcid") ?: ""
                val type = uri.getQueryParameter("type") ?: ""
                val pushNumber = uri.getQueryParameter("pn") ?: ""

                // The embedded url must point at the expected scan server, or the link is dropped
                // without feedback.
                if (!TextUtils.isEmpty(url) && isScanServerUrl(url)) {
                    val scanIntent = Intent()
                    // Types 1 and 4 open the seal screen, 2 opens the login screen, and 3 and 5
                    // open the sign screen; any other type, including an empty one, returns
                    // without starting anything.
                    if ("1" == type || "4" == type) { // 印章
                        scanIntent.setClass(this, CertSealActivity::class.java)
                    } else if ("2" == type) { // 登录
                        scanIntent.setClass(this, CertLoginActivity::class.java)
                    } else if ("3" == type || "5" == type) { // 签批
                        scanIntent.setClass(this, CertSignActivity::class.java)
                    } else {
                        return
                    }
                    // Keys and values are parallel lists in the order qcid, type, pn, so the
                    // receiving screen must pair them by index.
                    val qrcKeys = ArrayList<String>()
                    val qrcValues = ArrayList<String>()
                    qrcKeys.add("qcid")
                    qrcValues.add(qrcid)
                    qrcKeys.add("type")
                    qrcValues.add(type)
                    qrcKeys.add("pn")
                    qrcValues.add(pushNumber)
                    scanIntent.putExtra("keys", qrcKeys)
                    scanIntent.putExtra("values", qrcValues)
                    scanIntent.putExtra("url", url)
                    startActivity(scanIntent)
                }
            }
        }
    }

    /**
     * Requires all three to match exactly: the https scheme, a fixed host compared
     * case-insensitively, and port 88. A URL with no explicit port reports -1 and is rejected.
     */
    private fun isScanServerUrl(url: String): Boolean {
        val target = Uri.parse(url)
        return "https".equals(target.scheme, ignoreCase = true) &&
                "online.example".equals(target.host, ignoreCase = true) &&
                target.port == 88
    }

    /**
     * The toolbar's own title is blanked so that only the custom toolbar_title text shows the app
     * name.
     */
    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.main_toolbar).title = ""
        findViewById<TextView>(R.id.toolbar_title).text = resources.getString(com.ixnetia.sts.R.string.app_name)

        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The drawer toggle ties the toolbar's home button to the drawer; syncState sets the
        // indicator to match the drawer's current state.
        val toggle = ActionBarDrawerToggle(this, findViewById(R.id.main_drawerlayout), findViewById(R.id.main_toolbar), R.string.navigation_drawer_open, R.string.check_update)
        toggle.syncState()
        findViewById<DrawerLayout>(R.id.main_drawerlayout).addDrawerListener(toggle)

    }

    // 强制重新登录
    private fun forceRelogin() {
        // With no cached user this does nothing, so a forced logout with nobody signed in neither
        // logs out nor opens the login screen.
        val user = currentUser
        if (user != null) {
            val phoneNum = user.phoneNum
            AuthStatusApi.logout(this, phoneNum)
            CacheRepository.logout(user)
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * Called again after a successful login result, so a signed-in user then goes straight on to
     * the grade screen.
     */
    private fun openAuthenticationOrLogin() {
        if (currentUser == null) {
            startActivityForResult(Intent(this, LoginActivity::class.java), loginRequestCode)
        } else {
            startActivity(Intent(this, UserGradeActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results with data are routed by request code; a failed best-image attempt that
        // still returns data shows its message instead.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == bestImageRequestCode) {
                bestImage = data.getStringExtra("bestImage") ?: ""
                // The presenter reports back through onSuccess with faceRequestCode, which
                // continues the flow to FaceActivity.
                AuthPresenter.submitBestImage(this, faceRequestCode, bestImage)
            } else if (requestCode == idCardRequestCode) {
                val idCardName = data.getStringExtra("idCardName") ?: ""
                val idCardNum = data.getStringExtra("idCardNum") ?: ""
                // Reuses the bestImage stored by the earlier step; if this result arrives without
                // that step, an empty string is sent.
                AuthPresenter.submitIdCard(this, certRequestCode, bestImage, idCardName, idCardNum)
            } else if (requestCode == loginRequestCode) {
                openAuthenticationOrLogin()
            } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
                // 扫码结果按扫码链接处理
                val scanned = IntentIntegrator.parseActivityResult(resultCode, data).contents ?: ""
                // The scanned text is resent to this activity as a view intent, so it goes through
                // init and is handled like a scan link. An empty scan parses to an empty URI with
                // no "/scan" path and is ignored.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scanned), this, MainActivity::class.java))
            }
        } else if (requestCode == bestImageRequestCode && data != null){
            val resultMsg = data.getStringExtra("resultMsg") ?: ""
            showToast(resultMsg)
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // A second press within 3000 ms exits. For example, presses at t and t+2000 exit, but
        // presses at t and t+4000 show the hint again and restart the window.
        if (currentTime - lastBackPressTime > 3000) {
            lastBackPressTime = currentTime
            showToast("再按一次退出")
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        setupToolbar()
        init(intent)
        // The list is filled before the lazy adapter is first created below, so the adapter starts
        // with four subtitles.
        refreshMineItems(mineItems)

        // 实现点击判断
        val gridView = findViewById<GridView>(R.id.gv_home)
        gridView.adapter = homeAdapter
        gridView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                // Positions 0, 1 and 3 pass a callback to requireLogin; position 2 starts face
                // capture directly, and its result returns under bestImageRequestCode.
                0 -> requireLogin { _, _ -> checkNetwork() }

                // true opens the business panel with the sign panel shown; position 3 passes
                // false.
                1 -> requireLogin { _, _ -> startBusinessProcessingPanel(true) }

                2 -> startActivityForResult(Intent(this, FaceResultActivity::class.java), bestImageRequestCode)

                3 -> requireLogin { _, _ -> startBusinessProcessingPanel(false) }
            }
        }
        val listView = findViewById<ListView>(R.id.lv_mine)
        listView.adapter = mineAdapter
        listView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> showToast("暂无办事记录")

                1 -> openAuthenticationOrLogin()

                2 -> requireLogin { _, _ -> startActivity(Intent(this, CertManagerActivity::class.java)) }

                3 -> startActivity(Intent(this, SettingActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bound) {
            // Unbinding after super.onDestroy still uses the same connection object that was used
            // for binding.
            unbindService(serviceConnection)
        }
        // Unregistering pairs with the registration in onCreate so EventBus stops delivering login
        // events to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the bound service returns DownloadAppBinder, which matches the
            // intent built in init.
            downloadBinder = service as DownloadAppService.DownloadAppBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {
            downloadBinder = null
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(loginEvent: LoginEvent) {
        if (loginEvent.autoLogout) {
            this.forceRelogin()
        }
        if (loginEvent.refreshInfo) {
            this.refreshMineItems(mineItems)
            mineAdapter.notifyDataSetChanged()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // A new intent runs the whole init again, including starting and binding the service,
            // before the list is rebuilt for the current user.
            this.init(intent)
            this.refreshMineItems(mineItems)
            mineAdapter.notifyDataSetChanged()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        var allGranted = true
        for (i in permissions.indices) {
            // A single denied permission is enough to trigger the follow-up below.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
            }
        }
        if (!allGranted) {
           // Passing true re-requests only permissions whose rationale the system would still
           // show; the rest are named in a settings hint.
           this.requestPermissions(true)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun checkPermissions() {
        // Below Android M permissions are granted at install time, so no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val havePermissionContent = StringBuilder()
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                havePermissionContent.append("\t\t\t\t读写手机存储（读写本应用的缓存数据）；\n")
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                havePermissionContent.append("\t\t\t\t获取手机信息（判断设备安全环境是否改变）；\n")
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                havePermissionContent.append("\t\t\t\t相机（扫描二维码和人脸识别）；\n")
            }

            // The explanation dialog appears only when at least one of the three permissions is
            // missing.
            if (havePermissionContent.isNotEmpty()) {
                val appName = resources.getString(com.ixnetia.sts.R.string.app_name)
                val builder = AlertDialog.Builder(this)
                // Non-cancelable, so the confirm button is the only way out, and it always leads
                // to the permission request.
                builder.setCancelable(false)
                val alertDialog = builder.create()
                alertDialog.show()
                val window = alertDialog.window
                if (window != null) {
                    window.setBackgroundDrawableResource(R.color.transparent)
                    val display = this.display
                    if (display != null) {
                        val displayMetrics = DisplayMetrics()
                        display.getRealMetrics(displayMetrics)
                        // The dialog takes 80% of the real screen width; for example, 1080 px
                        // gives a 864 px window.
                        window.setLayout((displayMetrics.widthPixels * 0.8).toInt(),
                                WindowManager.LayoutParams.WRAP_CONTENT)
                    }
                    val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null)
                    window.setContentView(dialogView)
                    val content = dialogView.findViewById<TextView>(R.id.dialog_permission_content)
                    content.text = ("${appName}需要您开启以下权限：\n" +
                            "${havePermissionContent}拒绝以上权限可能导致部分功能无法使用。${appName}承诺不会私自收集您的个人隐私信息，侵害您的权益。").trimIndent()
                    dialogView.findViewById<TextView>(R.id.dialog_permission_confirm)
                            .setOnClickListener {
                                alertDialog.dismiss()
                                // false requests every missing permission, whatever its rationale
                                // state.
                                this.requestPermissions(false)
                            }
                }
            }
        }
    }

    private fun requestPermissions(immediately: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hintContent = StringBuilder()
            val requestPermissions = ArrayList<String>()
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // With immediately set and no rationale to show, the permission is treated as
                // permanently denied and added to the hint instead of being requested.
                if (!immediately || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    hintContent.append("读写手机存储")
                    hintContent.append("、")
                }
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (!immediately || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    requestPermissions.add(Manifest.permission.READ_PHONE_STATE)
                } else {
                    hintContent.append("获取手机信息")
                    hintContent.append("、")
                }
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (!immediately || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    requestPermissions.add(Manifest.permission.CAMERA)
                } else {
                    hintContent.append("相机")
                    hintContent.append("、")
                }
            }

            if (requestPermissions.size != 0) {
                // This calls the framework overload with request code 0, not this method, and the
                // outcome comes back to onRequestPermissionsResult.
                requestPermissions(requestPermissions.toTypedArray(), 0)
            } else if (!TextUtils.isEmpty(hintContent.toString())) {
                // The substring drops the separator appended after the last name. For example,
                // storage and camera both blocked give two names joined by one separator, with
                // none at the end.
                AlertDialog.Builder(this)
                        .setMessage("您已禁止${hintContent.substring(0, hintContent.length - 1)}权限，请在权限设置里开启权限")
                        .setCancelable(false)
                        .setNegativeButton("确定", null)
                        .create().show()
            }
        }
    }

    /**
     * Fills the given list with one subtitle per entry, in the order of mineTitleIds, then shows
     * or hides the header views to match the login state. Callers must notify the adapter
     * afterwards.
     */
    private fun refreshMineItems(mineItems: ArrayList<String>) {
        val user = currentUser
        mineItems.clear()
        mineItems.add("您在示例应用的办事记录都在这儿呢")
        // For a signed-in user, the second subtitle shows the label that HashUtils gives for the
        // user's grade.
        mineItems.add(if (user == null) "你的账号等级" else "${HashUtils.getTypeLabel(user.grade)}认证")
        mineItems.add("点击这里查看您的数字证书信息")
        mineItems.add("版本号、账号安全、检查更新、联系我们")

        if (user == null) {
            findViewById<TextView>(R.id.tv_mine_user_name).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mine_user_phone).visibility = View.GONE
            findViewById<TextView>(R.id.tv_mine_login_register).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_mine_user_phone).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_mine_login_register).visibility = View.GONE
            // The name view is shown only when the user has a non-empty ID card name; the phone
            // view is shown for every signed-in user.
            if (!TextUtils.isEmpty(user.idCardName)) {
                findViewById<TextView>(R.id.tv_mine_user_name).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_mine_user_name).text = user.idCardName
            } else {
                findViewById<TextView>(R.id.tv_mine_user_name).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tv_mine_user_phone).text = user.phoneNum
        }
    }

    override fun onSuccess(requestCode: Int, resultMap: Map<String, String>) {
        // Only the face submission with status "0" moves on to the ID-card step; any other code or
        // status does nothing.
        if (requestCode == faceRequestCode && "0" == resultMap["status"]) {
            startActivityForResult(
                Intent(this, FaceActivity::class.java),
                idCardRequestCode
            )
        }
    }

    override fun onCancel() {
    }

    override fun onDone() {
    }

    override fun onStatus(status: Int) {
    }

    /**
     * The flag travels as the showSignPanel extra for BusinessProcessingActivity to read.
     */
    private fun startBusinessProcessingPanel(showSignPanel: Boolean) {
        val intent = Intent(this, BusinessProcessingActivity::class.java)
        intent.putExtra("showSignPanel", showSignPanel)
        startActivity(intent)
    }
}
