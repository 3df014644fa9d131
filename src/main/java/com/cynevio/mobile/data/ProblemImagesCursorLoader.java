/*
 * Loads the images and videos linked to one property problem, newest first, as one cursor. The
 * cursor is built by a UNION of two SELECTs that differ only in media type and in the kind label,
 * 'image' or 'media'. The constructor binds the same id to both placeholders and logs the query,
 * and loadInBackground runs it on the application database.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.Arrays;

/**
 * Queries the database for images and videos of the passed in property problem id
 */
public class ProblemImagesCursorLoader extends ImagesCursorLoader {
	/**
	 * Both halves alias their columns identically, so the UNION lines them up. Only the image half
	 * returns annotations; videos get NULL there. Filtering on ppm.property_problem drops rows
	 * without a link, so the outer joins give the same rows an inner join would. UNION also
	 * removes rows duplicated across the halves. Sorting by rowid DESC lists the most recently
	 * inserted media first.
	 */
	private static final String SQL;

	static {
		// The SQL to query all of the previously saved images for this
		// concern
		SQL = "SELECT DISTINCT  'image' AS property_item_image_or_media,  pim.id AS property_item_image_or_media_id,  pim.filename AS property_item_image_or_media_filename,  pim.rowid AS property_item_image_or_media_rowid,  ppm.id AS property_problem_image_or_media_id,  ppm.annotations AS property_problem_annotations FROM property_item_media pim LEFT OUTER JOIN property_problem_media ppm ON ppm.property_item_media = pim.id LEFT OUTER JOIN property_problems pp ON pp.id = ppm.property_problem LEFT OUTER JOIN problems p ON p.id = pp.problem WHERE ppm.property_problem = ? AND pim.media_type LIKE 'image/%' UNION SELECT DISTINCT  'media' AS property_item_image_or_media,  pim.id AS property_item_image_or_media_id,  pim.filename AS property_item_image_or_media_filename,  pim.rowid AS property_item_image_or_media_rowid,  ppm.id AS property_problem_image_or_media_id,  NULL AS property_problem_annotations FROM property_item_media pim LEFT OUTER JOIN property_problem_media ppm ON ppm.property_item_media = pim.id LEFT OUTER JOIN property_problems pp ON pp.id = ppm.property_problem LEFT OUTER JOIN problems p ON p.id = pp.problem WHERE ppm.property_problem = ? AND pim.media_type LIKE 'video/%' ORDER BY property_item_image_or_media_rowid DESC";
	}
	private static final String TAG = LogUtils.makeLogTag(ProblemImagesCursorLoader.class);

	private String[] mSelectionArgs;
	
	public ProblemImagesCursorLoader(Context context, String propertyProblemId) {
		super(context);

		// The array order follows the placeholders: the image half first, then the video half.
		mSelectionArgs = new String[] { 
				propertyProblemId, 
				propertyProblemId // append twice, we have two '?' in the
									// SQL
		};

		Log.d(TAG, "query: " + SQL + ", args: " +
				Arrays.toString(mSelectionArgs));
	}

	@Override
	public Cursor loadInBackground() {

		return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);

	}

}
