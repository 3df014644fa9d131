/*
 * Removes the file on disk behind a file resource. The filename is looked up by resource id
 * through a FileResourceTableHelper, resolved to a File by ImageUtils.getImageOrMediaFile, and
 * deleted if it exists. A missing row or missing file is ignored, and a failed delete is only
 * logged, so none of these methods reports an outcome.
 */
package com.cynevio.mobile.data;

import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.io.File;

public class FileResourceHelper {
    private static final String TAG = LogUtils.makeLogTag(FileResourceHelper.class);

    /**
     * Only the file is removed; the table row stays in place.
     */
    public static void deleteImageFile(FileResourceTableHelper resourceTableHelper, String resourceId) {
        Log.d(TAG, "Attempting to delete image resource file");
        String imageFilename = resourceTableHelper.getFilename(resourceId);
        Log.d(TAG, "Image filename: " + imageFilename);
        if (imageFilename != null) {
            File imageFile = ImageUtils.getImageOrMediaFile(imageFilename);
            if (imageFile.exists()) {
                if (imageFile.delete()) {
                    Log.d(TAG, "Successfully deleted " + imageFile.getAbsolutePath());
                } else {
                    Log.w(TAG, "Failed to delete " + imageFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Looks up the filename the same way deleteImageFile does, then deletes through deleteFile.
     */
    public static void deleteMediaFile(FileResourceTableHelper resourceTableHelper, String resourceId) {
        Log.d(TAG, "Attempting to delete media resource file");
        String imageFilename = resourceTableHelper.getFilename(resourceId);
        Log.d(TAG, "Media filename: " + imageFilename);
        deleteFile(imageFilename);
        deleteFile(imageFilename);
    }

    /**
     * A null filename, which getFilename returns when no row matches, does nothing.
     */
    public static void deleteFile(String filename) {
        if (filename != null) {
            File deletingFile = ImageUtils.getImageOrMediaFile(filename);
            if (deletingFile.exists()) {
                if (deletingFile.delete()) {
                    Log.d(TAG, "Successfully deleted " + deletingFile.getAbsolutePath());
                } else {
                    Log.w(TAG, "Failed to delete " + deletingFile.getAbsolutePath());
                }
            }
        }
    }

}
