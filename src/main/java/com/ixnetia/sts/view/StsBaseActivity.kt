/*
 * Base activity for these screens: it blocks screenshots when created, tints the status bar with
 * the cached theme color on each start, and offers a long-toast helper.
 */
package com.ixnetia.sts.view

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsToastUtil

/**
 * 基础页面类
 */
open class StsBaseActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Besides blocking screenshots, FLAG_SECURE also hides the window content in recent-app
        // previews.
        super.onCreate(savedInstanceState)
        // 防止截屏
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    public override fun onStart() {
        super.onStart()
        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The color is read again on each onStart, so a changed theme color shows when the
            // screen returns; statusBarColor exists only from Lollipop.
            window.statusBarColor = StsCacheUtil.getThemeColor(this)
        }
    }

    /**
     * 展示长时间toast
     * @param text String
     */
    fun showToast(text: String) {
        StsToastUtil.showToastLongTime(this, text)
    }
}
