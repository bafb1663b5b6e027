/*
 * Attaches a CertInfoActivity to its layout by looking up twenty-two TextViews and assigning each
 * to the matching activity field. It also gives the ll_left view a debounced click listener that
 * calls the activity's onClick. This class only locates the views, and the activity is what writes
 * text into them. The constructor must finish before the activity touches any of these fields, and
 * after unbind each of them is null again.
 */
package com.ixnetia.ecs.personal.ui.mine.cert;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixnetia.ecs.personal.R;

public class CertInfoActivity_ViewBinding implements Unbinder {
  public CertInfoActivity target;

  public View leftView;

  @UiThread
  public CertInfoActivity_ViewBinding(final CertInfoActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view is not a TextView. A layout
    // change that drops or retypes any of these ids therefore surfaces at bind time rather than as
    // a later null field.
    target.tvCertSn = Utils.findRequiredViewAsType(source, R.id.tv_cert_sn, "field 'tvCertSn'", TextView.class);
    target.tvCertVersion = Utils.findRequiredViewAsType(source, R.id.tv_cert_version, "field 'tvCertVersion'", TextView.class);
    target.tvNotBefore = Utils.findRequiredViewAsType(source, R.id.tv_not_before, "field 'tvNotBefore'", TextView.class);
    target.tvNotAfter = Utils.findRequiredViewAsType(source, R.id.tv_not_after, "field 'tvNotAfter'", TextView.class);
    target.tvCertAlgorithm = Utils.findRequiredViewAsType(source, R.id.tv_cert_algorithm, "field 'tvCertAlgorithm'", TextView.class);
    target.tvIssuerCn = Utils.findRequiredViewAsType(source, R.id.tv_issuer_cn, "field 'tvIssuerCn'", TextView.class);
    target.tvIssuerOu = Utils.findRequiredViewAsType(source, R.id.tv_issuer_ou, "field 'tvIssuerOu'", TextView.class);
    target.tvIssuerO = Utils.findRequiredViewAsType(source, R.id.tv_issuer_o, "field 'tvIssuerO'", TextView.class);
    target.tvIssuerL = Utils.findRequiredViewAsType(source, R.id.tv_issuer_l, "field 'tvIssuerL'", TextView.class);
    target.tvIssuerSt = Utils.findRequiredViewAsType(source, R.id.tv_issuer_st, "field 'tvIssuerSt'", TextView.class);
    target.tvIssuerC = Utils.findRequiredViewAsType(source, R.id.tv_issuer_c, "field 'tvIssuerC'", TextView.class);
    target.tvSubjectCn = Utils.findRequiredViewAsType(source, R.id.tv_subject_cn, "field 'tvSubjectCn'", TextView.class);
    target.tvSubjectOu = Utils.findRequiredViewAsType(source, R.id.tv_subject_ou, "field 'tvSubjectOu'", TextView.class);
    target.tvSubjectGivenname = Utils.findRequiredViewAsType(source, R.id.tv_subject_givenname, "field 'tvSubjectGivenname'", TextView.class);
    target.tvSubjectO = Utils.findRequiredViewAsType(source, R.id.tv_subject_o, "field 'tvSubjectO'", TextView.class);
    target.tvSubjectL = Utils.findRequiredViewAsType(source, R.id.tv_subject_l, "field 'tvSubjectL'", TextView.class);
    target.tvSubjectE = Utils.findRequiredViewAsType(source, R.id.tv_subject_e, "field 'tvSubjectE'", TextView.class);
    target.tvSubjectSt = Utils.findRequiredViewAsType(source, R.id.tv_subject_st, "field 'tvSubjectSt'", TextView.class);
    target.tvSubjectC = Utils.findRequiredViewAsType(source, R.id.tv_subject_c, "field 'tvSubjectC'", TextView.class);
    target.tvExt2 = Utils.findRequiredViewAsType(source, R.id.tv_ext_2, "field 'tvExt2'", TextView.class);
    target.tvExt3 = Utils.findRequiredViewAsType(source, R.id.tv_ext_3, "field 'tvExt3'", TextView.class);
    target.tvExt4 = Utils.findRequiredViewAsType(source, R.id.tv_ext_4, "field 'tvExt4'", TextView.class);
    // Only this view has a listener, so it is the single entry in unbind's listener cleanup.
    view = Utils.findRequiredView(source, R.id.ll_left, "method 'onClick'");
    leftView = view;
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
    // The instance field is set to null right away so that repeated unbind calls throw, while the
    // local copy still lets every activity field be reset below.
    CertInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each of the twenty-two fields assigned in the constructor is reset here. Adding a binding
    // above without a matching line here would leave that TextView referenced by the activity
    // after unbind.
    target.tvCertSn = null;
    target.tvCertVersion = null;
    target.tvNotBefore = null;
    target.tvNotAfter = null;
    target.tvCertAlgorithm = null;
    target.tvIssuerCn = null;
    target.tvIssuerOu = null;
    target.tvIssuerO = null;
    target.tvIssuerL = null;
    target.tvIssuerSt = null;
    target.tvIssuerC = null;
    target.tvSubjectCn = null;
    target.tvSubjectOu = null;
    target.tvSubjectGivenname = null;
    target.tvSubjectO = null;
    target.tvSubjectL = null;
    target.tvSubjectE = null;
    target.tvSubjectSt = null;
    target.tvSubjectC = null;
    target.tvExt2 = null;
    target.tvExt3 = null;
    target.tvExt4 = null;

    // Removing the listener matters because the anonymous listener captures target, so a view left
    // attached would keep the activity reachable.
    leftView.setOnClickListener(null);
    leftView = null;
  }
}
