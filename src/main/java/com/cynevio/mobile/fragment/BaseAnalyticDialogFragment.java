/*
 * Base dialog fragment that reports a screen view to the analytics Tracker each time a dialog is
 * created. The screen name comes from AnalyticUtils.getScreenNameDialog, with the runtime
 * subclass's simple name used when that returns null.
 */
package com.cynevio.mobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;

public class BaseAnalyticDialogFragment extends DialogFragment {

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreate also runs when a dialog is recreated, for example after rotation, so a restored
    // dialog sends another hit.
    sendScreenViewEvent();
  }

  private void sendScreenViewEvent() {
    Tracker tracker = AnalyticHelper.getTracker();
    tracker.setScreenName(getScreenName());
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  private String getScreenName() {
    String screenName = AnalyticUtils.getScreenNameDialog(this);
    return screenName != null ? screenName : getClass().getSimpleName();
  }
}
