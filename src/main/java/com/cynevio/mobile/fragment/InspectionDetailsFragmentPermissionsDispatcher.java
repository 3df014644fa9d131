/*
 * Gates the fragment's camera and gallery capture actions behind the storage write permission.
 * Each ...WithCheck method runs its action at once if the permission is granted. Otherwise it
 * either shows the fragment's rationale with a PermissionRequest whose proceed asks for the
 * permission, or asks directly. The fragment's permission result is handled by
 * onRequestPermissionsResult, which uses the request code to resume the matching action or to
 * report a denial.
 */
package com.cynevio.mobile.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class InspectionDetailsFragmentPermissionsDispatcher {

  /**
   * The request codes tell the two flows apart in onRequestPermissionsResult: 6 resumes camera
   * capture and 7 resumes gallery capture.
   */
  private static final int REQUEST_CAPTURECAMERAPHOTO = 6;

  private static final int REQUEST_CAPTUREGALLERYPHOTO = 7;

  /**
   * Both actions need the same single permission, but each keeps its own array paired with its
   * request code.
   */
  private static final String[] PERMISSION_CAPTURECAMERAPHOTO = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE" };

  private static final String[] PERMISSION_CAPTUREGALLERYPHOTO = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE" };

  private InspectionDetailsFragmentPermissionsDispatcher() {
  }

  static void captureCameraPhotoWithCheck(
      InspectionDetailsFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(),
        PERMISSION_CAPTURECAMERAPHOTO)) {
      target.captureCameraPhoto();
    } else {
      // This is true when the user denied earlier without choosing not to be asked again, so the
      // rationale is shown first and the system prompt waits for proceed.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target,
          PERMISSION_CAPTURECAMERAPHOTO)) {
        target.showRationaleForWriteExternalStorage(
            new CaptureCameraPhotoPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_CAPTURECAMERAPHOTO,
            REQUEST_CAPTURECAMERAPHOTO);
      }
    }
  }

  static void captureGalleryPhotoWithCheck(
      InspectionDetailsFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(),
        PERMISSION_CAPTUREGALLERYPHOTO)) {
      target.captureGalleryPhoto();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target,
          PERMISSION_CAPTUREGALLERYPHOTO)) {
        target.showRationaleForWriteExternalStorage(
            new CaptureGalleryPhotoPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_CAPTUREGALLERYPHOTO,
            REQUEST_CAPTUREGALLERYPHOTO);
      }
    }
  }

  /**
   * verifyPermissions passes only if every entry in grantResults is granted; an unknown request
   * code is ignored.
   */
  static void onRequestPermissionsResult(
      InspectionDetailsFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CAPTURECAMERAPHOTO:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.captureCameraPhoto();
        } else {
          // After a denial, a missing rationale flag means the system will no longer prompt, so
          // the never-ask message is shown instead of the plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(
              target, PERMISSION_CAPTURECAMERAPHOTO)) {
            target.showNeverAskForWriteExternalStorage();
          } else {
            target.showDeniedForWriteExternalStorage();
          }
        }
        break;
      case REQUEST_CAPTUREGALLERYPHOTO:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.captureGalleryPhoto();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(
              target, PERMISSION_CAPTUREGALLERYPHOTO)) {
            target.showNeverAskForWriteExternalStorage();
          } else {
            target.showDeniedForWriteExternalStorage();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class CaptureCameraPhotoPermissionRequest implements
      PermissionRequest {

    /**
     * The reference is weak so a pending rationale prompt does not keep the fragment alive; if the
     * fragment has been collected, proceed and cancel do nothing.
     */
    private final WeakReference<InspectionDetailsFragment> weakTarget;

    private CaptureCameraPhotoPermissionRequest(
        InspectionDetailsFragment target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      InspectionDetailsFragment target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.requestPermissions(
          PERMISSION_CAPTURECAMERAPHOTO, REQUEST_CAPTURECAMERAPHOTO);
    }

    @Override
    public void cancel() {
      InspectionDetailsFragment target = weakTarget.get();
      if (target == null) {
        return;
      }
      // Declining the rationale is reported the same way as denying the system prompt.
      target.showDeniedForWriteExternalStorage();
    }
  }

  private static final class CaptureGalleryPhotoPermissionRequest implements
      PermissionRequest {

    private final WeakReference<InspectionDetailsFragment> weakTarget;

    private CaptureGalleryPhotoPermissionRequest(
        InspectionDetailsFragment target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      InspectionDetailsFragment target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.requestPermissions(
          PERMISSION_CAPTUREGALLERYPHOTO, REQUEST_CAPTUREGALLERYPHOTO);
    }

    @Override
    public void cancel() {
      InspectionDetailsFragment target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForWriteExternalStorage();
    }
  }
}
