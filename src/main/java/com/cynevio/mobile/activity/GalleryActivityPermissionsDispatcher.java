/*
 * Gates two GalleryActivity actions behind the write-external-storage permission. Each WithCheck
 * method does one of three things: it runs the action at once if the permission is already
 * granted, hands a request object to the activity's rationale UI when the system says an
 * explanation is due, or otherwise asks the system directly. The activity must forward its
 * permission result to onRequestPermissionsResult. That method uses the request code to choose
 * which action to run on a grant, or which denial message to show.
 */
package com.cynevio.mobile.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class GalleryActivityPermissionsDispatcher {
    /**
     * The request codes 1 and 2 route a system result back to the matching action, so they must
     * stay distinct from each other and from any other request code the activity uses.
     */
    private static final int REQUEST_ADDCAMERAIMAGE = 1;

    private static final String[] PERMISSION_ADDCAMERAIMAGE = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_CAPTUREGALLERYPHOTO = 2;

    private static final String[] PERMISSION_CAPTUREGALLERYPHOTO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private GalleryActivityPermissionsDispatcher() {
    }

    static void addCameraImageWithCheck(GalleryActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ADDCAMERAIMAGE)) {
            target.addCameraImage();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ADDCAMERAIMAGE)) {
            target.showRationaleForWriteExternalStorage(new AddCameraImagePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ADDCAMERAIMAGE,
                    REQUEST_ADDCAMERAIMAGE);
        }
    }

    static void captureGalleryPhotoWithCheck(GalleryActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CAPTUREGALLERYPHOTO)) {
            target.captureGalleryPhoto();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREGALLERYPHOTO)) {
            target.showRationaleForWriteExternalStorage(new CaptureGalleryPhotoPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CAPTUREGALLERYPHOTO, REQUEST_CAPTUREGALLERYPHOTO);
        }
    }

    /**
     * grantResults is judged by verifyPermissions. On a denial, if the system no longer offers a
     * rationale, the user has opted out of further prompts, so the never-ask message is shown
     * instead of the plain denial. Unknown codes fall to default and are ignored.
     */
    static void onRequestPermissionsResult(GalleryActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ADDCAMERAIMAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.addCameraImage();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ADDCAMERAIMAGE)) {
                    target.showNeverAskForWriteExternalStorage();
                } else {
                    target.showDeniedForWriteExternalStorage();
                }
                break;
            case REQUEST_CAPTUREGALLERYPHOTO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.captureGalleryPhoto();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREGALLERYPHOTO)) {
                    target.showNeverAskForWriteExternalStorage();
                } else {
                    target.showDeniedForWriteExternalStorage();
                }
                break;
            default:
                break;
        }
    }

    private static final class CaptureGalleryPhotoPermissionRequest implements PermissionRequest {
        /**
         * A weak reference means a pending rationale does not keep a finished activity alive; once
         * it is collected, proceed and cancel silently do nothing.
         */
        private final WeakReference<GalleryActivity> weakTarget;

        private CaptureGalleryPhotoPermissionRequest(GalleryActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            GalleryActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            // The same request code as the direct path is used, so the result lands in the same
            // branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_CAPTUREGALLERYPHOTO, REQUEST_CAPTUREGALLERYPHOTO);
        }

        @Override
        public void cancel() {
            GalleryActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            // Declining the rationale is treated as an ordinary denial, never as never-ask.
            target.showDeniedForWriteExternalStorage();
        }
    }

    private static final class AddCameraImagePermissionRequest implements PermissionRequest {
        /**
         * Same weak-reference pattern as the request class above, bound to the add-camera-image
         * request code.
         */
        private final WeakReference<GalleryActivity> weakTarget;

        private AddCameraImagePermissionRequest(GalleryActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            GalleryActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_ADDCAMERAIMAGE, REQUEST_ADDCAMERAIMAGE);
        }

        @Override
        public void cancel() {
            GalleryActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            // As with the capture request, cancelling shows the plain denial message.
            target.showDeniedForWriteExternalStorage();
        }
    }
}
