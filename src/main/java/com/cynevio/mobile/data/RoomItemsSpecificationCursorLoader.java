/*
 * Loads the specification rows for one room: a row carrying the room's description as 'Location',
 * plus every active specification of each item in the room, or any inactive one with a stored
 * value, together with the item's system name and stored value. Mode narrows both parts to
 * completed or empty entries by appending one SQL condition to each SELECT. The query is built
 * once in the constructor, so loadInBackground only runs the stored string.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

public class RoomItemsSpecificationCursorLoader extends SimpleCursorLoader {
    private final static String TAG = LogUtils.makeLogTag(RoomItemsSpecificationCursorLoader.class);

    /**
     * toString returns the condition used on spec_value; convertModeToDesc maps the same modes
     * onto the room description.
     */
    public enum Mode {
        ALL,
        COMPLETED,
        EMPTY;

        @Override
        public String toString() {
            switch (this) {
                case COMPLETED:
                    return MODE_COMPLETED;
                case EMPTY:
                    return MODE_EMPTY;
                case ALL:
                default:
                    return MODE_ALL;
            }
        }
    }

    /**
     * ALL adds no condition to either SELECT.
     */
    private final static String MODE_ALL = "";
    private final static String MODE_COMPLETED = "AND spec_value IS NOT NULL";
    private final static String MODE_EMPTY = "AND spec_value IS NULL";

    /**
     * The description counts as empty when it is NULL or '', while a spec value counts as empty
     * only when NULL, so a stored empty string counts as completed.
     */
    private final static String MODE_COMPLETED_DESC = "AND ifnull(pr.description, '') != ''";
    private final static String MODE_EMPTY_DESC = "AND ifnull(pr.description, '') = ''";

    /**
     * Selects which of the two mappings getModeValueFor returns.
     */
    private final static String SPEC = "spec_value";
    private final static String DESC = "pr.description";

    /**
     * Positions follow the SELECT list shared by both parts of the union.
     */
    public static final int COLUMN_ROW_ID = 0;
    public static final int COLUMN_SYSTEM_NAME = 1;
    public static final int COLUMN_ITEM_NAME = 2;
    public static final int COLUMN_PROPERTY_ITEM_ID = 3;
    public static final int COLUMN_SPEC_ID = 4;
    public static final int COLUMN_SPEC_NAME = 5;
    public static final int COLUMN_SPEC_VALUE = 6;

    private String[] mSelectionArgs;
    private String mSQL = null;

    public RoomItemsSpecificationCursorLoader(Context context, String propertyRoomId) {
        this(context, propertyRoomId, Mode.ALL);
    }

    public RoomItemsSpecificationCursorLoader(Context context, String propertyRoomId, Mode mode) {
        super(context);

        // Both ? placeholders, one in each SELECT, take the room id.
        mSelectionArgs = new String[]{propertyRoomId, propertyRoomId};

        mSQL = buildQuery(mode);
        Log.d(TAG, "query: " + mSQL + ", args: " + Arrays.toString(mSelectionArgs));
    }

    @Override
    public Cursor loadInBackground() {
        return CyneVioApplication.getDatabase().rawQuery(mSQL, mSelectionArgs);
    }

    /**
     * For example, EMPTY with DESC gives "AND ifnull(pr.description, '') = ''", and EMPTY with
     * SPEC gives "AND spec_value IS NULL".
     */
    private static String getModeValueFor(Mode mode, String modifier) {
        return modifier.equals(SPEC) ? mode.toString() : convertModeToDesc(mode);
    }

    private static String convertModeToDesc(Mode mode) {
        if (mode == Mode.COMPLETED) {
            return MODE_COMPLETED_DESC;
        } else if (mode == Mode.EMPTY) {
            return MODE_EMPTY_DESC;
        } else {
            return mode.toString();
        }
    }

    private String buildQuery(Mode mode) {
        // UNION removes duplicate rows across both parts. The LEFT JOIN keeps specifications with
        // no stored value, giving spec_value NULL, and the WHERE keeps inactive ones only when a
        // value exists; spec_value there is the alias of pis.value. The Location row has _id 0 and
        // a NULL system_name, and the final ORDER BY applies to the whole union, so SQLite, which
        // sorts NULL first, puts it ahead of rows with a system name.
        String query =
            "SELECT 0 AS _id, NULL AS system_name, NULL AS item_name, NULL AS property_item_id, NULL as spec_id, 'Location' AS spec_name, pr.description AS spec_value" + '\n' +
            "FROM property_rooms pr" + '\n' +
            "WHERE pr.id = ?" + '\n' +
            getModeValueFor(mode, DESC) + '\n' +
            "UNION" + '\n' +
            "SELECT s.ROWID AS _id, ic.name AS system_name, pi.name AS item_name, pi.id AS property_item_id, s.id AS spec_id, s.name AS spec_name, pis.value AS spec_value" + '\n' +
            "FROM property_items pi" + '\n' +
            "INNER JOIN property_room_items pri" + '\n' +
            "ON pri.property_item = pi.id" + '\n' +
            "INNER JOIN items i" + '\n' +
            "ON i.id = pi.item" + '\n' +
            "INNER JOIN item_collections ic" + '\n' +
            "ON ic.id = i._root_item_collection" + '\n' +
            "INNER JOIN specifications s" + '\n' +
            "ON s.item = i.id" + '\n' +
            "LEFT JOIN property_item_specifications pis" + '\n' +
            "ON pis.specification = s.id" + '\n' +
            "AND pis.property_item = pi.id" + '\n' +
            "WHERE pri.property_room = ? AND (s.active = 1 OR spec_value IS NOT NULL)" + '\n' +
            getModeValueFor(mode, SPEC) + '\n' +
            "ORDER BY system_name, item_name, property_item_id, spec_name";

        return query;
    }
}
