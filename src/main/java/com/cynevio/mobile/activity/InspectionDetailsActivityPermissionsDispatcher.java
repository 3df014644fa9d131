/*
 * Routes the export-media action in InspectionDetailsActivity through a check for storage write
 * permission. exportMediaWithCheck exports at once when the permission is held. Otherwise it shows
 * a rationale carrying a request object, or requests the permission with code 3.
 * onRequestPermissionsResult, forwarded from the activity, then exports or reports the denial.
 */
package com.cynevio.mobile.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class InspectionDetailsActivityPermissionsDispatcher {

    /**
     * Request code matched in onRequestPermissionsResult; results for other codes are ignored.
     */
    private static final int REQUEST_EXPORTMEDIA = 3;

    private static final String[] PERMISSION_EXPORTMEDIA =
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"
    };

    private InspectionDetailsActivityPermissionsDispatcher() {
    }

    static void exportMediaWithCheck(InspectionDetailsActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_EXPORTMEDIA)) {
            target.exportMedia();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_EXPORTMEDIA)) {
            target.showRationaleForWriteExternalStorage(new ExportMediaPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_EXPORTMEDIA, REQUEST_EXPORTMEDIA);
        }
    }

    static void onRequestPermissionsResult(InspectionDetailsActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXPORTMEDIA:
                // A denial for which no rationale should be shown is treated as never-ask-again;
                // any other denial is reported as a plain denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.exportMedia();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_EXPORTMEDIA)) {
                    target.showNeverAskForWriteExternalStorage();
                } else {
                    target.showDeniedForWriteExternalStorage();
                }
                break;
            default:
                break;
        }
    }

    private static final class ExportMediaPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending rationale does not keep a finished activity alive; once it has been
         * collected, proceed and cancel do nothing.
         */
        private final WeakReference<InspectionDetailsActivity> weakTarget;

        private ExportMediaPermissionRequest(InspectionDetailsActivity target) {
            this.weakTarget = new WeakReference<InspectionDetailsActivity>(target);
        }

        @Override
        public void proceed() {
            InspectionDetailsActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_EXPORTMEDIA, REQUEST_EXPORTMEDIA);
        }

        @Override
        public void cancel() {
            InspectionDetailsActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForWriteExternalStorage();
        }
    }
}
