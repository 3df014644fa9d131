/*
 * Assigns PreviewReportActivity's progress bar and web view from the given root view, and unbind()
 * sets both back to null.
 */
package com.cynevio.mobile.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cynevio.mobile.R;

/**
 * Binds the progress bar and web view of PreviewReportActivity to its fields. unbind() clears
 * them and may run only once.
 */
public class PreviewReportActivity_ViewBinding implements Unbinder {
  private PreviewReportActivity target;

  @UiThread
  public PreviewReportActivity_ViewBinding(PreviewReportActivity target) {
    // Uses the window's decor view as the root for both lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreviewReportActivity_ViewBinding(PreviewReportActivity target, View source) {
    this.target = target;

    // Throws if a view is missing or of the wrong type; the quoted field name is used in that
    // error message.
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PreviewReportActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a second unbind fails on the check above.
    this.target = null;

    target.mProgressBar = null;
    target.mWebView = null;
  }
}
