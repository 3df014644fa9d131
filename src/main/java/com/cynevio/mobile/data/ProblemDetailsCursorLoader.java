/*
 * Loads the details of one problem, joined with the id and name of its significance, as a one-row
 * cursor. The constructor binds the problem id and logs the query, and loadInBackground runs the
 * query against the application database.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

public class ProblemDetailsCursorLoader extends SimpleCursorLoader {
	private static final String SQL;

	/**
	 * Each COLUMN_ constant is the position of a column in the SELECT list, so reordering the
	 * selected columns means renumbering these. Because of the INNER JOIN, a problem with no
	 * matching significance row yields an empty cursor.
	 */
	public final static int COLUMN_DESCRIPTION = 0;
	public final static int COLUMN_SIGNIFICANCE_ID = 1;
	public final static int COLUMN_SIGNIFICANCE_NAME = 2;
	public final static int COLUMN_IMPACT = 3;
	public final static int COLUMN_SUGGESTION = 4;
	public final static int COLUMN_REPAIR_COST = 5;
	public final static int COLUMN_ADDITIONAL = 6;
	public final static int COLUMN_URL = 7;
	public final static int COLUMN_PROPERTY_ID = 8;
	static {
		SQL =
				"SELECT p.description, s.id, s.name, p.impact, p.suggestion, p.repair_cost, p.additional, p.url, p.property FROM problems p INNER JOIN significances s ON p.significance = s.id WHERE p.id = ?";

	}

	private static final String TAG = LogUtils.makeLogTag(ProblemDetailsCursorLoader.class);
	
	private String[] mSelectionArgs;

	/**
	 * The problem id is bound to the single '?' placeholder instead of being concatenated into the
	 * SQL.
	 */
	public ProblemDetailsCursorLoader(Context context, String problemId) {
		super(context);

		mSelectionArgs = new String[] {
				problemId
		};

		Log.d(TAG, "query: " + SQL +
				", args: " + Arrays.toString(mSelectionArgs));
	}

	@Override
	public Cursor loadInBackground() {

		return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);

	}

}
