/*
 * Puts the fragment's camera-for-photo action behind the permission to write external storage.
 * launchCameraForPhotoWithCheck runs the action at once if the permission is already held.
 * Otherwise it either gives the fragment a request object so it can show a rationale, or asks the
 * system directly. The system's answer comes back through onRequestPermissionsResult, which is
 * matched by the shared request code and either runs the action or reports the denial to the
 * fragment.
 */
package com.cynevio.mobile.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RoomDetailsFragmentPermissionsDispatcher {

    /**
     * Request code that links each requestPermissions call to the matching case in
     * onRequestPermissionsResult, so both places must use this same value.
     */
    private static final int REQUEST_LAUNCHCAMERAFORPHOTO = 13;

    private static final String[] PERMISSION_LAUNCHCAMERAFORPHOTO = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private RoomDetailsFragmentPermissionsDispatcher() {
    }

    static void launchCameraForPhotoWithCheck(RoomDetailsFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_LAUNCHCAMERAFORPHOTO)) {
            target.launchCameraForPhoto();
        } else {
            // True when the user has denied before without blocking future prompts, so an
            // explanation is shown first and the request waits for proceed or cancel.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LAUNCHCAMERAFORPHOTO)) {
                target.showRationaleForWriteExternalStorage(new RoomDetailsFragmentPermissionsDispatcher.LaunchCameraForPhotoPermissionRequest(target));
            } else {
                target.requestPermissions(PERMISSION_LAUNCHCAMERAFORPHOTO, REQUEST_LAUNCHCAMERAFORPHOTO);
            }
        }
    }

    static void onRequestPermissionsResult(RoomDetailsFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LAUNCHCAMERAFORPHOTO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchCameraForPhoto();
                } else {
                    // After a denial, no rationale means the system will no longer prompt, so the
                    // never-ask handler is used instead of the ordinary denied one.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LAUNCHCAMERAFORPHOTO)) {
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

    private static final class LaunchCameraForPhotoPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale dialog does not keep the fragment alive; once the
         * fragment is gone, proceed and cancel do nothing.
         */
        private final WeakReference<RoomDetailsFragment> weakTarget;

        private LaunchCameraForPhotoPermissionRequest(RoomDetailsFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            RoomDetailsFragment target = weakTarget.get();
            if (target != null) {
                target.requestPermissions(PERMISSION_LAUNCHCAMERAFORPHOTO, REQUEST_LAUNCHCAMERAFORPHOTO);
            }
        }

        public void cancel() {
            RoomDetailsFragment target = weakTarget.get();
            if (target != null) {
                target.showDeniedForWriteExternalStorage();
            }
        }
    }
}
