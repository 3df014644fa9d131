/*
 * Loads the distinct problems recorded for one property, with their system, item and room names,
 * through one raw SQL query whose ORDER BY clause is filled in when the load runs. The caller
 * chooses alphabetical order or room-type row order through Order, whose toString supplies the SQL
 * fragment, and reads the result by the column index constants.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;
import java.util.Locale;

public class ReviewProblemsCursorLoader extends SimpleCursorLoader {
    private final static String TAG = LogUtils.makeLogTag(ReviewProblemsCursorLoader.class);

    /**
     * Indexes follow the order of the SELECT list, so reordering the query means changing these.
     */
    public static final int COLUMN_PROPERTY_PROBLEM_ID = 0;
    public static final int COLUMN_SYSTEM_NAME = 1;
    public static final int COLUMN_ITEM_NAME = 2;
    public static final int COLUMN_ROOM_NAME = 3;

    /**
     * toString returns the ORDER BY text rather than the constant's name, and loadInBackground
     * formats that text into the query.
     */
    public enum Order {
        ALPHABETICAL,
        PREFERRED_SYSTEMS;

        @Override
        public String toString() {
            switch (this) {
                case PREFERRED_SYSTEMS:
                    return SYSTEMS_ORDER;
                case ALPHABETICAL:
                default:
                    return ALPHA_ORDER;
            }
        }
    }

    /**
     * Refers to the SELECT aliases, so renaming system_name or item_name in the query breaks this
     * order.
     */
    public static final String ALPHA_ORDER = " system_name, item_name";
    public static final String SYSTEMS_ORDER = " rt.rowid"; // Sort by the row order of room types

    private final Order mSortOrder;
    private String SQL;

    private String[] mSelectionArgs;

    public ReviewProblemsCursorLoader(Context context, String propertyId) {
        this(context, propertyId, Order.ALPHABETICAL);
    }

    public ReviewProblemsCursorLoader(Context context, String propertyId, Order sortOrder) {
        super(context);

        this.mSortOrder = sortOrder;

        // The inner join on problems drops property problems whose problem id has no row there,
        // even though no problems column is selected; the trailing %s is left for the sort clause.
        SQL = "SELECT DISTINCT pp.id AS problem_id, ic.name AS system_name, pi.name AS item_name, pr.name AS room_name\n" +
                "FROM property_problems pp \n" +
                "INNER JOIN problems p ON p.id = pp.problem \n" +
                "INNER JOIN property_items pi ON pi.id = pp.property_item \n" +
                "INNER JOIN property_rooms pr ON pr.id = pp.property_room \n" +
                "INNER JOIN items it ON it.id = pi.item\n" +
                "INNER JOIN item_collections ic ON ic.id = it._root_item_collection\n" +
                "INNER JOIN room_types rt ON pr.type = rt.id\n" +
                "WHERE (pr.property = ?)\n" +
                "ORDER BY %s";

        mSelectionArgs = new String[]{propertyId};
        Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
    }

    @Override
    public Cursor loadInBackground() {
        // Formatting with Locale.US keeps the query text independent of the device locale.
        final String query = String.format(Locale.US, SQL, mSortOrder.toString());
        return CyneVioApplication.getDatabase().rawQuery(query, mSelectionArgs);
    }
}
