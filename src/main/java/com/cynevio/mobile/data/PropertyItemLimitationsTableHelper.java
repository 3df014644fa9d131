/*
 * Stores and finds links between a property item and a limitation in the property_item_limitations
 * table, mapping the JSON keys "id", "limitation" and "propertyItem" to its columns. Lookup and
 * delete match on the pair of property item ID and limitation ID rather than on the row id, so a
 * caller that holds only a resource's JSON state can find or remove its row. The table declares a
 * cascading foreign key to property_items for both delete and id update.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertyItemLimitation;
import com.cynevio.mobile.misc.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for creating, updating, and deleting
 * {@link com.cynevio.mobile.domain.PropertyItemLimitation} records in the database as well as retrieving
 * zero or more records.
 */
public class PropertyItemLimitationsTableHelper extends BaseConcreteLimitationsTableHelper {
    /** Table name. */
    public static final String TABLE_NAME = "property_item_limitations";

    public static final String KEY_LIMITATION = "limitation";
    public static final String KEY_PROPERTY_ITEM = "property_item";

    /** SQL to create the property_item_limitations table. */
    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "("
            + "id" + " TEXT PRIMARY KEY,"
            + KEY_LIMITATION + " TEXT,"
            + KEY_PROPERTY_ITEM + " TEXT REFERENCES " + "property_items"
            + "(id) ON DELETE CASCADE ON UPDATE CASCADE)";

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_LIMITATION = "limitation";
    private static final String JSON_KEY_PROPERTY_ITEM = "propertyItem";

    /**
     * Both keys must be present; getString throws JSONException for a missing one, and that
     * exception goes to the caller rather than being logged here.
     */
    @Override
    public DomainBase getByLimitationIdAndPlaceId(JSONObject resourceState) throws JSONException {
        String limitationId = resourceState.getString(JSON_KEY_LIMITATION);
        String propertyItemId = resourceState.getString(JSON_KEY_PROPERTY_ITEM);
        return getByLimitationIdAndPropertyItemId(limitationId, propertyItemId);
    }

    /**
     * Get a single {@link com.cynevio.mobile.domain.PropertyItemLimitation} by
     * PropertyItem ID and Limitation ID.
     *
     * @param limitationId ID of the Limitation to retrieve.
     * @param propertyItemId ID of the PropertyItem for which to retrieve the Limitation.
     * @return The matching limitation, or null if none was found.
     */
    public PropertyItemLimitation getByLimitationIdAndPropertyItemId(String limitationId,
            String propertyItemId) {
        PropertyItemLimitation retVal = null;
        Cursor c = null;
        try {
            // The whereArgs order must match the placeholders: property item first, then
            // limitation. If several rows share the pair, only the first one the cursor returns is
            // built.
            c = getDatabase().query(true, TABLE_NAME, null,
                    KEY_PROPERTY_ITEM + "=?"
                            + " AND "
                            + KEY_LIMITATION + "=?",
                    new String[] {propertyItemId, limitationId}, null, null, null, null);
            // A null result means either no matching row or a query failure, since any exception
            // below is only logged.
            if (c != null && c.moveToFirst()) {
                retVal = PropertyItemLimitationBuilder.build(c);
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Removes every row matching the pair, not a single row id, and returns how many were deleted;
     * missing JSON keys give 0.
     */
    @Override
    public int delete(JSONObject resourceState) {
        int retVal = 0;
        try {
            String propertyItemId = resourceState.getString(JSON_KEY_PROPERTY_ITEM);
            String limitationId = resourceState.getString(JSON_KEY_LIMITATION);
            String whereClause = KEY_PROPERTY_ITEM + "=? AND " + KEY_LIMITATION + "=?";
            String[] whereArgs = new String[] {propertyItemId, limitationId};
            retVal = getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
        } catch (JSONException e) {
            Log.e(e);
        }
        return retVal;
    }



    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Every key is required, so a state without an "id" throws here instead of getting a generated
     * one.
     */
    @Override
    protected ContentValues getContentValues(JSONObject obj) throws JSONException {
        ContentValues vals = new ContentValues();
        String id = obj.getString(JSON_KEY_ID);
        String lim = obj.getString(JSON_KEY_LIMITATION);
        String propItem = obj.getString(JSON_KEY_PROPERTY_ITEM);
        vals.put("id", id);
        vals.put(KEY_LIMITATION, lim);
        vals.put(KEY_PROPERTY_ITEM, propItem);
        return vals;
    }


    static class PropertyItemLimitationBuilder {
        /**
         * If a column is absent, getColumnIndex gives -1 and getString then throws; the catch
         * leaves the remaining fields unset, so a partly filled object is returned instead of
         * null.
         */
        static PropertyItemLimitation build(Cursor c) {
            PropertyItemLimitation obj = new PropertyItemLimitation();
            try {
                int idIdx = c.getColumnIndex("id");
                int limIdx = c.getColumnIndex(KEY_LIMITATION);
                int propItemIdIdx = c.getColumnIndex(KEY_PROPERTY_ITEM);
                obj.setId(c.getString(idIdx));
                obj.setLimitation(c.getString(limIdx));
                obj.setPropertyItem(c.getString(propItemIdIdx));
            } catch (Exception e) {
                Log.e(e);
            }
            return obj;
        }
    }
}
