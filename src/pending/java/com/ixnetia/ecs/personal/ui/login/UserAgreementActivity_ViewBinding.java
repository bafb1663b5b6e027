/*
 * Puts the activity's ProgressBar and WebView into its progressBar and webView fields after
 * checking each view's type. Clicks on one more view go to onBtnClick through a debouncing
 * listener. unbind, allowed once, nulls both fields and detaches that listener.
 */
package com.ixnetia.ecs.personal.ui.login;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UserAgreementActivity_ViewBinding implements Unbinder {
    public UserAgreementActivity target;

    public View btnClickView;

    @UiThread
    public UserAgreementActivity_ViewBinding(final UserAgreementActivity target, View source) {
        this.target = target;

        View view;
        // Both field lookups come before the listener is set, so a missing or mistyped view throws
        // before any click wiring happens.
        target.progressBar = Utils.findRequiredViewAsType(source, 2131165600, "field 'progressBar'", ProgressBar.class);
        target.webView = Utils.findRequiredViewAsType(source, 2131165601, "field 'webView'", WebView.class);
        view = Utils.findRequiredView(source, 2131165380, "method 'onBtnClick'");
        btnClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClick(v);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        UserAgreementActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressBar = null;
        target.webView = null;

        // Removing the listener matters because the anonymous listener holds the activity captured
        // from the constructor, not this.target.
        btnClickView.setOnClickListener(null);
        btnClickView = null;
    }
}
