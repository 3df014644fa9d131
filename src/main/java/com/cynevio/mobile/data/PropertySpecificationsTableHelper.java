/*
 * Stores property specification values in the property_specifications table and maps rows back to
 * PropertySpecification objects. Writes go through the two getContentValues overloads, one from
 * JSON and one from a domain object. Reads use either the base helper's id lookup or queries
 * filtering on specification and property, with or without a value. A shared builder converts each
 * cursor row, and each reader closes its cursor in a finally block.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertySpecification;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertySpecificationsTableHelper extends BaseTableHelper {
    public static final String TABLE_NAME = "property_specifications";

    public static final String KEY_SPECIFICATION = "specification";
    public static final String KEY_PROPERTY = "property";
    public static final String KEY_VALUE = "value";

    private static final String TAG = LogUtils.makeLogTag(PropertySpecificationsTableHelper.class);

    /**
     * Creation command for this table.
     */
    static final String TABLE_CREATE = "CREATE TABLE "+ TABLE_NAME +
            "("+ "id TEXT PRIMARY KEY," +
                KEY_SPECIFICATION + " TEXT," +
                KEY_PROPERTY + " TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                KEY_VALUE + " TEXT" +
            ")";

    /**
     * Extracts and builds specification object based on cursor passed
     */
    static class PropertySpecificationBuilder {
        /**
         * Reads the cursor's current row into a new object without checking the row count; errors
         * are logged and the partly filled object is returned. The id column is read twice: as
         * text for setId and through getLong for setRowId.
         */
        static PropertySpecification build(Cursor c) {
            PropertySpecification propertySpecification = new PropertySpecification();
            try {
                int idIdx = c.getColumnIndex("id");
                int specIdx = c.getColumnIndex(KEY_SPECIFICATION);
                int propIdIdx = c.getColumnIndex(KEY_PROPERTY);
                int valIdx = c.getColumnIndex(KEY_VALUE);

                propertySpecification.setId(c.getString(idIdx));
                propertySpecification.setRowId(c.getLong(idIdx));
                propertySpecification.setSpecification(c.getString(specIdx));
                propertySpecification.setProperty(c.getString(propIdIdx));
                propertySpecification.setValue(c.getString(valIdx));

            } catch ( Exception e) {
                Log.e(e);
            }

            return propertySpecification;
        }
    }

    public PropertySpecificationsTableHelper() {}

    @Override
    public PropertySpecification getById(String id) {
        PropertySpecification retVal = null;

        Cursor c = null;
        try {
            c = selectDistinctById(TABLE_NAME, id);
            // Checking getCount first makes a missing id return null with a warning instead of an
            // object built from an empty cursor.
            if ( c.getCount() > 0 ) {
                retVal = PropertySpecificationBuilder.build(c);
            } else {
                Log.w(TAG, "Could not find PropertySpecification with id " + id);
            }
        } finally {
            if (c != null) {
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
        ContentValues vals = new ContentValues();

        // All four fields are required; getString throws JSONException when any one is missing.
        String id = obj.getString("id");
        String prob = obj.getString(KEY_SPECIFICATION);
        String property = obj.getString(KEY_PROPERTY);
        String val = obj.getString(KEY_VALUE);

        vals.put("id", id);
        vals.put(KEY_SPECIFICATION, prob);
        vals.put(KEY_PROPERTY, property);
        vals.put(KEY_VALUE, val);

        return vals;
    }

    @Override protected ContentValues getContentValues(DomainBase obj) {
        // Throws ClassCastException for any DomainBase that is not a PropertySpecification.
        PropertySpecification ps = (PropertySpecification) obj;
        ContentValues vals = new ContentValues();

        String id = ps.getId();
        String spec = ps.getSpecification();
        String property = ps.getProperty();
        String val = ps.getValue();

        vals.put("id", id);
        vals.put(KEY_SPECIFICATION, spec);
        vals.put(KEY_PROPERTY, property);
        vals.put(KEY_VALUE, val);

        return vals;
    }

    /**
     * Returns all rows for one specification and property, possibly several, as a list that is
     * empty when none match or the query fails. String.valueOf turns a null argument into the text
     * "null" before it is bound.
     */
    public ArrayList<PropertySpecification> getBySpecificationIdAndPropertyId(String specificationId, String propertyId) {
        ArrayList<PropertySpecification> retVal = new ArrayList<PropertySpecification>();
        Cursor c = null;
        try {
            String whereClause = KEY_SPECIFICATION + "=? AND " + KEY_PROPERTY + "=?";
            String[] whereArgs = new String[]{String.valueOf(specificationId), String.valueOf(propertyId)};
            c = getDatabase().query(false, TABLE_NAME, null, whereClause, whereArgs, null, null, null, null);
            while ( c.moveToNext() ) {
                retVal.add(PropertySpecificationBuilder.build(c));
            }
        } catch ( Exception e ) {
            Log.e(e);
        } finally {
            if ( c!= null )
                c.close();
        }
        return  retVal;
    }

    /**
     * Returns the first distinct row matching specification, property and value, or null when none
     * does. The long ids are bound as decimal text, so 42 becomes "42" to compare with the TEXT
     * columns, and the loop breaks after building one object.
     */
    public PropertySpecification getBySpecificationIdAndPropertyIdAndValue(long specificationId, long propertyId, String value) {
        PropertySpecification retVal = null;
        Cursor c = null;
        try {
            String whereClause = KEY_SPECIFICATION + "=? AND " + KEY_PROPERTY + "=? AND " + KEY_VALUE + "=?";
            String[] whereArgs = new String[]{String.valueOf(specificationId), String.valueOf(propertyId), value};
            c = getDatabase().query(true, TABLE_NAME, null, whereClause, whereArgs, null, null, null, null);
            while ( c.moveToNext() ) {
                retVal = PropertySpecificationBuilder.build(c);
                break;
            }
        } catch ( Exception e ) {
            Log.e(e);
        } finally {
            if ( c != null )
                c.close();
        }
        return retVal;
    }


}
