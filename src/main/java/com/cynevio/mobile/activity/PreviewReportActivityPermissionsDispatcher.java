/*
 * Runs a report download only once write-storage permission is held. onDownloadStartWithCheck
 * either calls onDownloadStart at once, or stores a pending request in a static field and asks for
 * the permission, showing the rationale first when the system says to. onRequestPermissionsResult
 * then grants that pending request or reports a denial, and clears it in both cases. The pending
 * request holds the activity weakly and does nothing once the activity is gone.
 */
package com.cynevio.mobile.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PreviewReportActivityPermissionsDispatcher {
  /**
   * This code lets onRequestPermissionsResult recognise this result among other permission
   * requests.
   */
  private static final int REQUEST_ONDOWNLOADSTART = 4;

  /**
   * This is a single static slot, so a second check made before the result arrives replaces the
   * first URL.
   */
  private static GrantableRequest PENDING_ONDOWNLOADSTART;

  private static final String[] PERMISSION_ONDOWNLOADSTART = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

  private PreviewReportActivityPermissionsDispatcher() { }

  static void onDownloadStartWithCheck(PreviewReportActivity target, String url) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONDOWNLOADSTART)) {
      target.onDownloadStart(url);
    } else {
      // The request is stored before the rationale is shown, so the rationale's proceed or cancel
      // acts on it.
      PENDING_ONDOWNLOADSTART = new OnDownloadStartPermissionRequest(target, url);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONDOWNLOADSTART)) {
        target.showRationaleForWriteExternalStorage(PENDING_ONDOWNLOADSTART);
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_ONDOWNLOADSTART, REQUEST_ONDOWNLOADSTART);
      }
    }
  }

  static void onRequestPermissionsResult(PreviewReportActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONDOWNLOADSTART:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_ONDOWNLOADSTART != null) {
            PENDING_ONDOWNLOADSTART.grant();
          }
        } else {
          // After a denial, when there is no rationale to show, the user has chosen not to be
          // asked again, so the never-ask handler runs instead of the plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONDOWNLOADSTART)) {
            target.showNeverAskForWriteExternalStorage();
          } else {
            target.showDeniedForWriteExternalStorage();
          }
        }
        // The slot is cleared after both outcomes, so a later result cannot replay an old URL.
        PENDING_ONDOWNLOADSTART = null;
        break;
      default:
        break;
    }
  }

  private static final class OnDownloadStartPermissionRequest implements GrantableRequest {
    /**
     * A weak reference stops the request in the static slot from keeping a destroyed activity
     * alive; each method returns silently once the activity has been collected.
     */
    private final WeakReference<PreviewReportActivity> weakTarget;

    private final String url;

    private OnDownloadStartPermissionRequest(PreviewReportActivity target, String url) {
      this.weakTarget = new WeakReference<>(target);
      this.url = url;
    }

    @Override
    public void proceed() {
      PreviewReportActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_ONDOWNLOADSTART, REQUEST_ONDOWNLOADSTART);
    }

    @Override
    public void cancel() {
      PreviewReportActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForWriteExternalStorage();
    }

    @Override
    public void grant() {
      PreviewReportActivity target = weakTarget.get();
      if (target == null) return;
      target.onDownloadStart(url);
    }
  }
}
