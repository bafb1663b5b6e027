/*
 * Hooks three views of the activity's layout to one onBtnClick handler. Each view is found under
 * source by resource id, stored and given a debouncing listener, which passes a rapid double tap
 * on as a single call. unbind runs a single time, removing the three listeners and dropping the
 * view references.
 */
package com.ixnetia.ecs.personal.ui.home;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class PdfFormActivity_ViewBinding implements Unbinder {
    public PdfFormActivity target;

    public View btnClickView1;
    public View btnClickView2;
    public View btnClickView3;

    @UiThread
    public PdfFormActivity_ViewBinding(final PdfFormActivity target, View source) {
        this.target = target;

        View view;
        // The same id is bound by other activities in this package. Lookup is limited to source,
        // so each binding finds the view in its own layout.
        view = Utils.findRequiredView(source, 2131165380, "method 'onBtnClick'");
        btnClickView1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165554, "method 'onBtnClick'");
        btnClickView2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165384, "method 'onBtnClick'");
        btnClickView3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Listeners are cleared before the fields go null, because the fields are the only path
        // this class has to those views.
        btnClickView1.setOnClickListener(null);
        btnClickView1 = null;
        btnClickView2.setOnClickListener(null);
        btnClickView2 = null;
        btnClickView3.setOnClickListener(null);
        btnClickView3 = null;
    }
}
