/*
 * Links a SignImgActivity to its layout. The ImageView iv_sign_img goes into the activity's
 * ivSignImg field. The ll_left and tv_edit views both get debounced click listeners that call the
 * activity's OnClick, using the capitalized name as written. unbind clears that field and both
 * listeners once, and throws if called again.
 */
package com.ixnetia.ecs.personal.ui.mine.cert;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.R;

public class SignImgActivity_ViewBinding implements Unbinder {
  public SignImgActivity target;

  public View leftView;

  public View editView;

  @UiThread
  public SignImgActivity_ViewBinding(final SignImgActivity target, View source) {
    this.target = target;

    View view;
    target.ivSignImg = Utils.findRequiredViewAsType(source, R.id.iv_sign_img, "field 'ivSignImg'", ImageView.class);
    // The quoted text names the bound method, so a missing view reports OnClick in its error
    // message.
    view = Utils.findRequiredView(source, R.id.ll_left, "method 'OnClick'");
    leftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_edit, "method 'OnClick'");
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignImgActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivSignImg = null;

    leftView.setOnClickListener(null);
    leftView = null;
    editView.setOnClickListener(null);
    editView = null;
  }
}
