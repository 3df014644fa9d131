/*
 * Loads the rooms of one property as a Cursor on a background thread. It joins property_rooms to
 * room_types so that rooms are ordered by their room type. The SQL text is built once as a static
 * string, and each loader instance holds only the property id bound to its single placeholder.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

/**
 * Loads a sequence of DB rows for the property rooms.
 */
public class PropertyRoomsCursorLoader extends SimpleCursorLoader {
    private static final String TAG = LogUtils.makeLogTag(PropertyRoomsCursorLoader.class);

    private static final boolean DISTINCT = true;
    private static final String TABLES =
            "property_rooms pr " +
                    "INNER JOIN room_types rt " +
                    "ON pr.type = rt.id";
    /**
     * The rowid is aliased as _id, the column Android's CursorAdapter requires. The COLUMN_
     * constants below must match these positions.
     */
    public static final String[] COLUMNS = {
            "pr.rowid _id",
            "pr.id",
            "pr.name"
    };
    public static final int COLUMN_ROW_ID = 0;
    public static final int COLUMN_PROPERTY_ROOM_ID = 1;
    public static final int COLUMN_PROPERTY_ROOM_NAME = 2;
    private static final String WHERE = "property = ?";
    private static final String GROUP_BY = null;
    private static final String HAVING = null;
    /**
     * Orders rows by the room type's rowid first and then the room's own rowid.
     */
    private static final String ORDER_BY = "rt.rowid, pr.rowid";
    private static final String LIMIT = null;

    private static final String SQL = SQLiteQueryBuilder.buildQueryString(
            DISTINCT,
            TABLES,
            COLUMNS,
            WHERE,
            GROUP_BY,
            HAVING,
            ORDER_BY,
            LIMIT
    );

    private String[] mSelectionArgs;

    public PropertyRoomsCursorLoader(Context context, String propertyId) {
        super(context);
        mSelectionArgs = new String[]{propertyId};
    }

    @Override
    public Cursor loadInBackground() {
        // Perform a raw query
        return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
    }
}
