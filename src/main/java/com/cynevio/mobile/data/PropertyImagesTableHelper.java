package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for creating, updating, and deleting
 * {@link com.cynevio.mobile.domain.PropertyImage} records in the database as well as retrieving
 * zero or more records.
 *
 */
public class PropertyImagesTableHelper extends FileResourceTableHelper {

    /* Table name */
    public static final String TABLE_NAME = "property_images";

    /* Column names */
    public static final String KEY_PROPERTY = "property";
    /**
     * on_cover holds the JSON boolean onCover. The column is declared INTEGER.
     */
    public static final String KEY_ON_COVER = "on_cover";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";

    /* SQL to create the property_images table */
    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME
                    + "(" + "id" + " TEXT PRIMARY KEY,"
                    + KEY_PROPERTY + " TEXT REFERENCES " + "properties"
                    + "(id) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + KEY_ON_COVER + " INTEGER, " + "filename" + " TEXT NOT NULL, "
                    + KEY_TYPE + " TEXT NOT NULL, " + KEY_NAME + " TEXT NOT NULL)";

    /* JSON key constants */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_PROPERTY = "property";
    /**
     * JSON keys are camelCase while column names use underscores, for example onCover maps to
     * on_cover.
     */
    private static final String JSON_KEY_ON_COVER = "onCover";
    private static final String JSON_KEY_FILENAME = "filename";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_TYPE = "type";

    /**
     * Get the name of the table used for this class.
     *
     * @return The name of this class's table
     */
    @Override
    protected String getTableName() {
        return PropertyImagesTableHelper.TABLE_NAME;
    }

    /**
     * Get the ContentValues for this class.
     *
     * @param obj The object from which to derive the ContentValues.
     * @return The {@link ContentValues} for this object
     * @throws JSONException If unable to parse the JSON in the given object
     */
    @Override
    protected ContentValues getContentValues(JSONObject obj)
            throws JSONException {
        ContentValues vals = new ContentValues();
        String id = obj.getString(JSON_KEY_ID);
        String property = obj.getString(JSON_KEY_PROPERTY);
        // Every key is required: a missing one throws JSONException and no values are returned.
        // getBoolean also accepts the strings "true" and "false".
        boolean onCover = obj.getBoolean(JSON_KEY_ON_COVER);
        String filename = obj.getString(JSON_KEY_FILENAME);
        String name = obj.getString(JSON_KEY_NAME);
        String type = obj.getString(JSON_KEY_TYPE);
        vals.put("id", id);
        vals.put(KEY_PROPERTY, property);
        vals.put(KEY_ON_COVER, onCover);
        vals.put("filename", filename);
        vals.put(KEY_NAME, name);
        vals.put(KEY_TYPE, type);
        return vals;
    }

    /**
     * The argument is matched against the property column, so it must be a property id, not an
     * image id. The distinct query collapses repeated filenames. No matches give an empty list.
     */
    public ArrayList<String> getAllFilenamesForProperty(String resourceId) {
        ArrayList<String> retVal = new ArrayList<String>();
        Cursor c = null;
        try {
            c = getDatabase().query(true, getTableName(), new String[]{"filename"}, KEY_PROPERTY + "=?",
                    new String[] {resourceId}, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    retVal.add(c.getString(0));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }
}
