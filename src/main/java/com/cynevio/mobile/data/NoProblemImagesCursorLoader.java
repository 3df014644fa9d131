package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.Arrays;

/**
 * Queries the database for images and videos of the passed in property item id
 * that aren't linked to a problem
 */
public class NoProblemImagesCursorLoader extends ImagesCursorLoader {
	/**
	 * Media of the item that no property_problem_media row links to, as one result: images tagged
	 * 'image', videos tagged 'media'. Problem columns are NULL so rows have the same columns as
	 * ProblemImagesCursorLoader. UNION drops duplicate rows; newest rowid comes first.
	 */
	private static final String SQL;

	static {
		// The SQL to query all of the previously saved images for this
		// concern
		SQL = "SELECT DISTINCT 'image' AS property_item_image_or_media, pim.id AS property_item_image_or_media_id, pim.filename AS property_item_image_or_media_filename, pim.rowid AS property_item_image_or_media_rowid, NULL AS property_problem_image_or_media_id, NULL AS property_problem_annotations FROM property_item_media pim WHERE pim.property_item = ? AND pim.id NOT IN (SELECT property_item_media FROM property_problem_media) AND pim.media_type LIKE 'image/%' UNION SELECT DISTINCT 'media' AS property_item_image_or_media, pim.id AS property_item_image_or_media_id, pim.filename AS property_item_image_or_media_filename, pim.rowid AS property_item_image_or_media_rowid, NULL AS property_problem_image_or_media_id, NULL AS property_problem_annotations FROM property_item_media pim WHERE pim.property_item = ? AND pim.id NOT IN (SELECT property_item_media FROM property_problem_media) AND pim.media_type LIKE 'video/%' ORDER BY property_item_image_or_media_rowid DESC";
	}
	private static final String TAG = LogUtils.makeLogTag(NoProblemImagesCursorLoader.class);

	private String[] mSelectionArgs;

	public NoProblemImagesCursorLoader(Context context, String propertyItemId) {
		super(context);

		// Bound to the '?' marks in order, and both halves of the UNION filter on the same item.
		mSelectionArgs = new String[] {
				propertyItemId,
				propertyItemId // append twice, we have two '?' in the SQL
		};

		Log.d(TAG, "query: " + SQL +
				", args: " + Arrays.toString(mSelectionArgs));
	}

	@Override
	public Cursor loadInBackground() {

		// The returned cursor is handed to the loader, which owns and closes it.
		return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);

	}

}
