/*
 * Maps JSON entries linking a property room to a property item, with an integer status, into rows
 * of property_room_items. It also answers three lookups: the link id for a room and item pair, how
 * many links an item has, and one room that holds a given item. Queries go through getDatabase
 * from BaseTableHelper, and the first lookup uses DatabaseUtils helpers.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Standard SQLite CRUD operations for the property_room_items table.
 */
public class PropertyRoomItemsTableHelper extends BaseTableHelper {
    /**
     * Tag passed to every log call in this class.
     */
    private static final String TAG = LogUtils.makeLogTag(PropertyRoomItemsTableHelper.class);

    public static final String TABLE_NAME = "property_room_items";

    public static final String KEY_PROPERTY_ROOM = "property_room";
    public static final String KEY_PROPERTY_ITEM = "property_item";
    public static final String KEY_STATUS = "status";

    /**
     * Both foreign keys cascade, so deleting a room or an item removes its links. No UNIQUE
     * constraint is declared, so the same room and item pair can be stored more than once.
     */
    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
                    "(" +
                    KEY_ID + " TEXT PRIMARY KEY," +
                    KEY_PROPERTY_ROOM + " TEXT REFERENCES " +
                    "property_rooms(id)" +
                    " ON DELETE CASCADE ON UPDATE CASCADE, " +
                    KEY_PROPERTY_ITEM + " TEXT REFERENCES " +
                    "property_items(id)" +
                    " ON DELETE CASCADE ON UPDATE CASCADE, " +
                    KEY_STATUS + " INTEGER" +
                    ")";

    @Inject
    public PropertyRoomItemsTableHelper() {}

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject jsonObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        String id = jsonObject.getString("id");
        String propertyRoomId = jsonObject.getString("propertyRoom");
        String propertyItemId = jsonObject.getString("propertyItem");
        // getInt throws JSONException when "status" is missing or cannot be read as a number.
        int status = jsonObject.getInt("status");

        contentValues.put(KEY_ID, id);
        contentValues.put(KEY_PROPERTY_ROOM, propertyRoomId);
        contentValues.put(KEY_PROPERTY_ITEM, propertyItemId);
        contentValues.put(KEY_STATUS, status);

        return contentValues;
    }

    /**
     * Finds and returns the ID of the entry that matches the parameters received.
     */
    public String getId(String propertyRoomId, String propertyItemId) {
        Log.d(TAG, "getId(), propertyRoomId: " + propertyRoomId + ", propertyItemId: " + propertyItemId);
        String id = null;

        String query = "SELECT " + KEY_ID + " FROM " + TABLE_NAME +
                " WHERE " + KEY_PROPERTY_ROOM + "=? AND " + KEY_PROPERTY_ITEM + "=?";
        String[] queryArgs = {propertyRoomId, propertyItemId};

        try {
            // stringForQuery returns the first column of the first row and throws
            // SQLiteDoneException when no row matches. That exception is caught and logged, and
            // null is returned. If the pair is stored twice, only one id comes back.
            id = DatabaseUtils.stringForQuery(getDatabase(), query, queryArgs);
        } catch (SQLiteDoneException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        return id;
    }

    /**
     * @return The number of rows matching the specified parameter.
     */
    public long getCountForPropertyItem(String inspectionItemId) {
        final String selection = KEY_PROPERTY_ITEM + "=?";
        final String[] selectionArgs = { inspectionItemId };

        // queryNumEntries counts matching rows without loading them. The argument is compared
        // against property_item.
        return DatabaseUtils.queryNumEntries(getDatabase(), TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Returns the room of one link row for the item, or null if the item has no links. With no
     * ORDER BY, which room counts as first is left to SQLite. Query errors are not caught here,
     * but the cursor is still closed.
     */
    public String getFirstRoomByItem(String item) {
        String propertyRoom = null;

        Cursor propertyRoomItem = null;
        try {
            propertyRoomItem = getDatabase().query(
                    true,
                    TABLE_NAME,
                    new String[]{KEY_PROPERTY_ROOM},
                    KEY_PROPERTY_ITEM + " = ?",
                    new String[]{item},
                    null, null, null, null
            );
            if (propertyRoomItem.moveToFirst()) {
                propertyRoom = propertyRoomItem.getString(0);
            }
        } finally {
            if (propertyRoomItem != null) {
                propertyRoomItem.close();
            }
        }

        return propertyRoom;
    }
}
