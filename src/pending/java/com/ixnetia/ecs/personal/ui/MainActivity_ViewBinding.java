/*
 * Wires three views of the activity's content to its click handlers: two send clicks to onTabClick
 * and one to onBtnClick. The constructor finds each view by resource id under source, keeps it in
 * a field and attaches a ButterKnife debouncing listener. unbind reverses this once, detaching
 * every listener and dropping the view references.
 */
package com.ixnetia.ecs.personal.ui;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class MainActivity_ViewBinding implements Unbinder {
    public MainActivity target;

    public View tabClickView1;
    public View tabClickView2;
    public View btnClickView;

    @UiThread
    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws IllegalStateException, quoting this description, when the id is
        // absent under source. A layout without any of these views therefore fails at bind time
        // rather than on first click.
        view = Utils.findRequiredView(source, 2131165422, "method 'onTabClick'");
        tabClickView1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTabClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165423, "method 'onTabClick'");
        tabClickView2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTabClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165424, "method 'onBtnClick'");
        btnClickView = view;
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

        tabClickView1.setOnClickListener(null);
        tabClickView1 = null;
        tabClickView2.setOnClickListener(null);
        tabClickView2 = null;
        btnClickView.setOnClickListener(null);
        btnClickView = null;
    }
}
