/*
 * Abstract cursor loader for lists that mix images and media. It fixes the column positions that a
 * subclass query must produce, so consumers can read rows by index.
 */
package com.cynevio.mobile.data;

import android.content.Context;

import com.cynevio.mobile.misc.SimpleCursorLoader;

public abstract class ImagesCursorLoader extends SimpleCursorLoader {
    /**
     * The two values expected in column COLUMN_IMAGE_OR_MEDIA, used to tell images and media
     * apart.
     */
    public static final String IMAGE_OR_MEDIA_IS_IMAGE = "image";

    public static final String IMAGE_OR_MEDIA_IS_MEDIA = "media";

    /**
     * Column indexes 0 to 5; a subclass projection must list its columns in this order for these
     * indexes to hold.
     */
    public static final int COLUMN_IMAGE_OR_MEDIA = 0;

    public static final int COLUMN_PROPERTY_ITEM_IMAGE_OR_MEDIA_ID = 1;

    public static final int COLUMN_PROPERTY_ITEM_IMAGE_OR_MEDIA_FILENAME = 2;

    public static final int COLUMN_IMAGE_OR_MEDIA_ROWID = 3;

    public static final int COLUMN_PROPERTY_PROBLEM_IMAGE_OR_MEDIA_ID = 4;

    public static final int COLUMN_ANNOTATIONS = 5;

    public ImagesCursorLoader(Context context) {
        super(context);
    }

}
