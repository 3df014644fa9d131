/*
 * Stores and reads room-item rows for properties in one SQLite table, where each row links a
 * property to a room type, an item and an integer status. insertAll flattens a JSON array of
 * rooms, each holding an "items" array, into one row per item inside a single transaction.
 * getItems joins those rows to the items table for one property and room type, and deleteAll
 * empties the table. Every method works through the database shared by the application class.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesPrototypeRoomsTableHelper {

    private static final String TAG = LogUtils.makeLogTag(PropertiesPrototypeRoomsTableHelper.class);

    public static final String TABLE_NAME = "properties_prototype_rooms";
    public static final String KEY_PROPERTY = "property";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ITEM = "item";
    public static final String KEY_STATUS = "status";

    /**
     * The property column references properties(id) with ON DELETE and ON UPDATE CASCADE, so
     * SQLite removes or renames a property's rows along with the property when foreign keys are
     * enforced.
     */
    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME +
            "(" + KEY_PROPERTY + " TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                  KEY_TYPE     + " TEXT NOT NULL," +
                  KEY_ITEM     + " TEXT NOT NULL," +
                  KEY_STATUS   + " INTEGER" +
            ")";

    @Inject
    public PropertiesPrototypeRoomsTableHelper(){}

    /*
    public
    */

    public void insertAll(String prototype, JSONArray roomsJson ) {

        // All inserts share one transaction. The call at 82 marks it successful and the finally
        // block at 84 ends it, so an unchecked exception partway through rolls back every row.
        CyneVioApplication.getDatabase().beginTransaction();
        try {
            for (int i = 0; i < roomsJson.length(); i++) {

                // A JSONException is caught per room, so a malformed room is logged and skipped.
                // Items of that room inserted before the bad entry stay, and the transaction still
                // commits.
                try {

                    JSONObject roomJson = roomsJson.getJSONObject(i);
                    String type = roomJson.getString("type");

                    JSONArray itemsJson = roomJson.getJSONArray("items");

                    // For example, [{type:"kitchen",
                    // items:[{item:"a",status:1},{item:"b",status:0}]}] gives two rows, both with
                    // the given prototype as property and type "kitchen".
                    for( int j = 0; j < itemsJson.length(); j++){

                        JSONObject itemJson = itemsJson.getJSONObject(j);

                        String item = itemJson.getString("item");
                        int status = itemJson.getInt("status");

                        // Add this row's attributes to the ContentValues
                        ContentValues values = new ContentValues();
                        values.put(KEY_PROPERTY,prototype);
                        values.put(KEY_TYPE, type);
                        values.put(KEY_ITEM, item);
                        values.put(KEY_STATUS, status);

                        // insert returns -1 on failure instead of throwing, so a rejected row is
                        // only logged and the loop goes on.
                        long rowId = CyneVioApplication.getDatabase().insert(TABLE_NAME,
                                null,
                                values);
                        if (rowId >= 0) {
                            Log.d( TAG, String.format("Successfully inserted %s row (property :'%s', type : '%s', item : '%s, status : %d)", TABLE_NAME, prototype, type, item, status ));
                        } else {
                            Log.w( TAG, String.format("Failed to insert %s row (property :'%s', type : '%s', item : '%s, status : %d)", TABLE_NAME, prototype, type, item, status ));
                            Log.w("Unable to insert properties-prototype-rooms row: " + roomJson);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e);
                }
            }
            CyneVioApplication.getDatabase().setTransactionSuccessful();
        } finally {
            CyneVioApplication.getDatabase().endTransaction();
        }

    }

    public Cursor getItems(String property, String type){

        // The inner join drops rows whose item has no matching items.id. The two placeholders are
        // bound to property and type in that order.
        return CyneVioApplication.getDatabase().rawQuery(
                "SELECT ppr." + KEY_ITEM + " AS " + KEY_ITEM + ", ppr." + KEY_STATUS + " AS " + KEY_STATUS +
                ", i.name AS name" +
                " FROM " + TABLE_NAME + " ppr" +
                " INNER JOIN items i ON ppr." + KEY_ITEM + " = i.id" +
                " WHERE ppr." + KEY_PROPERTY + " = ? AND ppr." + KEY_TYPE + " = ?",
                new String[]{property, type});
    }

    /**
     * A null where clause deletes every row, for all properties.
     */
    public void deleteAll(){
        CyneVioApplication.getDatabase().delete(TABLE_NAME, null, null);
    }
}
