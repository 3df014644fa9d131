/*
 * Loads, for one property item, a cursor that lists its image and video files together with any
 * problems linked to them, followed by its problems that have no media at all. The constructor
 * binds the property item id to both branches of one UNION query. loadInBackground runs that query
 * on the application database. Callers read the result by position through the COLUMN_ constants,
 * which must keep matching the select list. The rows are ordered for display: rows linked to a
 * problem come first, then they are sorted by room name, significance and description.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

public class ProblemsAndImagesCursorLoader extends SimpleCursorLoader {

	private static final String TAG = LogUtils.makeLogTag(ProblemsAndImagesCursorLoader.class);

	public static final String COLUMN_PROBLEM_TYPE_IMAGE = "image";
	public static final String COLUMN_PROBLEM_TYPE_MEDIA = "media";
	public static final String COLUMN_PROBLEM_TYPE_TEXT = "text";

	/**
	 * The first branch starts from every media row of the item and left-joins it to a problem, so
	 * media with no problem still appear, with has_problem 0 and an empty room_name. A media type
	 * that is neither image nor video leaves problem_type NULL. The second branch adds text rows
	 * for the item's problems that no media of the same item references, so a problem linked to a
	 * photo does not show up twice.
	 */
	private static final String SQL = "SELECT DISTINCT pp.id, pp.property_room, p.significance, " +
			"p.description, CASE " +
			" WHEN pim.media_type LIKE 'image/%' THEN '" + COLUMN_PROBLEM_TYPE_IMAGE + "' " +
			" WHEN pim.media_type LIKE 'video/%' THEN '" + COLUMN_PROBLEM_TYPE_MEDIA + "' END AS problem_type, " +
			"pim.id AS image_media_id, pim.filename AS image_media_filename, pim.rowid AS image_media_rowid, " +
			"pp.rowid, CASE WHEN pp.id IS NULL THEN 0 ELSE 1 END AS has_problem, " +
			"CASE WHEN pp.id IS NULL THEN '' " +
			"ELSE ' (' || pr.name || ')' END AS room_name " +
			"FROM property_item_media pim " +
			"LEFT OUTER JOIN property_problem_media ppm ON ppm.property_item_media = pim.id " +
			"LEFT OUTER JOIN property_problems pp ON pp.id = ppm.property_problem " +
			"LEFT OUTER JOIN problems p ON p.id = pp.problem " + 
			"LEFT OUTER JOIN property_rooms pr ON pr.id = pp.property_room " +
			"WHERE pim.property_item = ? " +
			"UNION " +
			"SELECT DISTINCT pp.id, pp.property_room, p.significance, " +
			"p.description, '" + COLUMN_PROBLEM_TYPE_TEXT + "' AS problem_type, " +
			"NULL AS image_media_id, NULL AS image_media_filename, NULL AS image_media_rowid, " +
			"pp.rowid, CASE WHEN pp.id IS NULL THEN 0 ELSE 1 END AS has_problem, " +
			"CASE WHEN pp.id IS NULL THEN '' " +
			"ELSE ' (' || pr.name || ')' END AS room_name " +
			"FROM property_problems pp " +
			"INNER JOIN problems p ON p.id = pp.problem " +
			"LEFT OUTER JOIN property_rooms pr ON pr.id = pp.property_room " +
			"WHERE (pp.property_item = ? AND pp.id NOT IN " +
			"(SELECT property_problem " +
			"FROM property_problem_media ppm " +
			"INNER JOIN property_item_media pim ON pim.id = ppm.property_item_media " +
			"WHERE pim.property_item = pp.property_item)) " +
			"ORDER BY has_problem DESC, room_name, p.significance, p.description, pp.rowid DESC, pp.id, " +
			"image_media_rowid";

	/**
	 * These are positions in the select list, not in name order. For example, has_problem is the
	 * tenth column (index 9) and room_name is the eleventh (index 10).
	 */
	public static final int COLUMN_PROPERTY_PROBLEM_ID = 0;
	public static final int COLUMN_PROPERTY_ROOM_NAME = 10;
	public static final int COLUMN_PROBLEM_SIGNIFICANCE = 2;
	public static final int COLUMN_PROBLEM_DESCRIPTION = 3;
	public static final int COLUMN_PROBLEM_TYPE = 4;
	public static final int COLUMN_PROPERTY_ITEM_IMAGE_OR_MEDIA_ID = 5;
	public static final int COLUMN_PROPERTY_ITEM_IMAGE_OR_MEDIA_FILENAME = 6;
	public static final int COLUMN_IMAGE_OR_MEDIA_ROWID = 7;
	public static final int COLUMN_HAS_PROBLEM = 9;
	public static final int COLUMN_PROPERTY_PROBLEM_ROWID = 8;
	public static final int COLUMN_PROPERTY_PROBLEM_PROPERTY_ROOM_ID = 1;

	private String[] mSelectionArgs;

	public ProblemsAndImagesCursorLoader(Context context, String propertyItemId) {
		super(context);
		// Both placeholders take the same property item id: the first filters the media branch and
		// the second filters the text-only branch.
		mSelectionArgs = new String[]{ propertyItemId, propertyItemId };
		Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
	}

	@Override
	public Cursor loadInBackground() {
		// The query runs again on each load, so the cursor shows the database as it is at load
		// time.
		return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
	}
}
