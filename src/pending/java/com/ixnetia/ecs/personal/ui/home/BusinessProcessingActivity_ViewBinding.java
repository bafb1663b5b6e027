/*
 * Connects two views of the activity's layout to its single onBtnClick handler. The constructor
 * finds each view by resource id beneath source, keeps it and sets a debouncing click listener.
 * unbind, allowed only once, removes both listeners and clears the fields.
 */
package com.ixnetia.ecs.personal.ui.home;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class BusinessProcessingActivity_ViewBinding implements Unbinder {
    public BusinessProcessingActivity target;

    public View btnClickView1;
    public View btnClickView2;

    @UiThread
    public BusinessProcessingActivity_ViewBinding(final BusinessProcessingActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, 2131165380, "method 'onBtnClick'");
        btnClickView1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Both views share this handler, so the view passed in is the only clue to which
                // one was tapped.
                target.onBtnClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165530, "method 'onBtnClick'");
        btnClickView2 = view;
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
        // The listeners captured the constructor's target parameter, not this field. Nulling the
        // field alone would not release the activity; clearing the listeners below does that.
        target = null;

        btnClickView1.setOnClickListener(null);
        btnClickView1 = null;
        btnClickView2.setOnClickListener(null);
        btnClickView2 = null;
    }
}
