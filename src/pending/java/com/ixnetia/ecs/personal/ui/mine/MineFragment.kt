/*
 * "Mine" tab with a header showing login state and a four-entry list for records, account grade,
 * certificate management and settings. A tap disables further taps until onStart, the certificate
 * callback or the records toast re-enables them. pendingAction remembers which entry needed login
 * so onActivityResult can resume it, and LoginEvent posts from EventBus clear that action or
 * rebuild the menu. The menu text list is shared with the lazily built adapter and rewritten in
 * place by refreshMenu. Taps on the user name and certificate message record a sequence that a
 * hidden view checks before clearing the local certificate.
 */
package com.ixnetia.ecs.personal.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.Unbinder

import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseFragment
import com.ixnetia.ecs.personal.beans.LoginEvent
import com.ixnetia.ecs.personal.ui.login.LoginActivity
import com.ixnetia.ecs.personal.ui.mine.authentication.UserGradeActivity
import com.ixnetia.ecs.personal.ui.mine.cert.CertManagerActivity
import com.ixnetia.ecs.personal.ui.mine.setting.SettingActivity
import com.ixnetia.ecs.personal.ui.mine.user.UserInfoActivity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.listener.OnApplyCertResult
import com.ixnetia.sts.models.ApplyCertResult

import lib.app.core.common.adapter.MineListAdapter
import lib.app.core.common.cert.submitSignCert
import lib.app.core.common.listener.SignCertListener
import lib.app.core.common.util.applyCert
import lib.app.core.common.util.clearCert
import lib.app.core.common.util.gradeName

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import javax.inject.Inject

class MineFragment @Inject constructor() : BaseFragment(), AdapterView.OnItemClickListener, SignCertListener, OnApplyCertResult {

    lateinit var unbinder: Unbinder
    var pendingAction = 0
    /**
     * False between a tap and its outcome, which blocks double launches; it is set true again in
     * onStart, applyCertCallBack and the records entry.
     */
    var itemClickEnabled = false
    /**
     * Digits appended by hidden taps; it stays null until the first such tap and is reset by every
     * tap on the hidden view.
     */
    var certClickSteps: StringBuilder? = null

    /**
     * After a new certificate is submitted, the certificate manager opens whatever code is
     * returned.
     */
    override fun onSignCertResult(code: Int, rtnMsg: String) {
        startActivity(Intent(context, CertManagerActivity::class.java))
    }

    override fun applyCertCallBack(result: ApplyCertResult) {
        // Re-enabled before branching so the failure toast path also restores taps.
        itemClickEnabled = true
        when (result.resultCode) {
            StsCodeTable.rtnCode_success -> submitSignCert(activity!!, result.signCert, userInfo!!.phoneNum, "", this)
            StsCodeTable.rtnCode_cert_exist -> startActivity(Intent(context, CertManagerActivity::class.java))
            else -> showToast(result.resultMsg)
        }

    }

    /*
    接收onActivityResult返回数据的code
     */
    val loginRequestCode = 1
    /**
     * Icons and labels pair by index with menuItems as built in refreshMenu and with the positions
     * handled in onItemClick.
     */
    val iconResIds = intArrayOf(R.drawable.ic_mine_actmessage, R.drawable.ic_user_auth, R.drawable.ic_mine_cert_manager, R.drawable.ic_setting_more)
    val labelResIds = intArrayOf(R.string.mine_actmessage, R.string.mine_grade, R.string.mine_cert_manager, R.string.mine_setting)

    val menuItems = ArrayList<String>()
    /**
     * Built once over the same menuItems list, so refreshMenu changing that list plus
     * notifyDataSetChanged updates the shown rows.
     */
    val adapterLazy = lazy {
        MineListAdapter(iconResIds, labelResIds, menuItems)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_mine, null)
        unbinder = ButterKnife.bind(this, root)
        EventBus.getDefault().register(this)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run after the view exists because refreshMenu looks up the header TextViews through
        // requireView.
        refreshMenu(menuItems)

        requireView().findViewById<ListView>(R.id.lv_mine).adapter = adapter
        requireView().findViewById<ListView>(R.id.lv_mine).onItemClickListener = this
    }

    override fun onDestroy() {
        super.onDestroy()
        unbinder.unbind()
    }

    // Registered in onCreateView, so events stop with the view and a recreated view registers again.
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        // Returning from any launched activity passes through onStart, which restores taps for
        // entries 1 and 3.
        itemClickEnabled = true
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        if (itemClickEnabled) {
            itemClickEnabled = false
            // The records entry launches nothing, so it re-enables taps itself.
            when (position) {
                0 -> {
                    showToast("暂无办事记录")
                    itemClickEnabled = true
                }
                1 -> startUserGrade()
                2 -> startCertApply()
                3 -> startActivity(Intent(context, SettingActivity::class.java))
            }
        }
    }

    fun refreshMenu(data: ArrayList<String>?) {
        // Rebuilds the four rows in place; for a logged-in user the second row becomes the grade
        // name from gradeName followed by "认证".
        data!!.clear()
        data.add("您在安信盾的办事记录都在这儿呢")
        data.add(if (userInfo == null) "你的账号等级" else "${gradeName(userInfo!!.grade)}认证")
        data.add("点击这里查看您的数字证书信息")
        data.add("版本号、账号安全、检查更新、联系我们")

        val userNameTV = requireView().findViewById<TextView>(R.id.tv_mine_user_name)
        val userPhoneTV = requireView().findViewById<TextView>(R.id.tv_mine_user_phone)
        val loginTV = requireView().findViewById<TextView>(R.id.tv_mine_login_register)
        if (userInfo == null) {
            userNameTV.visibility = View.GONE
            userPhoneTV.visibility = View.GONE
            loginTV.visibility = View.VISIBLE
        } else {
            userPhoneTV.visibility = View.VISIBLE
            loginTV.visibility = View.GONE
            // The name view is shown only when idCardName is non-empty; otherwise its visibility
            // is left as it was.
            if (!TextUtils.isEmpty(userInfo!!.idCardName)) {
                userNameTV.visibility = View.VISIBLE
                userNameTV.text = userInfo!!.idCardName
            }
            userPhoneTV.text = userInfo!!.phoneNum
        }
    }

    fun startUserGrade() {
        // Set before the login check so a successful login can resume this entry through
        // onActivityResult.
        pendingAction = 1
        if (userInfo == null) {
            startActivityForResult(Intent(context, LoginActivity::class.java), loginRequestCode)
        } else {
            startActivity(Intent(context, UserGradeActivity::class.java))
        }
    }

    fun startCertApply() {
        pendingAction = 2
        if (userInfo == null) {
            startActivityForResult(Intent(context, LoginActivity::class.java), loginRequestCode)
        } else {
            applyCert(activity, this)
        }
    }

    val adapter: MineListAdapter
        get() = adapterLazy.value

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                loginRequestCode -> {
                    // Resumes the entry recorded before login; a pendingAction of 0 or -1 matches
                    // nothing, so a login started from the header text resumes nothing unless an
                    // entry set it earlier.
                    when (pendingAction) {
                        1 -> startUserGrade()
                        2 -> startCertApply()
                    }
                }
            }
        } else {
            // Any non-OK result clears the pending action so a later successful login does not
            // resume a stale entry.
            pendingAction = -1
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(loginEvent: LoginEvent) {
        // The two flags are handled independently; one event can both clear the pending action and
        // rebuild the menu.
        if (loginEvent.autoLogout) {
            pendingAction = -1
        }
        if (loginEvent.refreshInfo) {
            refreshMenu(menuItems)
            adapter.notifyDataSetChanged()
        }
    }

    @OnClick(R.id.tv_mine_login_register)
    fun onClick(v: View) {
        when (v.id) {
            // The same view opens login when logged out and user info when logged in.
            R.id.tv_mine_login_register -> if (userInfo == null) {
                startActivityForResult(Intent(context, LoginActivity::class.java), loginRequestCode)
            } else {
                startActivity(Intent(context, UserInfoActivity::class.java))
            }
        }
    }

    @OnClick(R.id.tv_mine_user_name, R.id.tv_mine_cert_msg, R.id.tv_mine_cert_hidden)
    fun onCertClick(v: View) {
        // Hidden taps are ignored entirely while logged out.
        if (userInfo == null) {
            return
        }
        when (v.id) {
            R.id.tv_mine_user_name -> {
                if (certClickSteps == null) {
                    certClickSteps = StringBuilder()
                }
                certClickSteps!!.append("1")
            }
            R.id.tv_mine_cert_msg -> {
                if (certClickSteps == null) {
                    certClickSteps = StringBuilder()
                }
                certClickSteps!!.append("2")
            }
            R.id.tv_mine_cert_hidden -> {
                // Matches eight taps in order: name, message, message, name, name, message, name,
                // message. A match clears the certificate for the user's phone number and toasts
                // the result, and the sequence restarts either way.
                if (certClickSteps != null && "12211212" == certClickSteps.toString()) {
                    showToast(clearCert(context, userInfo!!.phoneNum).resultMsg)
                }
                certClickSteps = StringBuilder()
            }
        }
    }
}
