/*
 * Shows the user agreement and privacy page from ApiEndpoints.agreementUrl in a WebView with
 * JavaScript, caching and zoom turned off. The WebViewClient shows the progress bar when a page
 * starts loading and hides it when the page finishes. In between, the WebChromeClient feeds load
 * progress into the bar. The back key steps back through the WebView's history before it leaves
 * the activity.
 */
package com.ixnetia.ecs.personal.ui.login

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.network.ApiEndpoints
import com.ixnetia.ecs.personal.R
import com.ixnetia.ecs.personal.base.BaseActivity

/**
 * 协议与声明页面
 */
class UserAgreementActivity : BaseActivity() {
    private val iv_back: ImageView get() = findViewById(R.id.iv_back)
    private val tv_header_title: TextView get() = findViewById(R.id.tv_header_title)
    private val web_view_user_agreement: WebView get() = findViewById(R.id.web_view_user_agreement)
    private val web_view_progressbar: ProgressBar get() = findViewById(R.id.web_view_progressbar)

    override fun refreshData() {
        iv_back.setOnClickListener { onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)
        tv_header_title.text = "协议与声明"
        web_view_user_agreement.loadUrl(ApiEndpoints.agreementUrl)
        web_view_user_agreement.webChromeClient = webChromeClient
        web_view_user_agreement.webViewClient = webViewClient

        web_view_user_agreement.settings.apply {
            javaScriptEnabled = false//是否允许执行js，默认为false
            // With caching off, the page is fetched from the network on every load rather than
            // from the cache.
            cacheMode = WebSettings.LOAD_NO_CACHE//不使用缓存
            setSupportZoom(false)//是否可以缩放
            builtInZoomControls = false//是否显示缩放按钮，默认false
            displayZoomControls = false//设置不显示缩放控件
        }
    }

    private val webViewClient: WebViewClient = object : WebViewClient() {
        /**
         * 网页加载完毕执行
         */
        override fun onPageFinished(view: WebView, url: String) {
            // The bar is hidden again for each finished page, including links followed inside the
            // WebView, which show it again through onPageStarted.
            web_view_progressbar.visibility = View.GONE
        }

        /**
         * 页面开始加载时
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            web_view_progressbar.visibility = View.VISIBLE
        }
    }

    private val webChromeClient: WebChromeClient = object : WebChromeClient() {
        // The alert is shown as a native dialog, and the result is confirmed at once, so the
        // page's script continues without waiting for the OK button. Returning true stops the
        // WebView from showing its own dialog.
        override fun onJsAlert(webView: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(webView.context)
            builder.setMessage(message).setPositiveButton("确定", null)
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            result.confirm()
            return true
        }

        //设置网页加载的进度条
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // newProgress runs from 0 to 100, which matches the ProgressBar's default maximum.
            web_view_progressbar.progress = newProgress
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            Log.i("TAG", "网页标题:" + title)
        }
    }

    //返回键优先在网页内后退
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.i("TAG", "是否有上一个页面:" + web_view_user_agreement.canGoBack())
        // The back key is consumed only while the WebView has history to return to. Other keys,
        // and back on the first page, fall through to the default handling, which leaves the
        // activity.
        return if (web_view_user_agreement.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            web_view_user_agreement.goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
