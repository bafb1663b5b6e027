/*
 * Connects a MineFragment to four clickable views inside its root view. The constructor looks up
 * each required view by id and stores it in a field. It then installs a debounced click listener
 * that forwards to the fragment: one view goes to onClick and three to onCertClick. unbind
 * reverses this, detaching every listener and dropping the stored views so none of them still
 * reaches the fragment. Construction must come first, and unbind may run only once.
 */
package com.ixnetia.ecs.personal.ui.mine;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.R;

public final class MineFragment_ViewBinding implements Unbinder {
  public MineFragment target;

  public View settingView;

  public View certManagerView;

  public View certRequestView;

  public View certApplyView;

  @UiThread
  public MineFragment_ViewBinding(final MineFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, and the quoted text names the
    // missing binding in that error.
    view = Utils.findRequiredView(source, R.id.ll_setting, "method 'onClick'");
    settingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_cert_manager, "method 'onCertClick'");
    certManagerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCertClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_cert_request, "method 'onCertClick'");
    certRequestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCertClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_cert_apply, "method 'onCertClick'");
    certApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCertClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Nulling target first makes a second call fail here with a clear message instead of calling
    // setOnClickListener on view fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    settingView.setOnClickListener(null);
    settingView = null;
    certManagerView.setOnClickListener(null);
    certManagerView = null;
    certRequestView.setOnClickListener(null);
    certRequestView = null;
    certApplyView.setOnClickListener(null);
    certApplyView = null;
  }
}
