/*
 * Stores item collections as a tree of text-id rows, each with a name and an optional parent id,
 * and reads them back as ItemCollection objects. The nested builder fills an object from the
 * current cursor row. When a parent id is set, the builder calls getById for the parent, so each
 * read walks the whole ancestor chain with one query per level. getParent returns only the parent
 * id, without building any objects. getContentValues maps JSON with id, name and an optional
 * parent into a row.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.ItemCollection;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCollectionsTableHelper extends BaseTableHelper {

    public static final String TABLE_NAME = "item_collections";
    public static final String KEY_NAME = "name";
    public static final String KEY_PARENT = "parent";

    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "("
                    + "id" + " TEXT PRIMARY KEY,"
                    + KEY_NAME + " TEXT NOT NULL,"
                    + KEY_PARENT + " TEXT"
                    + ")";

    public ItemCollectionsTableHelper() {
        super();
    }

    /**
     * Gets an item collection by its ID.
     *
     * @param id
     *            The ID of the item collection to fetch.
     * @return The item collection if found, else null.
     */
    @Override
    public ItemCollection getById(final String id) {
        Cursor c = null;
        ItemCollection retVal = null;
        try {
            c = selectDistinctById(TABLE_NAME, id);
            // An unknown id gives a cursor with no rows and returns null without calling the
            // builder.
            if (c.getCount() > 0) {
                retVal = ItemCollectionBuilder.build(this, c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Gets all item collections.
     *
     */
    public List<ItemCollection> getAll() {
        Cursor c = null;
        List<ItemCollection> items = new ArrayList<ItemCollection>();
        try {
            // Each row builds its own ancestor chain, so a collection three levels deep costs two
            // extra queries, and shared parents are fetched again for every child.
            c = selectAll(TABLE_NAME);
            if (c != null) {
                // A fresh cursor starts before the first row, so moveToNext visits every row,
                // including the first.
                while (c.moveToNext()) {
                    items.add(ItemCollectionBuilder.build(this, c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    /**
     * Gets the parent ID of the given item collection
     * @param itemCollectionId
     * @return
     */
    public String getParent(String itemCollectionId) {
        Cursor c = null;
        String parent = null;
        String whereClause = String.format("%s = ?",
                        "id");
        // A null id becomes the text "null" here, so the query finds no row and null is returned.
        String whereArgs[] = { String.valueOf(itemCollectionId) };

        try {
            c = getDatabase().query(TABLE_NAME,
                new String[] { KEY_PARENT },
                whereClause,
                whereArgs, null, null, null);

            // Null is returned when no row matches, when the row's parent is NULL, and when the
            // query throws, which is only logged.
            if (c != null && c.moveToFirst()) {
                parent = c.getString(c.getColumnIndex(KEY_PARENT));
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return parent;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(final JSONObject obj)
        throws JSONException {
        ContentValues vals = new ContentValues();

        String id = obj.getString("id");
        String name = obj.getString(KEY_NAME);

        String parent = Utility.getStringOrNull(obj, KEY_PARENT);

        vals.put("id", id);
        vals.put(KEY_NAME, name);
        vals.put(KEY_PARENT, parent);

        return vals;
    }

    /**
     * Gets item collection data and populates it into an ItemCollection DTO
     *
     */
    static class ItemCollectionBuilder {
        /**
         * Builds from the cursor's current row without moving it; the parent is loaded through
         * helper.getById, which opens its own cursor, so the caller's cursor position is
         * untouched.
         */
        static ItemCollection build(ItemCollectionsTableHelper helper,
            final Cursor result) {
            ItemCollection ic = new ItemCollection();

            int idIdx = result.getColumnIndex("id");
            int nameIdx = result.getColumnIndex(KEY_NAME);
            int parentIdx = result.getColumnIndex(KEY_PARENT);

            ic.setId(result.getString(idIdx));
            ic.setName(result.getString(nameIdx));

            String parentId = result.getString(parentIdx);

            // Recursion stops at a row with a NULL parent, so parent ids must not form a cycle, or
            // the lookups would never end.
            if (parentId != null)
                ic.setParent(helper.getById(parentId));

            return ic;
        }
    }
}
