package com.cynevio.mobile.misc;

import android.app.Activity;
import android.widget.Toast;

import com.cynevio.mobile.R;

import permissions.dispatcher.PermissionRequest;

/**
 * The user-facing part of asking for the coarse location permission: the rationale dialog, the
 * notice after a denial and the dialog after a denial with "never ask again".
 */
public class NeedLocationPermissionDelegate {

    /**
     * Explains why the permission is needed; OK goes on to the system request, Cancel drops it.
     */
    public void showRationaleForCoarseLocation(Activity activity, PermissionRequest request) {
        NeedStoragePermissionDelegate.showRationale(activity, R.string.permission_coarse_location_rationale, request);
    }

    public void showDeniedForCoarseLocation(Activity activity) {
        Toast.makeText(activity, R.string.permission_coarse_location_denied, Toast.LENGTH_LONG).show();
    }

    public void showNeverAskForCoarseLocation(Activity activity) {
        NeedStoragePermissionDelegate.showNeverAsk(activity, R.string.permission_coarse_location_never_ask);
    }
}
