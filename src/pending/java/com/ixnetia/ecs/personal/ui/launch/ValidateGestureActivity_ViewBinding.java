/*
 * Fills the activity's locusview and tvStatus fields with views checked as LocusPwdView and
 * TextView. Clicks on a third view go to onClick through a debouncing listener. unbind reverses
 * both steps once: it nulls those fields on the activity and detaches the listener.
 */
package com.ixnetia.ecs.personal.ui.launch;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.customview.LocusPwdView;

public class ValidateGestureActivity_ViewBinding implements Unbinder {
    public ValidateGestureActivity target;

    public View clickView;

    @UiThread
    public ValidateGestureActivity_ViewBinding(final ValidateGestureActivity target, View source) {
        this.target = target;

        View view;
        target.locusview = Utils.findRequiredViewAsType(source, 2131165432, "field 'locusview'", LocusPwdView.class);
        target.tvStatus = Utils.findRequiredViewAsType(source, 2131165585, "field 'tvStatus'", TextView.class);
        // This view is only a click source, so it needs no type check and is kept only in
        // clickView, for unbind.
        view = Utils.findRequiredView(source, 2131165559, "method 'onClick'");
        clickView = view;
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
        ValidateGestureActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling these drops the activity's references to the views of this layout.
        target.locusview = null;
        target.tvStatus = null;

        clickView.setOnClickListener(null);
        clickView = null;
    }
}
