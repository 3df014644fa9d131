package com.cynevio.mobile.activity;

import android.support.v7.app.AppCompatActivity;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.NeedStoragePermissionDelegate;

import permissions.dispatcher.PermissionRequest;

/**
 * Base for activities that need write-external-storage permission. Each callback forwards to the
 * shared delegate with this activity. Subclasses override the callbacks to attach the permission
 * annotations.
 */
public abstract class BaseNeedStoragePermissionActivity extends AppCompatActivity
{
    /**
     * The rationale shown is the camera-specific string resource.
     */
    protected NeedStoragePermissionDelegate mStoragePermissionDelegate = new NeedStoragePermissionDelegate(R.string.permission_write_external_storage_rationale_camera);

    void showRationaleForWriteExternalStorage(PermissionRequest request)
    {
        mStoragePermissionDelegate.showRationaleForWriteExternalStorage(this, request);
    }

    void showDeniedForWriteExternalStorage()
    {
        mStoragePermissionDelegate.showDeniedForWriteExternalStorage(this);
    }

    void showNeverAskForWriteExternalStorage()
    {
        mStoragePermissionDelegate.showNeverAskForWriteExternalStorage(this);
    }
}
