/*
 * Loads the cursor of active problem descriptions that can be chosen for a property item. These
 * are the problems defined for the item's item type, either general ones or ones tied to the
 * current property. One constructor is for adding a problem. The other is for editing one and also
 * keeps the problem already selected. The constructor fixes the SQL and its arguments, and
 * loadInBackground only runs them.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

public class ProblemsCursorLoader extends SimpleCursorLoader {
	private static final String TAG = LogUtils.makeLogTag(ProblemsCursorLoader.class);

	private static final String SQL_FOR_ADD = "SELECT DISTINCT p.rowid _id, p.id, p.description AS probDesc "
			+ "FROM problems p "
			+ "INNER JOIN property_items pi ON p.item = pi.item "
			+ "WHERE pi.id = ? AND p.active = 1 AND (p.property IS NULL OR p.property = ?) ORDER BY probDesc COLLATE NOCASE, _id";

	/**
	 * In SQLite, AND binds tighter than OR, so the selected problem id is matched even if it is
	 * inactive or belongs to another property. Because that branch does not restrict pi.id, the
	 * join repeats the row once for each matching property_items row, and DISTINCT collapses those
	 * repeats.
	 */
	private static final String SQL_FOR_EDIT = "SELECT DISTINCT p.rowid _id, p.id, p.description AS probDesc "
			+ "FROM problems p "
			+ "INNER JOIN property_items pi ON p.item = pi.item "
			+ "WHERE pi.id = ? AND p.active = 1 AND (p.property IS NULL OR p.property = ?) OR p.id = ? ORDER BY probDesc COLLATE NOCASE, _id";

	private String mSql;
	private String[] mSelectionArgs;

	public ProblemsCursorLoader(Context context, String propertyItemId, String selectedProblemId) {
		super(context);

		// The current property id is read once, here, so a loader that is already built keeps
		// filtering by the property that was current when it was created.
		mSelectionArgs = new String[]{ propertyItemId,
									   CyneVioApplication.getCurrentPropertyId(),
									   selectedProblemId };
		mSql = SQL_FOR_EDIT;
		Log.d(TAG, "query: " + mSql + ", args: " + Arrays.toString(mSelectionArgs));
	}

	public ProblemsCursorLoader(Context context, String propertyItemId) {
		super(context);

		mSelectionArgs = new String[]{ propertyItemId,
									   CyneVioApplication.getCurrentPropertyId() };
		mSql = SQL_FOR_ADD;
		Log.d(TAG, "query: " + mSql + ", args: " + Arrays.toString(mSelectionArgs));
	}

	/**
	 * Index 0 is the rowid, aliased as _id, which Android cursor adapters expect. Index 2 is the
	 * description aliased as probDesc.
	 */
	public static final int COLUMN_ROWID = 0;
	public static final int COLUMN_PROBLEM_ID = 1;
	public static final int COLUMN_PROBLEM_DESCRIPTION = 2;

	@Override
	public Cursor loadInBackground() {
		return CyneVioApplication.getDatabase().rawQuery(mSql, mSelectionArgs);
	}
}
