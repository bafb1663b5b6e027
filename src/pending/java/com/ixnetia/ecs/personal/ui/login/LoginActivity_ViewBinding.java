/*
 * Binds the login screen's inputs into the activity: an AutoCompleteTextView for etPhoneNum, a
 * LinearLayout for llValidCode, an EditText for etValidCode and a ValidCodeButton for tvValidCode.
 * Four views, tvValidCode among them, send clicks to onBtnClick through debouncing listeners, so
 * that handler must tell them apart by the view it is given. unbind may run once; it nulls the
 * four activity fields and then removes each listener.
 */
package com.ixnetia.ecs.personal.ui.login;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.customview.ValidCodeButton;

public class LoginActivity_ViewBinding implements Unbinder {
    public LoginActivity target;

    public View validCodeView;
    public View btnClickView1;
    public View btnClickView2;
    public View btnClickView3;

    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        // Each typed lookup throws IllegalStateException when the id is absent under source or the
        // view is not of the named class. A layout change that swaps a widget type therefore fails
        // here, at bind time.
        target.etPhoneNum = Utils.findRequiredViewAsType(source, 2131165347, "field 'etPhoneNum'", AutoCompleteTextView.class);
        target.llValidCode = Utils.findRequiredViewAsType(source, 2131165429, "field 'llValidCode'", LinearLayout.class);
        target.etValidCode = Utils.findRequiredViewAsType(source, 2131165356, "field 'etValidCode'", EditText.class);
        // The click source is looked up once. castView types that view as ValidCodeButton for the
        // field, and the plain reference in validCodeView lets unbind remove its listener after
        // tvValidCode is nulled.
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
        view = Utils.findRequiredView(source, 2131165564, "method 'onBtnClick'");
        btnClickView2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnClick(v);
            }
        });
        view = Utils.findRequiredView(source, 2131165590, "method 'onBtnClick'");
        btnClickView3 = view;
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
        // The local copy keeps access to the activity after this.target is cleared, and the
        // cleared field is what makes a second call throw.
        LoginActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etPhoneNum = null;
        target.llValidCode = null;
        target.etValidCode = null;
        target.tvValidCode = null;

        validCodeView.setOnClickListener(null);
        validCodeView = null;
        btnClickView1.setOnClickListener(null);
        btnClickView1 = null;
        btnClickView2.setOnClickListener(null);
        btnClickView2 = null;
        btnClickView3.setOnClickListener(null);
        btnClickView3 = null;
    }
}
