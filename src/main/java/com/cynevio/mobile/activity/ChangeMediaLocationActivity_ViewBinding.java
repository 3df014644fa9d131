/*
 * Sets the activity's two spinner fields to the views with the matching ids and later clears them.
 * The one-argument constructor searches the window's decor view. findRequiredViewAsType fails when
 * a view is missing or of another type.
 */
package com.cynevio.mobile.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cynevio.mobile.R;

public class ChangeMediaLocationActivity_ViewBinding implements Unbinder {
  private ChangeMediaLocationActivity target;

  @UiThread
  public ChangeMediaLocationActivity_ViewBinding(ChangeMediaLocationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangeMediaLocationActivity_ViewBinding(ChangeMediaLocationActivity target, View source) {
    this.target = target;

    target.mRoomSpinner = Utils.findRequiredViewAsType(source, R.id.propertyRoomSpinner, "field 'mRoomSpinner'", Spinner.class);
    target.mItemSpinner = Utils.findRequiredViewAsType(source, R.id.propertyItemSpinner, "field 'mItemSpinner'", Spinner.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangeMediaLocationActivity target = this.target;
    if (target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
    // Clearing target makes a second unbind call throw IllegalStateException.
    this.target = null;

    target.mRoomSpinner = null;
    target.mItemSpinner = null;
  }
}
