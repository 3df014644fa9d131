/*
 * Stores which limitations apply to which property room. It converts limitation JSON to rows and
 * looks up, counts and deletes rows by room and limitation. It overrides
 * getByLimitationIdAndPlaceId and delete from BaseConcreteLimitationsTableHelper, so that here the
 * generic place is a property room. PropertyRoomLimitationBuilder turns a positioned cursor row
 * into a PropertyRoomLimitation.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertyRoomLimitation;
import com.cynevio.mobile.misc.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Standard SQLite CRUD operations for the property_room_limitations table.
 */
public class PropertyRoomLimitationsTableHelper extends BaseConcreteLimitationsTableHelper {
    public static final String TABLE_NAME = "property_room_limitations";

    public static final String KEY_PROPERTY_ROOM = "property_room";
    public static final String KEY_LIMITATION = "limitation";

    /**
     * JSON keys differ from column names; for example, the JSON "propertyRoom" value is stored in
     * the property_room column.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_LIMITATION = "limitation";
    private static final String JSON_KEY_PROPERTY_ROOM = "propertyRoom";

    /**
     * The room foreign key cascades deletes and id changes. No UNIQUE constraint is declared, so
     * the same room and limitation pair may occur more than once.
     */
    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
                    "(" +
                    KEY_ID + " TEXT PRIMARY KEY," +
                    KEY_LIMITATION + " TEXT," +
                    KEY_PROPERTY_ROOM + " TEXT REFERENCES " +
                    "property_rooms(id)" +
                    " ON DELETE CASCADE ON UPDATE CASCADE" +
                    ")";

    /**
     * Returns the first row matching the pair, or null when there is none or the query fails. The
     * where arguments list the room before the limitation, matching the clause.
     */
    public PropertyRoomLimitation getByLimitationIdAndPropertyRoomId(String limitationId, String propertyRoomId) {
        PropertyRoomLimitation retVal = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(true, TABLE_NAME, null,
                    KEY_PROPERTY_ROOM + "=? AND " + KEY_LIMITATION + "=?",
                    new String[] { propertyRoomId, limitationId }, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                retVal = PropertyRoomLimitationBuilder.build(cursor);
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return retVal;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject jsonObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        String id = jsonObject.getString(JSON_KEY_ID);
        String limitationId = jsonObject.getString(JSON_KEY_LIMITATION);
        String propertyRoomId = jsonObject.getString(JSON_KEY_PROPERTY_ROOM);

        contentValues.put(KEY_ID, id);
        contentValues.put(KEY_LIMITATION, limitationId);
        contentValues.put(KEY_PROPERTY_ROOM, propertyRoomId);

        return contentValues;
    }

    /**
     * Counts and returns the number of rows for the property_room.
     */
    public int count(long propertyRoomId) {
        // The numeric id is turned into text before it is compared with the TEXT column; for
        // example, 42 is matched as "42".
        return (int) count(TABLE_NAME, KEY_PROPERTY_ROOM, Long.toString(propertyRoomId));
    }

    @Override
    public DomainBase getByLimitationIdAndPlaceId(JSONObject jsonData) throws JSONException {
        String limitationId = jsonData.getString(JSON_KEY_LIMITATION);
        String propertyRoomId = jsonData.getString(JSON_KEY_PROPERTY_ROOM);
        return getByLimitationIdAndPropertyRoomId(limitationId, propertyRoomId);
    }

    @Override
    public int delete(JSONObject jsonData) {
        int retVal = 0;

        try {
            final String inspectionRoomId = jsonData.getString(JSON_KEY_PROPERTY_ROOM);
            final String limitationId = jsonData.getString(JSON_KEY_LIMITATION);

            final String whereClause = KEY_PROPERTY_ROOM + "=? AND " + KEY_LIMITATION + "=?";
            final String[] whereArgs = { inspectionRoomId, limitationId };

            retVal = getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
        } catch (JSONException e) {
            Log.e(e);
        }

        return retVal;
    }

    static class PropertyRoomLimitationBuilder {
        /**
         * Reads the cursor's current row, so the caller must position it first, as
         * getByLimitationIdAndPropertyRoomId does with moveToFirst. A failure is logged, and the
         * object is returned only partly filled.
         */
        static PropertyRoomLimitation build(Cursor cursor) {
            PropertyRoomLimitation obj = new PropertyRoomLimitation();
            try {
                int columnIndexId = cursor.getColumnIndex(KEY_ID);
                int columnIndexLimitation = cursor.getColumnIndex(KEY_LIMITATION);
                int columnIndexPropertyRoom = cursor.getColumnIndex(KEY_PROPERTY_ROOM);

                obj.setId(cursor.getString(columnIndexId));
                obj.setLimitation(cursor.getString(columnIndexLimitation));
                obj.setPropertyRoom(cursor.getString(columnIndexPropertyRoom));
            } catch (Exception ex) {
                Log.e(ex);
            }
            return obj;
        }
    }
}
