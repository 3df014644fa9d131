/*
 * Keeps property types, each an id with a required name, in the property_types table and reads one
 * back by id as a PropertyType DTO. getContentValues maps JSON holding both fields to a row.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.data.dto.PropertyType;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyTypesTableHelper extends BaseTableHelper {

    public static final String TABLE_NAME = "property_types";
    public static final String KEY_NAME = "name";

    static final String TABLE_CREATE = "CREATE TABLE "+ TABLE_NAME +
            "(" + "id TEXT PRIMARY KEY," + KEY_NAME + " TEXT NOT NULL" + ")";

    static class PropertyTypeBuilder {
        /**
         * Reads the current row directly with no error handling, so any read failure propagates to
         * the caller.
         */
        static PropertyType build(Cursor c) {
            PropertyType type = new PropertyType();
            int idIdx = c.getColumnIndex("id");
            int nameIdx = c.getColumnIndex(KEY_NAME);
            type.id = c.getString(idIdx);
            type.name = c.getString(nameIdx);
            return type;
        }
    }

   public PropertyTypesTableHelper() {}

    @Override
    public PropertyType getById( String id ) {
        Cursor c = null;
        try {
            c = selectDistinctById(TABLE_NAME, id);
            // moveToFirst places the fresh cursor on the match; when it returns false no type has
            // this id, so null is returned while finally still closes the cursor.
            if ( !c.moveToFirst() )
                return null;
            return PropertyTypeBuilder.build(c);
        } finally {
            if ( c != null )
                c.close();
        }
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
        ContentValues vals = new ContentValues();

        String id = obj.getString("id");
        // Both fields are required, matching the NOT NULL name column; getString throws
        // JSONException when either is absent.
        String name = obj.getString(KEY_NAME);
        vals.put("id", id);
        vals.put(KEY_NAME, name);

        return vals;
    }


}
