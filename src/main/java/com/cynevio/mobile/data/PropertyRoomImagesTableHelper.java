/*
 * Converts property room image JSON into rows of property_room_images, and lists the stored
 * filenames of every room image belonging to one property. KEY_FILENAME and the rest of the
 * file-resource behaviour come from FileResourceTableHelper, which this class extends.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Standard SQLite CRUD operations for the property_room_images table.
 */
public class PropertyRoomImagesTableHelper extends FileResourceTableHelper {
    public static final String TABLE_NAME = "property_room_images";

    public static final String KEY_PROPERTY_ROOM = "property_room";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";

    /**
     * filename, type and name are NOT NULL, matching getContentValues, which requires all three
     * keys. Room rows cascade their deletes and id changes to their images.
     */
    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
                    "(" +
                    KEY_ID + " TEXT PRIMARY KEY," +
                    KEY_PROPERTY_ROOM + " TEXT REFERENCES " +
                    "property_rooms(id)" +
                    " ON DELETE CASCADE ON UPDATE CASCADE, " +
                    KEY_FILENAME + " TEXT NOT NULL, " +
                    KEY_TYPE + " TEXT NOT NULL, " +
                    KEY_NAME + " TEXT NOT NULL" +
                    ")";

    /**
     * The join goes from image to room, then from room to property, and filters on the property
     * id. For example, a property with two rooms holding three images each yields six filenames.
     */
    static final String SQL_SELECT_PROPERTY_ROOM_IMAGE_FILENAMES_FOR_PROPERTY =
            "SELECT " + KEY_FILENAME + " FROM " + TABLE_NAME + " pri" +
                    " INNER JOIN property_rooms pr" +
                    " ON pri." + KEY_PROPERTY_ROOM + " = pr.id" +
                    " INNER JOIN properties p" +
                    " ON pr.property = p.id" +
                    " WHERE p.id = ?";

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject jsonObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        String id = jsonObject.getString("id");
        String propertyRoomId = jsonObject.getString("propertyRoom");
        String filename = jsonObject.getString("filename");
        String name = jsonObject.getString("name");
        String type = jsonObject.getString("type");

        contentValues.put(KEY_ID, id);
        contentValues.put(KEY_PROPERTY_ROOM, propertyRoomId);
        contentValues.put(KEY_FILENAME, filename);
        contentValues.put(KEY_NAME, name);
        contentValues.put(KEY_TYPE, type);

        return contentValues;
    }

    /**
     * Finds and returns the filenames for all the property room images of a property.
     */
    public ArrayList<String> getAllFilenamesForProperty(String propertyId) {
        ArrayList<String> retVal = new ArrayList<String>();

        Cursor cursor = null;
        try {
            // This method has no catch, so SQL errors reach the caller, but the finally block
            // still closes the cursor.
            cursor = getDatabase().rawQuery(SQL_SELECT_PROPERTY_ROOM_IMAGE_FILENAMES_FOR_PROPERTY, new String[]{propertyId});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    retVal.add(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return retVal;
    }
}
