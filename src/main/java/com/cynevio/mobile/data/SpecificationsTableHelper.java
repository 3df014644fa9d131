/*
 * Persists specifications in a SQLite table where each row is either tied to an item or, with a
 * null item, applies to the property as a whole. getContentValues fills a row from JSON, storing
 * the allowed values as a raw JSON array string and the flags as 0/1 integers. Reads go through
 * SpecificationBuilder, which turns each cursor row back into a Specification, parsing the values
 * string, and returns null on any failure so the list readers can skip that row. getForItem and
 * getForProperty also catch and log exceptions, returning whatever specifications were built
 * before the error.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.Specification;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecificationsTableHelper extends BaseTableHelper {

    public static final String TABLE_NAME = "specifications";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ITEM = "item";
    public static final String KEY_VALUES = "vals";
    public static final String KEY_STRICT = "strict";
    public static final String KEY_MULTI_VALUE = "multiValue";
    public static final String KEY_DEFAULT_VALUE = "defaultValue";
    public static final String KEY_ACTIVE = "active";

    /**
     * SQLite treats NULLs as distinct in UNIQUE constraints, so the (item, name) rule does not
     * stop two property-level rows, whose item is null, from sharing a name.
     */
    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME +
            "(" +
            "id TEXT PRIMARY KEY," +
            KEY_NAME + " TEXT NOT NULL," +
            KEY_TYPE + " TEXT NOT NULL," +
            KEY_ITEM + " TEXT," +
            KEY_VALUES + " TEXT," +
            KEY_STRICT + " INTEGER," +
            KEY_MULTI_VALUE + " INTEGER," +
            KEY_DEFAULT_VALUE + " TEXT," +
            KEY_ACTIVE + " INTEGER," +
            "UNIQUE (" + KEY_ITEM + "," + KEY_NAME + ")" +
            ")\n";

    @Override
    public Specification getById(String id) {
        Cursor c = null;
        Specification retVal;
        try {
            c = selectDistinctById(TABLE_NAME, id);
            // The builder reads the cursor's current position and returns null instead of throwing
            // when the row cannot be read.
            retVal = SpecificationBuilder.build(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    public ArrayList<Specification> getForItem(String itemId) {
        ArrayList<Specification> list = new ArrayList<>();
        Cursor c = null;
        try {
            final String where = KEY_ITEM + " = ?";
            // String.valueOf on a null itemId yields the text "null", which never matches a NULL
            // item; property-level rows are read by getForProperty instead.
            String[] whereArgs = {String.valueOf(itemId)};
            // A null column list selects every table column but not the "_id" alias, so
            // specifications returned here keep no row id.
            c = getDatabase().query(false, TABLE_NAME, null, where, whereArgs, null, null, null, null);
            while(c.moveToNext()) {
                Specification spec = SpecificationBuilder.build(c);
                if (spec != null) {
                    list.add(spec);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return list;
    }

    public ArrayList<Specification> getForProperty() {
        ArrayList<Specification> list = new ArrayList<>();
        Cursor c = null;
        try {
            // "= ?" cannot select these rows because NULL is never equal to anything in SQL, so IS
            // NULL is required.
            final String where = KEY_ITEM + " is null";
            // the SQLite rowid is exposed under the "_id" alias
            c = getDatabase().query(false, TABLE_NAME, new String[]{"rowid _id", "id", KEY_NAME, KEY_TYPE, KEY_ITEM, KEY_VALUES, KEY_STRICT, KEY_MULTI_VALUE, KEY_DEFAULT_VALUE, KEY_ACTIVE},
                    where, null, null, null, null, null);
            while(c.moveToNext()) {
                Specification spec = SpecificationBuilder.build(c);
                if (spec != null) {
                    list.add(spec);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return list;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject obj) throws JSONException {
        ContentValues vals = new ContentValues();
        String id = obj.getString("id");
        String name = obj.getString("name");
        String type = obj.getString("type");
        String item = Utility.getStringOrNull(obj, "item");
        // With a null fallback, a missing "values" key leaves the column NULL and the builder
        // skips parsing; a JSON array value is stored as its JSON text and parsed back on read.
        String values = obj.optString("values", null);
        // strict falls back to false when absent, while multiValue and active use getBoolean and
        // throw JSONException when missing.
        boolean strict = obj.optBoolean("strict");
        boolean multi = obj.getBoolean("multiValue");
        String defVal = Utility.getStringOrNull(obj, "defaultValue");
        boolean active = obj.getBoolean("active");

        vals.put("id", id);
        vals.put(KEY_NAME, name);
        vals.put(KEY_TYPE, type);
        vals.put(KEY_ITEM, item);
        vals.put(KEY_VALUES, values);
        vals.put(KEY_STRICT, strict ? 1 : 0);
        vals.put(KEY_MULTI_VALUE, multi ? 1 : 0);
        vals.put(KEY_DEFAULT_VALUE, defVal);
        vals.put(KEY_ACTIVE, active ? 1 : 0);

        return vals;
    }

    static class SpecificationBuilder {
        static Specification build(Cursor c) {
            Specification s = new Specification();
            try {
                final int rowIdIdx = c.getColumnIndex("_id");
                final int idIdx = c.getColumnIndex("id");
                final int nameIdx = c.getColumnIndex(KEY_NAME);
                final int typeIdx = c.getColumnIndex(KEY_TYPE);
                final int itemIdx = c.getColumnIndex(KEY_ITEM);
                final int valsIdx = c.getColumnIndex(KEY_VALUES);
                final int strictIdx = c.getColumnIndex(KEY_STRICT);
                final int multiIdx = c.getColumnIndex(KEY_MULTI_VALUE);
                final int defIdx = c.getColumnIndex(KEY_DEFAULT_VALUE);
                final int activeIdx = c.getColumnIndex(KEY_ACTIVE);

                // Only getForProperty's projection includes "_id"; for other cursors
                // getColumnIndex gives -1 and the row id is left unset.
                if (rowIdIdx > -1) {
                    s.setRowId(c.getInt(rowIdIdx));
                }
                s.setId(c.getString(idIdx));
                s.setName(c.getString(nameIdx));
                s.setType(c.getString(typeIdx));
                s.setItem(c.getString(itemIdx));
                String vals = c.getString(valsIdx);
                if (vals != null) {
                    // For example the stored text ["S","M"] becomes a two-element list S, M;
                    // malformed text throws, and the catch below turns the whole specification
                    // into null.
                    JSONArray jVals = new JSONArray(vals);
                    ArrayList<String> valArray = new ArrayList<>(jVals.length());
                    for (int i = 0; i < jVals.length(); i++) {
                        valArray.add(jVals.getString(i));
                    }
                    s.setValues(valArray);
                }
                // Only a stored 1 reads as true; a NULL column gives 0 from getInt and so reads as
                // false.
                s.setStrict(c.getInt(strictIdx) == 1);
                s.setMultiValue(c.getInt(multiIdx) == 1);
                s.setDefaultValue(c.getString(defIdx));
                s.setActive(c.getInt(activeIdx) == 1);
            } catch (Exception e) {
                Log.e(e);
                return null;
            }
            return s;
        }
    }
}
