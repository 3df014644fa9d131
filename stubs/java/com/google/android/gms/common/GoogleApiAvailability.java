/*
 * Stand-in for Google Play services' GoogleApiAvailability, which is not served here: the
 * stand-in services this app uses are part of the app itself, so they are always available and
 * no error code is user-resolvable.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * @return ConnectionResult.SUCCESS, since the stand-in services ship with the app
     */
    public int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return ConnectionResult.SUCCESS;
    }

    /**
     * @return false: there is no Play services app the user could install or enable to fix an error
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Builds a dialog telling the user about errorCode, or returns null for SUCCESS. Since no error
     * is resolvable there is no resolution activity to start, so requestCode is not used.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
