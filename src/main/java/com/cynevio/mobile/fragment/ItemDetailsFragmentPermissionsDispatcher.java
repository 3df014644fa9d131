/*
 * Runs four media-capture actions of an ItemDetailsFragment only when the app holds the
 * storage-write permission. Each WithCheck method runs its action at once if the permission is
 * held. Otherwise it either hands the fragment a PermissionRequest to show a rationale, or
 * requests the permission with its own request code. Results come back through
 * onRequestPermissionsResult, which maps the code to its action and either runs it or tells the
 * fragment the request was denied or can no longer be asked. The nested request classes hold the
 * fragment weakly and either re-request the permission or report a denial.
 */
package com.cynevio.mobile.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ItemDetailsFragmentPermissionsDispatcher {
    /**
     * Codes 9 to 12 are the only thing that tells the four actions apart when a result arrives, so
     * they must stay distinct from each other and from any other request code the fragment uses.
     */
    private static final int REQUEST_CAPTURECAMERAPHOTO = 9;

    /**
     * Each action has its own one-element array, though all four name the same permission. The
     * array is used for the check, the rationale test and the request, so changing one action's
     * permission only means editing its array.
     */
    private static final String[] PERMISSION_CAPTURECAMERAPHOTO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_CAPTURECAMERAVIDEO = 10;

    private static final String[] PERMISSION_CAPTURECAMERAVIDEO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_CAPTUREGALLERYPHOTO = 11;

    private static final String[] PERMISSION_CAPTUREGALLERYPHOTO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_CAPTUREGALLERYVIDEO = 12;

    private static final String[] PERMISSION_CAPTUREGALLERYVIDEO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * The class has only static members, so it is never instantiated.
     */
    private ItemDetailsFragmentPermissionsDispatcher() {
    }

    /**
     * Suppose the first call comes on a device without the permission and with no earlier denial.
     * hasSelfPermissions is false and the rationale test is false, so requestPermissions is called
     * with code 9. After one denial the rationale branch is taken instead, and the fragment's
     * rationale UI decides whether to proceed.
     */
    static void captureCameraPhotoWithCheck(ItemDetailsFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CAPTURECAMERAPHOTO)) {
            target.captureCameraPhoto();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTURECAMERAPHOTO)) {
            target.showRationaleForWriteExternalStorage(new CaptureCameraPhotoPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_CAPTURECAMERAPHOTO, REQUEST_CAPTURECAMERAPHOTO);
        }
    }

    /**
     * Same three-way choice as the camera photo path, using request code 10.
     */
    static void captureCameraVideoWithCheck(ItemDetailsFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CAPTURECAMERAVIDEO)) {
            target.captureCameraVideo();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTURECAMERAVIDEO)) {
            target.showRationaleForWriteExternalStorage(new CaptureCameraVideoPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_CAPTURECAMERAVIDEO, REQUEST_CAPTURECAMERAVIDEO);
        }
    }

    /**
     * Same three-way choice, using request code 11.
     */
    static void captureGalleryPhotoWithCheck(ItemDetailsFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CAPTUREGALLERYPHOTO)) {
            target.captureGalleryPhoto();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREGALLERYPHOTO)) {
            target.showRationaleForWriteExternalStorage(new CaptureGalleryPhotoPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_CAPTUREGALLERYPHOTO, REQUEST_CAPTUREGALLERYPHOTO);
        }
    }

    /**
     * Same three-way choice, using request code 12.
     */
    static void captureGalleryVideoWithCheck(ItemDetailsFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CAPTUREGALLERYVIDEO)) {
            target.captureGalleryVideo();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREGALLERYVIDEO)) {
            target.showRationaleForWriteExternalStorage(new CaptureGalleryVideoPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_CAPTUREGALLERYVIDEO, REQUEST_CAPTUREGALLERYVIDEO);
        }
    }

    /**
     * Take code 11 with grantResults holding one denial while the rationale test is still true:
     * the call ends in showDeniedForWriteExternalStorage. If the rationale test is false after a
     * denial, showNeverAskForWriteExternalStorage is called instead. Only a full grant, as judged
     * by verifyPermissions, runs captureGalleryPhoto.
     */
    static void onRequestPermissionsResult(ItemDetailsFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAPTURECAMERAPHOTO:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.captureCameraPhoto();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTURECAMERAPHOTO)) {
                    target.showNeverAskForWriteExternalStorage();
                } else {
                    target.showDeniedForWriteExternalStorage();
                }
                break;
            case REQUEST_CAPTURECAMERAVIDEO:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.captureCameraVideo();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTURECAMERAVIDEO)) {
                    target.showNeverAskForWriteExternalStorage();
                } else {
                    target.showDeniedForWriteExternalStorage();
                }
                break;
            case REQUEST_CAPTUREGALLERYPHOTO:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.captureGalleryPhoto();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREGALLERYPHOTO)) {
                    target.showNeverAskForWriteExternalStorage();
                } else {
                    target.showDeniedForWriteExternalStorage();
                }
                break;
            case REQUEST_CAPTUREGALLERYVIDEO:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.captureGalleryVideo();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREGALLERYVIDEO)) {
                    target.showNeverAskForWriteExternalStorage();
                } else {
                    target.showDeniedForWriteExternalStorage();
                }
                break;
            // Codes other than 9 to 12 are ignored, so other permission results the fragment
            // routes here do nothing.
            default:
                break;
        }
    }

    /**
     * The fragment is held through a WeakReference, so a pending rationale does not keep the
     * fragment reachable. If it has been collected, proceed and cancel return without acting.
     */
    private static final class CaptureCameraPhotoPermissionRequest implements PermissionRequest {
        private final WeakReference<ItemDetailsFragment> weakTarget;

        private CaptureCameraPhotoPermissionRequest(ItemDetailsFragment target) {
            this.weakTarget = new WeakReference(target);
        }

        @Override
        public void proceed() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CAPTURECAMERAPHOTO, REQUEST_CAPTURECAMERAPHOTO);
        }

        @Override
        public void cancel() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.showDeniedForWriteExternalStorage();
        }
    }

    /**
     * Same as the camera photo request, but re-requests with code 10.
     */
    private static final class CaptureCameraVideoPermissionRequest implements PermissionRequest {
        private final WeakReference<ItemDetailsFragment> weakTarget;

        private CaptureCameraVideoPermissionRequest(ItemDetailsFragment target) {
            this.weakTarget = new WeakReference(target);
        }

        @Override
        public void proceed() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CAPTURECAMERAVIDEO, REQUEST_CAPTURECAMERAVIDEO);
        }

        @Override
        public void cancel() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.showDeniedForWriteExternalStorage();
        }
    }

    /**
     * Same as the camera photo request, but re-requests with code 11.
     */
    private static final class CaptureGalleryPhotoPermissionRequest implements PermissionRequest {
        private final WeakReference<ItemDetailsFragment> weakTarget;

        private CaptureGalleryPhotoPermissionRequest(ItemDetailsFragment target) {
            this.weakTarget = new WeakReference(target);
        }

        @Override
        public void proceed() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CAPTUREGALLERYPHOTO, REQUEST_CAPTUREGALLERYPHOTO);
        }

        @Override
        public void cancel() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.showDeniedForWriteExternalStorage();
        }
    }

    /**
     * Same as the camera photo request, but re-requests with code 12.
     */
    private static final class CaptureGalleryVideoPermissionRequest implements PermissionRequest {
        private final WeakReference<ItemDetailsFragment> weakTarget;

        private CaptureGalleryVideoPermissionRequest(ItemDetailsFragment target) {
            this.weakTarget = new WeakReference(target);
        }

        @Override
        public void proceed() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CAPTUREGALLERYVIDEO, REQUEST_CAPTUREGALLERYVIDEO);
        }

        @Override
        public void cancel() {
            ItemDetailsFragment target = this.weakTarget.get();
            if(target == null) {
                return;
            }
            target.showDeniedForWriteExternalStorage();
        }
    }
}
