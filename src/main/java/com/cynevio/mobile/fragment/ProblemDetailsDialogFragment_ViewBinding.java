/*
 * Connects a ProblemDetailsDialogFragment to an inflated view. The constructor looks up each
 * required view by ID, stores it in the matching fragment field, and routes edit-button clicks to
 * edit(View). unbind reverses this by clearing the fields and the listener, and it may be called
 * only once per binding.
 */
package com.cynevio.mobile.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cynevio.mobile.R;

public class ProblemDetailsDialogFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, so a null value also shows that the binding is already released.
   */
  private ProblemDetailsDialogFragment target;

  /**
   * Edit button that carries the click listener, kept so unbind can detach it.
   */
  private View view2131230826;

  @UiThread
  public ProblemDetailsDialogFragment_ViewBinding(final ProblemDetailsDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException, naming the field, when the ID is
    // missing from the layout or the view has the wrong type.
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    target.mSignificance = Utils.findRequiredViewAsType(source, R.id.significance, "field 'mSignificance'", TextView.class);
    target.mImpactLabel = Utils.findRequiredViewAsType(source, R.id.impact_label, "field 'mImpactLabel'", TextView.class);
    target.mImpact = Utils.findRequiredViewAsType(source, R.id.impact, "field 'mImpact'", TextView.class);
    target.mSuggestionLabel = Utils.findRequiredViewAsType(source, R.id.suggestion_label, "field 'mSuggestionLabel'", TextView.class);
    target.mSuggestion = Utils.findRequiredViewAsType(source, R.id.suggestion, "field 'mSuggestion'", TextView.class);
    target.mAdditionalLabel = Utils.findRequiredViewAsType(source, R.id.additional_label, "field 'mAdditionalLabel'", TextView.class);
    target.mAdditional = Utils.findRequiredViewAsType(source, R.id.additional, "field 'mAdditional'", TextView.class);
    target.mUrl = Utils.findRequiredViewAsType(source, R.id.url, "field 'mUrl'", TextView.class);
    target.mRepairCostLabel = Utils.findRequiredViewAsType(source, R.id.repair_cost_label, "field 'mRepairCostLabel'", TextView.class);
    target.mRepairCost = Utils.findRequiredViewAsType(source, R.id.repair_cost, "field 'mRepairCost'", TextView.class);
    // Looked up as a plain View because it serves both the mEditButton field and the edit method;
    // the description names both for the error message.
    view = Utils.findRequiredView(source, R.id.btn_edit_concern, "field 'mEditButton' and method 'edit'");
    target.mEditButton = Utils.castView(view, R.id.btn_edit_concern, "field 'mEditButton'", Button.class);
    view2131230826 = view;
    // DebouncingOnClickListener ignores further clicks until the main thread runs again, so a
    // quick double tap calls edit only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.edit(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ProblemDetailsDialogFragment target = this.target;
    // A second unbind fails here instead of silently clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDescription = null;
    target.mSignificance = null;
    target.mImpactLabel = null;
    target.mImpact = null;
    target.mSuggestionLabel = null;
    target.mSuggestion = null;
    target.mAdditionalLabel = null;
    target.mAdditional = null;
    target.mUrl = null;
    target.mRepairCostLabel = null;
    target.mRepairCost = null;
    target.mEditButton = null;

    // Removes the listener so the button no longer holds a reference to the fragment.
    view2131230826.setOnClickListener(null);
    view2131230826 = null;
  }
}
