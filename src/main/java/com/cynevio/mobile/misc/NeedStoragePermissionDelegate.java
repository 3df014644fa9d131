package com.cynevio.mobile.misc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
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
        if (activity != null) {
            Toast.makeText(activity, R.string.permission_write_external_storage_denied, Toast.LENGTH_LONG).show();
        }
    }

    public void showNeverAskForWriteExternalStorage(Activity activity) {
        showNeverAsk(activity, R.string.permission_write_external_storage_never_ask);
    }

    /**
     * The rationale dialog, shared with NeedLocationPermissionDelegate.
     */
    static void showRationale(Activity activity, int messageResId, final PermissionRequest request) {
        if (!canShow(activity)) {
            request.cancel();
            return;
        }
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

    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Says the permission can now only be granted in the app's system settings, with a button
     * that opens them. Shared with NeedLocationPermissionDelegate.
     */
    static void showNeverAsk(final Activity activity, int messageResId) {
        if (!canShow(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setPositiveButton(R.string.permission_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
