/*
 * Base for tables whose rows point at a stored file, adding lookups in both directions between a
 * resource id and its filename column. Both lookups run a distinct single-column query and take
 * the first row if there is one. Otherwise they return null, and they close the cursor in all
 * cases.
 */
package com.cynevio.mobile.data;

import android.database.Cursor;

public abstract class FileResourceTableHelper extends BaseTableHelper {
    public static final String KEY_FILENAME = "filename";

    /**
     * Query exceptions are not caught here and reach the caller.
     */
    public String getFilename(String imageId) {
        String retVal = null;
        Cursor c = null;
        try {
            c = getDatabase().query(
                    true,
                    getTableName(),
                    new String[]{ KEY_FILENAME },
                    KEY_ID + "=?",
                    new String[]{ imageId },
                    null,
                    null,
                    null,
                    null);
            if (c != null && c.moveToFirst()) {
                retVal = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * If several rows share a filename, the method returns whichever row the query yields first.
     */
    public String getResourceIdByFilename(String imageFilename) {
        String retVal = null;
        Cursor c = null;
        try {
            c = getDatabase().query(
                    true,
                    getTableName(),
                    new String[]{ KEY_ID },
                    KEY_FILENAME + "=?",
                    new String[]{ imageFilename },
                    null,
                    null,
                    null,
                    null);
            if (c != null && c.moveToFirst()) {
                retVal = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }
}
