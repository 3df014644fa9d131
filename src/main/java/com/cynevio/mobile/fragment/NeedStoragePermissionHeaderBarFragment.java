/*
 * Abstract header-bar fragment that forwards the rationale, denied and never-ask callbacks for
 * write-external-storage permission to a NeedStoragePermissionDelegate, passing the hosting
 * activity each time.
 */
package com.cynevio.mobile.fragment;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.NeedStoragePermissionDelegate;

import permissions.dispatcher.PermissionRequest;

public abstract class NeedStoragePermissionHeaderBarFragment extends HeaderBarFragment
{
    /**
     * The delegate is created with the camera rationale string, so every subclass shows that text.
     */
    protected NeedStoragePermissionDelegate mStoragePermissionDelegate = new NeedStoragePermissionDelegate(R.string.permission_write_external_storage_rationale_camera);
    
    void showRationaleForWriteExternalStorage(PermissionRequest request)
    {
        mStoragePermissionDelegate.showRationaleForWriteExternalStorage(getActivity(), request);
    }
    
    void showDeniedForWriteExternalStorage()
    {
        mStoragePermissionDelegate.showDeniedForWriteExternalStorage(getActivity());
    }
    
    void showNeverAskForWriteExternalStorage()
    {
        mStoragePermissionDelegate.showNeverAskForWriteExternalStorage(getActivity());
    }
}
