/*
 * A base fragment that gives subclasses the BaseView callbacks: progress dialog show and dismiss,
 * and toasts, delegated to shared utilities. onCreate builds a Dagger fragment component bound to
 * this fragment. onDestroyView clears an optional view cache. The current user is read from the
 * App singleton on each access.
 */
package com.ixnetia.ecs.personal.base

import android.app.AlertDialog
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.greendao.UserInfo

import app.ecs.client.core.di.DaggerFragmentComponent
import app.ecs.client.core.di.FragmentComponent
import app.ecs.client.core.di.FragmentModule
import app.ecs.client.core.mvp.view.BaseView
import app.ecs.client.core.util.AuthorizeUtils
import app.ecs.client.core.util.ProgressDialogUtils
import app.ecs.client.core.util.ToastUtils

abstract class BaseFragment : Fragment(), BaseView {

    /**
     * Cleared on every onDestroyView. The map itself is kept, only its entries are dropped.
     */
    var viewCache: HashMap<*, *>? = null
    /**
     * Holds the Dagger FragmentComponent, not a presenter. It is null until onCreate runs.
     */
    var presenter: FragmentComponent? = null
    /**
     * No copy is kept here, so each read reflects the App's current value.
     */
    val userInfo: UserInfo?
        get() = App.instance.userInfo

    fun createNetworkErrorDialog() {
        AlertDialog.Builder(context)
                .setMessage("联网授权失败！请检查网络")
                .setCancelable(false)
                .setNegativeButton("确定", null).create()
    }

    fun authorizeNetwork() {
        // Requires the fragment to be attached, since a null activity throws here.
        AuthorizeUtils.authorizeNetwork(activity!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new component is built on each onCreate, tied to this fragment instance through
        // FragmentModule.
        presenter = DaggerFragmentComponent.builder().fragmentModule(FragmentModule(this)).build()
        createNetworkErrorDialog()
    }

    override fun proDialogDismiss() {
        ProgressDialogUtils.dismiss()
    }

    override fun proDialogShow(msg: String) {
        ProgressDialogUtils.show(context, msg, false, null)
    }

    override fun showToast(msg: String) {
        ToastUtils.show(activity, msg)
    }

    /**
     * Open so subclasses can release their own cached views as well. It is a no-op when no cache
     * was assigned.
     */
    open fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base teardown, so subclass views are already detached when the cache is
        // emptied.
        clearViewCache()
    }

}
