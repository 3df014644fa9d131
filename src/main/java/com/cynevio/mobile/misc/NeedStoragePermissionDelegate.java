package com.cynevio.mobile.misc;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.cynevio.mobile.R;

import permissions.dispatcher.PermissionRequest;

/**
 * The user-facing part of asking for the write-external-storage permission, shared by the
 * screens that need it: the rationale dialog, the notice after a denial and the dialog after a
 * denial with "never ask again".
 */
public class NeedStoragePermissionDelegate {
    private final int mRationaleResId;

    /**
     * @param rationaleResId string resource explaining why this screen needs the permission
     */
    public NeedStoragePermissionDelegate(int rationaleResId) {
        mRationaleResId = rationaleResId;
    }

    /**
     * Explains why the permission is needed; OK goes on to the system request, Cancel (or
     * dismissing the dialog) drops it.
     */
    public void showRationaleForWriteExternalStorage(Activity activity, PermissionRequest request) {
        showRationale(activity, mRationaleResId, request);
    }

    public void showDeniedForWriteExternalStorage(Activity activity) {
        Toast.makeText(activity, R.string.permission_write_external_storage_denied, Toast.LENGTH_LONG).show();
    }

    public void showNeverAskForWriteExternalStorage(Activity activity) {
        showNeverAsk(activity, R.string.permission_write_external_storage_never_ask);
    }

    /**
     * The rationale dialog, shared with NeedLocationPermissionDelegate.
     */
    static void showRationale(Activity activity, int messageResId, final PermissionRequest request) {
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Says the permission can now only be granted in the app's system settings. Shared with
     * NeedLocationPermissionDelegate.
     */
    static void showNeverAsk(Activity activity, int messageResId) {
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
