/*
 * Stores checklist items as id/name text rows. Resource-state JSON is mapped to ContentValues for
 * the base class's write methods, and getById reads a row back into a ChecklistItem through the
 * nested builder.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.data.dto.ChecklistItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistItemsTableHelper extends BaseTableHelper {
    public static final String TABLE_NAME = "checklist_items";

    public static final String KEY_NAME = "name";

    /**
     * The id is the text primary key, so inserting the same id twice raises a constraint error,
     * which the base JSON insert treats as success.
     */
    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + "("
                    + KEY_ID + " TEXT PRIMARY KEY,"
                    + KEY_NAME + " TEXT NOT NULL"
                    + ")";

    public ChecklistItemsTableHelper() {
    }

    /**
     * The cursor is closed even if building fails. When no row matches, the builder's reads on the
     * empty cursor throw rather than returning null.
     */
    @Override
    public ChecklistItem getById(String id) {
        Cursor c = null;
        ChecklistItem item;
        try {
            c = selectDistinctById(TABLE_NAME, id);
            item = ChecklistItemBuilder.build(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return item;
    }

    @Override
    protected String getTableName() {
        return ChecklistItemsTableHelper.TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject resourceState) throws JSONException {
        ContentValues initialValues = new ContentValues();
        // getString throws when "id" or "name" is absent; the base write methods catch this and
        // report failure.
        String id = resourceState.getString("id");
        String name = resourceState.getString("name");
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        return initialValues;
    }

    static class ChecklistItemBuilder {
        /**
         * Reads the cursor's current row, so the cursor must already be positioned, as
         * selectDistinctById does.
         */
        static ChecklistItem build(Cursor c) {
            ChecklistItem item = new ChecklistItem();
            int idIdx = c.getColumnIndex(KEY_ID);
            int nameIdx = c.getColumnIndex(KEY_NAME);
            item.id = c.getString(idIdx);
            item.name = c.getString(nameIdx);
            return item;
        }
    }
}
