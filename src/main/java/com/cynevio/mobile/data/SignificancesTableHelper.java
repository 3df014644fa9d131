/*
 * Keeps significance rows in SQLite with integer ids, inserted from JSON through getContentValues
 * and changed in place by the three setters. Reads do not query this table: getById and idExists
 * both go to StatusAndSignificanceUtils.getSignificanceById, so whether they see writes made here
 * depends on that utility. Each setter updates one column of the row whose id matches and returns
 * the number of rows changed, 0 when no row has that id.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;

import com.cynevio.mobile.data.dto.Significance;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignificancesTableHelper extends BaseIntegerIdTableHelper {

    public static final String TABLE_NAME = "significances";
    public static final String KEY_NAME = "name";
    public static final String KEY_NEW_PROBLEM_DISPLAY_ORDER = "newProblemDisplayOrder";
    public static final String KEY_STATUS = "status";
    /**
     * The default of 1 matters because getContentValues never sets this column, so every row
     * inserted from JSON starts enabled.
     */
    public static final String KEY_ENABLED = "_enabled";

    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
                    "(" +
                    "id INTEGER PRIMARY KEY," +
                    KEY_NAME + " TEXT NOT NULL," +
                    KEY_NEW_PROBLEM_DISPLAY_ORDER + " INTEGER," +
                    KEY_STATUS + " INTEGER," +
                    KEY_ENABLED + " INTEGER DEFAULT 1" +
                    ")";

    public Significance getById(int id) {
        return StatusAndSignificanceUtils.getSignificanceById(id);
    }

    @Override
    public boolean idExists(int id) throws SQLException {
        // An id counts as existing only when the utility lookup returns non-null; the SQLException
        // in the signature comes from the overridden method and is not thrown here.
        return StatusAndSignificanceUtils.getSignificanceById(id) != null;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject obj) throws JSONException {
        ContentValues vals = new ContentValues();
        int id = obj.getInt("id");
        String name = obj.getString("name");
        // getInt throws JSONException when the key is missing, so every inserted row carries a
        // display order and a status.
        int displayOrder = obj.getInt("newProblemDisplayOrder");
        int status = obj.getInt("status");

        vals.put("id", id);
        vals.put(KEY_NAME, name);
        vals.put(KEY_NEW_PROBLEM_DISPLAY_ORDER, displayOrder);
        vals.put(KEY_STATUS, status);
        return vals;
    }

    public int setEnabled(int id, boolean enabled) {
        ContentValues values = new ContentValues();
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        values.put(KEY_ENABLED, enabled ? 1 : 0);

        String where = "id = ?";
        // The id is bound as text; the INTEGER affinity of the id column converts it for the
        // comparison, so "5" still matches the row with id 5.
        String[] whereArgs = {String.valueOf(id)};
        return getDatabase().update(TABLE_NAME, values, where, whereArgs);
    }

    public int setName(int id, String name) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);

        String where = "id = ?";
        String[] whereArgs = {String.valueOf(id)};
        return getDatabase().update(TABLE_NAME, values, where, whereArgs);
    }

    public int setStatus(int id, int statusId) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, statusId);

        String where = "id = ?";
        String[] whereArgs = {String.valueOf(id)};
        return getDatabase().update(TABLE_NAME, values, where, whereArgs);
    }

}
