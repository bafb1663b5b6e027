/*
 * Routes clicks on two views of the activity's layout to its onClick method through debouncing
 * listeners. Each view is kept so unbind can later detach its listener and release it. The class
 * is not final and unbind is marked @CallSuper, so any subclass that overrides it must call this
 * version.
 */
package com.ixnetia.ecs.personal.ui.launch;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoginAppActivity_ViewBinding implements Unbinder {
    public LoginAppActivity target;

    public View clickView1;
    public View clickView2;

    @UiThread
    public LoginAppActivity_ViewBinding(final LoginAppActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, 2131165421, "method 'onClick'");
        clickView1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Both views land here, so onClick must branch on the view it receives.
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165433, "method 'onClick'");
        clickView2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        // Calling unbind a second time throws here, before any listener is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        clickView1.setOnClickListener(null);
        clickView1 = null;
        clickView2.setOnClickListener(null);
        clickView2 = null;
    }
}
