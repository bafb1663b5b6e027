/*
 * Binds a CertManagerActivity to its layout. The fingerprint Switch is stored in the activity and
 * given a debounced click listener calling onItemClick and a touch listener calling onItemTouch.
 * Six more views get click listeners: five go to onClick and the edit-sign-image view goes to
 * onItemClick. Each view is kept in a field of this class, so unbind can detach exactly the
 * listeners it attached, including the touch listener, and then drop the references.
 */
package com.ixnetia.ecs.personal.ui.mine.cert;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.R;

public class CertManagerActivity_ViewBinding implements Unbinder {
  public CertManagerActivity target;

  public View fingerprintSwitchView;

  public View leftView;

  public View changePasswordView;

  public View forgetPasswordView;

  public View changeSignPasswordView;

  public View forgetSignPasswordView;

  public View changePhoneView;

  public View editSignImageView;

  /**
   * The lint suppression covers setting a touch listener on a view without a matching performClick
   * call.
   */
  @SuppressLint("ClickableViewAccessibility") @UiThread
  public CertManagerActivity_ViewBinding(final CertManagerActivity target, View source) {
    this.target = target;

    View view;
    // One lookup serves three bindings, so the description lists all of them and a missing id
    // reports each one in the error.
    view = Utils.findRequiredView(source, R.id.switch_fingerprint, "field 'switchFingerprint', method 'onItemClick', and method 'onItemTouch'");
    // castView checks the view already found against Switch and throws if the layout uses another
    // type; it does not search again.
    target.switchFingerprint = Utils.castView(view, R.id.switch_fingerprint, "field 'switchFingerprint'", Switch.class);
    fingerprintSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onItemClick(v);
      }
    });
    // Whatever onItemTouch returns goes back to the framework. Returning true consumes the event,
    // so the switch's own touch handling, and with it the click listener above, does not run for
    // that gesture.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onItemTouch(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_left, "method 'onClick'");
    leftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_change_password, "method 'onClick'");
    changePasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_forget_password, "method 'onClick'");
    forgetPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_change_sign_password, "method 'onClick'");
    changeSignPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_forget_sign_password, "method 'onClick'");
    forgetSignPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_change_phone, "method 'onClick'");
    changePhoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Unlike the other buttons, this one shares onItemClick with the fingerprint switch, so that
    // method receives both views.
    view = Utils.findRequiredView(source, R.id.btn_edit_sign_image, "method 'onItemClick'");
    editSignImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onItemClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CertManagerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.switchFingerprint = null;

    // The switch holds two listeners and both are removed, since either one captures target.
    fingerprintSwitchView.setOnClickListener(null);
    fingerprintSwitchView.setOnTouchListener(null);
    fingerprintSwitchView = null;
    leftView.setOnClickListener(null);
    leftView = null;
    changePasswordView.setOnClickListener(null);
    changePasswordView = null;
    forgetPasswordView.setOnClickListener(null);
    forgetPasswordView = null;
    changeSignPasswordView.setOnClickListener(null);
    changeSignPasswordView = null;
    forgetSignPasswordView.setOnClickListener(null);
    forgetSignPasswordView = null;
    changePhoneView.setOnClickListener(null);
    changePhoneView = null;
    editSignImageView.setOnClickListener(null);
    editSignImageView = null;
  }
}
