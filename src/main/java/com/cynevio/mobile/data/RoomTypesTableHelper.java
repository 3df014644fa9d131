/*
 * Stores room types in a local SQLite table keyed by a text id, filling rows from JSON objects
 * through getContentValues and reading them back as RoomType objects. Each read method gets a
 * cursor from the base helper, converts rows with the nested builder and closes the cursor in a
 * finally block, so callers never hold a cursor. getById and getByName each return one built row,
 * getNames returns the distinct names, and getAllByName builds a map from name to room type over
 * every row.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.data.dto.RoomType;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomTypesTableHelper extends BaseTableHelper {

    public static final String TABLE_NAME = "room_types";
    public static final String KEY_NAME = "name";
    public static final String KEY_GROUP = "groop";

    private static final String TAG = LogUtils.makeLogTag(RoomTypesTableHelper.class);

    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
                    "(" +
                    "id TEXT PRIMARY KEY," +
                    KEY_NAME + " TEXT NOT NULL," +
                    KEY_GROUP + " TEXT" +
                    ")";

    @Override
    public RoomType getById(String id) {
        Cursor c = null;
        RoomType retVal;
        try {
            c = selectDistinctById(TABLE_NAME, id);
            // RoomTypeBuilder reads the cursor's current position and does not move it, so the
            // result depends on where selectDistinctById leaves the cursor.
            retVal = RoomTypeBuilder.build(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    public RoomType getByName(String name) {
        Cursor c = null;
        RoomType retVal;
        try {
            c = selectDistinctByName(TABLE_NAME, name);
            retVal = RoomTypeBuilder.build(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    public List<String> getNames() {
        // Passing true as the first argument makes the query DISTINCT, so two room types that
        // share a name yield one entry; getCount then sizes the list up front.
        Cursor c = getDatabase().query(true, TABLE_NAME, new String[]{KEY_NAME}, null, null, null, null, null, null);
        List<String> roomTypes = new ArrayList<String>(c.getCount());
        try {
            while (c.moveToNext()) {
                roomTypes.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return roomTypes;
    }

    public Map<String, RoomType> getAllByName() {
        Map<String, RoomType> roomTypes = new HashMap<>();
        Cursor c = selectAll(TABLE_NAME);
        try {
            if(c != null) {
                while (c.moveToNext()) {
                    RoomType rt = RoomTypeBuilder.build(c);
                    // Names are the map keys, so a later row with the same name replaces the
                    // earlier one.
                    roomTypes.put(rt.name, rt);
                }
            }
        } catch (Exception e) {
            // A failure while building is logged rather than thrown, and the caller gets the rows
            // mapped before the error.
            Log.e(TAG, e);
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return roomTypes;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject obj) throws JSONException {
        ContentValues vals = new ContentValues();
        String id = obj.getString("id");
        String name = obj.getString("name");
        // id and name use getString, which throws JSONException when the key is missing, while
        // group goes through Utility.getStringOrNull so a row can be stored without a group.
        String group = Utility.getStringOrNull(obj, "group");

        vals.put("id", id);
        vals.put(KEY_NAME, name);
        vals.put(KEY_GROUP, group);
        return vals;
    }

    static class RoomTypeBuilder {
        /**
         * Columns are found by name, so any cursor that includes id, name and group works; a
         * missing column gives index -1 and the getString call on it fails.
         */
        static RoomType build(Cursor c) {
            RoomType type = new RoomType();
            final int idIdx = c.getColumnIndex("id");
            final int nameIdx = c.getColumnIndex(KEY_NAME);
            final int groupIdx = c.getColumnIndex(KEY_GROUP);
            type.id = c.getString(idIdx);
            type.name = c.getString(nameIdx);
            type.group = c.getString(groupIdx);

            return type;
        }
    }

}
