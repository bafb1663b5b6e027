/*
 * Binds a UserGradeActivity to its layout. Three required views are written straight into the
 * activity's own fields. Two more get debounced click listeners that both call the activity's
 * onClick, which must tell them apart by the View it receives. unbind clears the activity fields
 * and the listeners, so it has to match the constructor field for field.
 */
package com.ixnetia.ecs.personal.ui.mine.authentication;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.R;

public class UserGradeActivity_ViewBinding implements Unbinder {
  public UserGradeActivity target;

  public View leftView;

  public View startCertificationView;

  @UiThread
  public UserGradeActivity_ViewBinding(final UserGradeActivity target, View source) {
    this.target = target;

    View view;
    target.ivSeniorGradeSel = Utils.findRequiredViewAsType(source, R.id.iv_senior_grade_sel, "field 'ivSeniorGradeSel'", ImageView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
    target.tvUserPhone = Utils.findRequiredViewAsType(source, R.id.tv_user_phone, "field 'tvUserPhone'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_left, "method 'onClick'");
    leftView = view;
    // DebouncingOnClickListener ignores a click on any debounced view that arrives before the
    // re-enable it posts to the main thread has run, so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_start_certification, "method 'onClick'");
    startCertificationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The local copy keeps the activity reachable so its fields can still be nulled after
    // this.target is cleared.
    UserGradeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivSeniorGradeSel = null;
    target.tvUserName = null;
    target.tvUserPhone = null;

    leftView.setOnClickListener(null);
    leftView = null;
    startCertificationView.setOnClickListener(null);
    startCertificationView = null;
  }
}
