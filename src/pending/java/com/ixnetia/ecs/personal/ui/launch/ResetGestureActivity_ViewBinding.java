/*
 * Binds the reset screen's two EditText inputs and a ValidCodeButton straight into fields of the
 * activity. It also routes clicks on that button and two other views to onBtnClick. Because the
 * button is both a field and a click source, it is looked up once and also kept in validCodeView.
 * unbind, permitted only once, clears the activity's fields and then detaches all three listeners.
 */
package com.ixnetia.ecs.personal.ui.launch;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.customview.ValidCodeButton;

public class ResetGestureActivity_ViewBinding implements Unbinder {
    public ResetGestureActivity target;

    public View validCodeView;
    public View btnClickView1;
    public View btnClickView2;

    @UiThread
    public ResetGestureActivity_ViewBinding(final ResetGestureActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType both locates the view and checks that it is an EditText, throwing
        // IllegalStateException with the field description otherwise.
        target.etPhoneNum = Utils.findRequiredViewAsType(source, 2131165349, "field 'etPhoneNum'", EditText.class);
        target.etValidCode = Utils.findRequiredViewAsType(source, 2131165356, "field 'etValidCode'", EditText.class);
        // One lookup serves two uses. castView checks that this same view is a ValidCodeButton for
        // the field, while the uncast View is kept so unbind can remove its listener.
        view = Utils.findRequiredView(source, 2131165591, "field 'tvValidCode' and method 'onBtnClick'");
        target.tvValidCode = Utils.castView(view, 2131165591, "field 'tvValidCode'", ValidCodeButton.class);
        validCodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165380, "method 'onBtnClick'");
        btnClickView1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165582, "method 'onBtnClick'");
        btnClickView2 = view;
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
        // A local copy is taken because this.target is nulled before the activity's fields are
        // cleared through it.
        ResetGestureActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etPhoneNum = null;
        target.etValidCode = null;
        target.tvValidCode = null;

        validCodeView.setOnClickListener(null);
        validCodeView = null;
        btnClickView1.setOnClickListener(null);
        btnClickView1 = null;
        btnClickView2.setOnClickListener(null);
        btnClickView2 = null;
    }
}
