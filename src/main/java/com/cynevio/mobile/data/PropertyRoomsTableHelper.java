/*
 * Stores the rooms of a property in the property_rooms SQLite table and reads them back as
 * PropertyRoom objects. A room arrives either as JSON, which insert turns into column values and
 * then expands its limitations and images arrays into rows through the limitation and image table
 * helpers, or as a PropertyRoom through the DomainBase form of getContentValues. Single rooms are
 * read through the base helper's selectDistinctById; per-property lists, counts and names come
 * from direct queries on the property column. The room id written by insert is reused as the link
 * value in each limitation row it creates.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.Property;
import com.cynevio.mobile.domain.PropertyRoom;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyRoomsTableHelper extends BaseTableHelper {
    public static final String TABLE_NAME = "property_rooms";

    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    /**
     * Holds the owning property's id; the create statement makes it a foreign key to
     * properties(id) with cascading delete and update, so removing a property row also removes its
     * rooms when SQLite enforces foreign keys.
     */
    public static final String KEY_PROPERTY = "property";
    public static final String KEY_DESCRIPTION = "description";

    private static final String TAG = LogUtils.makeLogTag(PropertyRoomsTableHelper.class);

    /**
     * Creation command for this table.
     */
    static final String TABLE_CREATE = "CREATE TABLE "+ TABLE_NAME +
            "("+
                "id TEXT PRIMARY KEY," +
                KEY_NAME + " TEXT," +
                KEY_TYPE + " TEXT," +
                KEY_DESCRIPTION + " TEXT," +
                KEY_PROPERTY + " TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE" +
            ")";


    /**
     * Extracts and builds room object based on cursor passed
     */
    static class PropertyRoomBuilder {
        /**
         * Reads one room from the cursor's current row, or logs a warning and returns null when
         * the cursor has no rows. Columns are found by name, and any read error is logged, with
         * the partly filled room still returned rather than null.
         */
        static PropertyRoom build(Cursor c) {
            PropertyRoom propertyRoom = null;

            if ( c.getCount() <= 0 ) {
                Log.w(TAG, "Cannot create PropertyRoom; cursor is empty");
            } else {

                propertyRoom = new PropertyRoom();
                try {
                    int idIdx = c.getColumnIndex("id");
                    int nameIdx = c.getColumnIndex(KEY_NAME);
                    int typeIdx = c.getColumnIndex(KEY_TYPE);
                    int propIdx = c.getColumnIndex(KEY_PROPERTY);
                    int descIdx = c.getColumnIndex(KEY_DESCRIPTION);

                    propertyRoom.setId(c.getString(idIdx));
                    propertyRoom.setName(c.getString(nameIdx));
                    propertyRoom.setType(c.getString(typeIdx));
                    propertyRoom.setProperty(c.getString(propIdx));
                    propertyRoom.setDescription(c.getString(descIdx));

                } catch ( Exception e) {
                    Log.e(e);
                }
            }

            return propertyRoom;
        }
    }

    @Inject
    public PropertyRoomsTableHelper() {}

    @Override
    public PropertyRoom getById( String id ) {
        Cursor c = null;
        try {
            // The builder yields null when no row matches, and the finally block closes the cursor
            // even if an exception escapes.
            c = selectDistinctById(TABLE_NAME, id);
            return PropertyRoomBuilder.build(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns only the type of the room with this id, or null when no row matches or the lookup
     * fails; moveToFirst is needed because a fresh cursor starts before its first row.
     */
    public String getTypeById( String id ) {
        String retVal = null;
        Cursor c = null;

        try {
            c = selectDistinctById(TABLE_NAME, id);
            if ( c != null && c.moveToFirst() ) {
                int typeIdx = c.getColumnIndex(KEY_TYPE);
                retVal = c.getString(typeIdx);
            }
        } catch ( Exception e ) {
            Log.e(TAG, e);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return retVal;
    }

    /**
     * Inserts the room row, then its limitations, then its images, and returns true only if every
     * insert succeeded. A missing required field, a non-string limitation entry or an image
     * without a filename throws, and the exception is logged and returned as false. A failed
     * limitation insert returns before any image is attempted.
     */
    @Override public boolean insert(JSONObject obj) {
        try {
            ContentValues vals = getContentValues(obj);
            long code = getDatabase().insert(TABLE_NAME, null, vals);
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so a positive value
            // means the room row exists for the child rows to reference.
            if ( code > 0 ) {
                // check and insert limitations
                JSONArray lims = obj.optJSONArray("limitations");

                if ( lims != null && lims.length() > 0 ) {
                    String propertyRoomId = vals.getAsString("id");

                    PropertyRoomLimitationsTableHelper limsHelper = new PropertyRoomLimitationsTableHelper();
                    for ( int i = 0; i < lims.length(); i++ ) {
                        // Each limitations entry is a limitation id; it becomes a link row with a
                        // fresh random UUID as its own id, so ["L1","L2"] yields two rows that
                        // both carry this room's id.
                        String limId = lims.getString(i);

                        JSONObject propLimObj = new JSONObject();
                        propLimObj.put("id", UUID.randomUUID().toString());
                        propLimObj.put("limitation", limId);
                        propLimObj.put("propertyRoom", propertyRoomId);

                        if ( !limsHelper.insert(propLimObj) ) {
                            return false;
                        }
                    }
                }

                // check and insert Images
                JSONArray images = obj.optJSONArray("images");

                if ( images != null && images.length() > 0) {
                    PropertyRoomImagesTableHelper imagesTableHelper = new PropertyRoomImagesTableHelper();
                    for (int i = 0; i < images.length(); i++ ) {
                        JSONObject imageObj = images.getJSONObject(i);
                        String filename = imageObj.getString("filename");
                        // An image named exactly "blob" is renamed to "IMG_" plus
                        // ImageUtils.nextNameTime() plus ".jpg"; any other filename is stored as
                        // given.
                        if ("blob".equals(filename)) {
                            imageObj.put("filename", "IMG_" + String.valueOf(ImageUtils.nextNameTime()) + ".jpg");
                        }
                        if ( !imagesTableHelper.insert(imageObj) ) {
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        } catch ( Exception e ) {
            Log.e(e);
            return false;
        }

        return true;
    }

    /**
     * Lists every room whose property column equals property.getId(), giving an empty list when
     * none match or the query fails. Only id, name and type are read: description stays unset and
     * the property id is copied from the argument.
     */
    public ArrayList<PropertyRoom> getRooms(Property property) {
        ArrayList<PropertyRoom> retVal = new ArrayList<PropertyRoom>();
        Cursor c = null;
        try {
            c = getDatabase().query(false, TABLE_NAME, null, KEY_PROPERTY + "=?", new String[]{property.getId()}, null, null, null, null);
            int idIdx = c.getColumnIndex("id");
            int nameIdx = c.getColumnIndex(KEY_NAME);
            int typeIdx = c.getColumnIndex(KEY_TYPE);

            while ( c.moveToNext() ) {
                PropertyRoom room = new PropertyRoom();
                room.setId(c.getString(idIdx));
                room.setProperty(property.getId());
                room.setName(c.getString(nameIdx));
                room.setType(c.getString(typeIdx));

                retVal.add(room);
            }
        } catch ( Exception e ) {
            Log.e(e);
        } finally {
            if ( c != null) {
                c.close();
            }
        }

        return retVal;
    }

    /**
     * Returns associated table name
     *
     * @return String of the database table name
     */
    @Override protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Transforms given JSONObject to ContentValues object.
     *
     * @param obj JSONObject of the object that needs to be transformed
     * @return The ContentValues object.
     * @throws JSONException
     */
    @Override protected ContentValues getContentValues(JSONObject obj) throws JSONException {
        // id, name, type and property are required, since getString throws JSONException when one
        // is absent, which insert reports as false; description uses optString, so a room without
        // one is still accepted.
        ContentValues vals = new ContentValues();

        String id = obj.getString("id");
        String name = obj.getString(KEY_NAME);
        String type = obj.getString(KEY_TYPE);
        String prop = obj.getString(KEY_PROPERTY);
        String description = obj.optString(KEY_DESCRIPTION);

        vals.put("id", id);
        vals.put(KEY_NAME, name);
        vals.put(KEY_TYPE, type);
        vals.put(KEY_PROPERTY, prop);
        vals.put(KEY_DESCRIPTION, description);

        return vals;
    }

    /**
     * Maps a PropertyRoom to the same five columns as the JSON form; any other DomainBase subtype
     * throws ClassCastException.
     */
    @Override protected ContentValues getContentValues(DomainBase obj) {
        PropertyRoom pr = (PropertyRoom) obj;
        ContentValues vals = new ContentValues();

        vals.put("id", pr.getId());
        vals.put(KEY_NAME, pr.getName());
        vals.put(KEY_TYPE, pr.getType());
        vals.put(KEY_PROPERTY, pr.getProperty());
        vals.put(KEY_DESCRIPTION, pr.getDescription());

        return vals;
    }

    /**
     * Counts one property's rooms of a given type. count(*) always returns exactly one row, so
     * moveToFirst succeeds and getInt(0) reads the total, which is 0 when nothing matches.
     */
    public int getCountForType(String propertyId, String roomTypeId) {
        String rawQuery = "select count(*) from " + TABLE_NAME + " where " + KEY_PROPERTY + "=? and " + KEY_TYPE + "=?";
        String[] args = {propertyId, roomTypeId};

        Cursor cursor = getDatabase().rawQuery(rawQuery, args);
        cursor.moveToFirst();

        int retVal = cursor.getInt(0);
        cursor.close();
        return retVal;
    }

    /**
     * Returns 1 when the room id exists and belongs to this property, else 0, because id is the
     * primary key and can match at most one row.
     */
    public int getCountForRoomAndProperty(String propertyId, String roomId) {
        String rawQuery = "select count(*) from " + TABLE_NAME + " where " + KEY_PROPERTY + "=? and id=?";
        String[] args = {propertyId, roomId};

        Cursor cursor = getDatabase().rawQuery(rawQuery, args);
        cursor.moveToFirst();

        int retVal = cursor.getInt(0);
        cursor.close();
        return retVal;
    }

    /**
     * Returns the names of the property's rooms of one type, empty when none match; with no ORDER
     * BY, the order is whatever SQLite returns.
     */
    public List<String> getRoomNamesByType(String propertyId, String roomTypeId) {
        List<String> roomNames = new ArrayList<>();

        String rawQuery = "select " + KEY_NAME + " from " + TABLE_NAME + " where " + KEY_PROPERTY + "=? and " + KEY_TYPE + "=?";
        String[] args = {propertyId, roomTypeId};

        Cursor cursor = getDatabase().rawQuery(rawQuery, args);
        while ( cursor.moveToNext() ) {
            roomNames.add(cursor.getString(0));
        }

        cursor.close();
        return roomNames;
    }



}
