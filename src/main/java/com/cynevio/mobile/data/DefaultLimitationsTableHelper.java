/*
 * Keeps a single-column table of limitation ids marked as defaults and answers which of them apply
 * to a given item or room type. Each lookup uses a subquery on the limitations table to collect
 * the ids linked to the given value, then returns those that are also present in this table.
 * Errors during a lookup are logged, and the method returns whatever ids it collected, possibly
 * none.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.ArrayList;

import javax.inject.Inject;

public class DefaultLimitationsTableHelper extends BaseTableHelper {
    private static final String TAG = LogUtils.makeLogTag(DefaultLimitationsTableHelper.class);

    public static final String TABLE_NAME = "default_limitations";

    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " TEXT PRIMARY KEY" + ")";

    @Inject
    public DefaultLimitationsTableHelper() {
    }

    public ArrayList<String> getLimitationsForItem(String itemId) {
        ArrayList<String> defaultLimitations = new ArrayList<String>();
        Cursor c = null;

        // Example: with limitations rows (L1, item A) and (L2, item A), and only L2 in this table,
        // itemId A yields [L2].
        String sql = String.format(
                "SELECT %s FROM %s WHERE %s in (SELECT %s FROM %s WHERE %s = ?)",
                KEY_ID,
                DefaultLimitationsTableHelper.TABLE_NAME,
                KEY_ID,
                KEY_ID,
                "limitations",
                "item");
        String[] args = new String[] { itemId };
        try {
            c = getDatabase().rawQuery(sql, args);
            if (c != null) {
                int idIdx = c.getColumnIndex(KEY_ID);
                while (c.moveToNext()) {
                    defaultLimitations.add(c.getString(idIdx));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defaultLimitations;
    }

    /**
     * Same query as getLimitationsForItem, but the argument is compared with the room_type column.
     */
    public ArrayList<String> getLimitationsForRoomType(String itemId) {
        ArrayList<String> defaultLimitations = new ArrayList<String>();
        Cursor c = null;

        String sql = String.format(
                "SELECT %s FROM %s WHERE %s in (SELECT %s FROM %s WHERE %s = ?)",
                KEY_ID,
                DefaultLimitationsTableHelper.TABLE_NAME,
                KEY_ID,
                KEY_ID,
                "limitations",
                "room_type");
        String[] args = new String[] { itemId };
        try {
            c = getDatabase().rawQuery(sql, args);
            if (c != null) {
                int idIdx = c.getColumnIndex(KEY_ID);
                while (c.moveToNext()) {
                    defaultLimitations.add(c.getString(idIdx));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defaultLimitations;
    }

    @Override
    protected String getTableName() {
        return DefaultLimitationsTableHelper.TABLE_NAME;
    }

    /**
     * Inserts only the id. SQLiteDatabase.insert reports a duplicate id as -1 rather than
     * throwing, which gives false here.
     */
    @Override
    public boolean insert(String id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        long rowId = getDatabase().insert(getTableName(), null, initialValues);
        return (rowId > 0);
    }
}
