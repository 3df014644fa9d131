package com.cynevio.mobile.data;

import android.content.ContentValues;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for item_statuses, keyed by an integer id with a required name.
 */
public class ItemStatusesTableHelper extends BaseIntegerIdTableHelper {

    private static final String TAG = LogUtils.makeLogTag(ItemStatusesTableHelper.class);

    public static final String TABLE_NAME = "item_statuses";
    public static final String KEY_NAME = "name";

    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "("
            + "id" + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT NOT NULL"
            + ")";

    public ItemStatusesTableHelper() {
        super();
    }

    /*
     * @see
     * com.cynevio.mobile.data.BaseIntegerIdTableHelper#idExists(int)
     */
    @Override
    public boolean idExists(int id) throws SQLException {
        return idExists(TABLE_NAME, id);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(final JSONObject obj)
        throws JSONException {
        ContentValues vals = new ContentValues();

        // Both keys are required. getInt or getString throws JSONException when either one is
        // missing.
        int id = obj.getInt("id");
        String name = obj.getString(KEY_NAME);

        vals.put("id", id);
        vals.put(KEY_NAME, name);

        return vals;
    }

    /**
     * Set's a new name for the item status that correlates with the specified id.
     * @param id The id of the item status that will have its name updated.
     * @param name The new name.
     * @return The number of rows affected.
     */
    public int setName(int id, String name) {
        // Changes only the name column. Returns 0 when no row has this id.
        Log.d(TAG, "setName(), id: " + id + ", name: " + name);
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        String where = "id" + " = ?";
        String[] whereArgs = new String [] { String.valueOf(id) };
        return getDatabase().update(TABLE_NAME, values, where, whereArgs);
    }
}
