/*
 * Lists the property items placed in one property room, sorted by collection name, item name and
 * item id. The query runs through the SimpleCursorLoader base. Two statements are built once when
 * the class loads: a base one returning row id, item id and name, and an extended one adding both
 * statuses, the collection, and per-item subqueries for media count, problem counts and lowest
 * significance. The constructor picks one statement and the matching number of bind arguments, and
 * loadInBackground runs it against the application database. The COLUMN_ constants are positions
 * in the extended projection.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.common.collect.ObjectArrays;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

public class PropertyItemsCursorLoader extends SimpleCursorLoader {
    private static final String TAG = LogUtils.makeLogTag(PropertyItemsCursorLoader.class);

    /**
     * Collapses rows the joins produce identically, such as an item linked to the same room more
     * than once.
     */
    private static final boolean DISTINCT = true;

    /**
     * Positions 0 to 2 exist in both statements; 3 to 10 exist only when the extended query was
     * chosen.
     */
    public static final int COLUMN_ROW_ID             = 0;
    public static final int COLUMN_PROPERTY_ITEM_ID   = 1;
    public static final int COLUMN_PROPERTY_ITEM_NAME = 2;
    public static final int COLUMN_PROPERTY_ITEM_STATUS = 3;
    public static final int COLUMN_PROPERTY_ROOM_ITEM_STATUS = 4;
    public static final int COLUMN_SYSTEM_ID = 5;
    public static final int COLUMN_SYSTEM_NAME = 6;
    public static final int COLUMN_PHOTO_COUNT = 7;
    public static final int COLUMN_ITEM_PROBLEM_COUNT = 8;
    public static final int COLUMN_ROOM_ITEM_PROBLEM_COUNT = 9;
    public static final int COLUMN_WORST_SIGNIFICANCE = 10;

    public static final String[] COLUMNS_BASE = {
        "pi.rowid" + " _id",
        "pi." + "id",
        "pi." + "name",
    };

    /**
     * All joins are inner, so an item missing its catalogue item, collection or room link is left
     * out entirely.
     */
    private static final String TABLES =
        "property_items" + " pi "
        + "INNER JOIN "
        + "items" + " i ON pi." + "item"
        + " = i." + "id"
        + " INNER JOIN "
        + "item_collections" + " ic ON i." + "_root_item_collection"
        + " = ic." + "id"
        + " INNER JOIN " + "property_room_items" + " pri"
        + " ON pi." + "id" + " = pri." + "property_item";

    private static final String ITEM_MEDIA_COUNT_SELECT =
            "(SELECT count(*) FROM " + PropertyItemMediaTableHelper.TABLE_NAME + " pim WHERE pim." + PropertyItemMediaTableHelper.KEY_PROPERTY_ITEM
                    + " = pi." + "id" + ")";

    private static final String ITEM_PROBLEM_COUNT_SELECT =
            "(SELECT count(*) FROM " + "property_problems" + " pp WHERE pp." + "property_item"
                    + " = pi." + "id" + ")";

    /**
     * The room filter adds a second placeholder, which is why the extended query needs two bind
     * arguments.
     */
    private static final String ROOM_ITEM_PROBLEM_COUNT_SELECT =
            "(SELECT count(*) FROM " + "property_problems" + " pp WHERE pp." + "property_item"
                    + " = pi." + "id"
                    + " AND pp." + "property_room" + " = ?)";

    // significance of the first problem in ascending order for the item
    private static final String WORSE_SIGNIFICANCE_SELECT =
            "(SELECT p." + "significance" + " FROM " + "problems" + " p"
                    + " INNER JOIN " + "property_problems" + " pp"
                    + " ON pp." + "problem" + " = p." + "id"
                    + " WHERE pp." + "property_item" + " = pi." + "id" + " ORDER BY p."
                    + "significance" + " ASC LIMIT 1)";
    
    private static final String WHERE =
        "pri." + "property_room" + " = ?";

    private static final String GROUP_BY = null;
    private static final String HAVING = null;
    private static final String ORDER_BY =
        "ic." + "name" + ", "
        + "pi." + "name" + ", "
        + "pi." + "id";
    private static final String LIMIT = null;

    /**
     * Base statement with only the room placeholder from WHERE.
     */
    private static final String SQL_BASE =
            SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS_BASE, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

    /**
     * Appending keeps the base columns at 0 to 2, so the extended columns land at 3 to 10 in the
     * order of the constants above.
     */
    public static final String[] COLUMNS_EXT = ObjectArrays.concat(COLUMNS_BASE,
            new String[]  {
        "pi." + "status",
        "pri." + "status",
        "ic." + "id",
        "ic." + "name",
        ITEM_MEDIA_COUNT_SELECT,
        ITEM_PROBLEM_COUNT_SELECT,
        ROOM_ITEM_PROBLEM_COUNT_SELECT,
        WORSE_SIGNIFICANCE_SELECT
        }, String.class);

    private static final String SQL_EXT =
            SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS_EXT, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

    private String mSql;
    private String[] mSelectionArgs;

    /**
     * The room id supplies every placeholder: once for the base query, twice for the extended one.
     */
    public PropertyItemsCursorLoader(Context context, String propertyRoomId, boolean selectExtended) {
        super(context);
        if(selectExtended) {
            mSql = SQL_EXT;
            mSelectionArgs = new String[] {
                    propertyRoomId, propertyRoomId
            };
        } else {
            mSql = SQL_BASE;
            mSelectionArgs = new String[] {
                    propertyRoomId
            };
        }

        Log.d(TAG, "query: " + mSql + ", args: " + Arrays.toString(mSelectionArgs));

    }

    /**
     * Loads and returns the desired cursor
     */
    @Override
    public Cursor loadInBackground() {
        // Runs the chosen statement on the loader's background thread, returning a new cursor on
        // each load.
        return CyneVioApplication.getDatabase().rawQuery(mSql, mSelectionArgs);
    }
}
