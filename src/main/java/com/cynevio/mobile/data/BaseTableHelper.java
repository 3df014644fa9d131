/*
 * Shared SQLite access for per-table helpers. Subclasses supply a table name and a mapping from
 * JSON or domain objects to ContentValues, and the base class turns these into insert, update,
 * replace, delete, existence, select and count calls on the application-wide database that
 * getDatabase returns. getTableHelper maps an API channel name to a new helper, so callers can
 * persist an incoming resource state without knowing its table. Rows are keyed by a text id
 * column. Most write methods log exceptions and report failure as false, 0 or -1 instead of
 * throwing. Methods that return a Cursor leave closing it to the caller.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTableHelper {
    private static final String TAG = LogUtils.makeLogTag(BaseTableHelper.class);

    public static final String KEY_ID = "id";

    public static final String KEY_ROWID = "_id";

    /** Rowid without an alias. */
    public static final String KEY_ROWID_NO_ALIAS = "rowid";

    /** Rowid aliased to _id. */
    public static final String KEY_ROWID_COLUMN_ALIAS = KEY_ROWID_NO_ALIAS + " " + KEY_ROWID;

    abstract protected String getTableName();

    private static final String COUNT_STR = "SELECT COUNT(*) FROM %s";

    private static final String COUNT_WHERE_STR = "SELECT COUNT(*) FROM %s WHERE %s=%s";

    private static final String UPDATE_WHERE_STR = "id=?";

    /**
     * Any channel name not listed gives null, so callers must check the result. Each call builds a
     * new helper instance.
     */
    public static BaseTableHelper getTableHelper(String apiChannelName) {
        if ("item-collections".equals(apiChannelName)) {
            return new ItemCollectionsTableHelper();
        } else if ("items".equals(apiChannelName)) {
            return new ItemsTableHelper();
        } else if ("checklist-items".equals(apiChannelName)) {
            return new ChecklistItemsTableHelper();
        } else if ("problems".equals(apiChannelName)) {
            return new ProblemsTableHelper();
        } else if ("property-types".equals(apiChannelName)) {
            return new PropertyTypesTableHelper();
        } else if ("room-types".equals(apiChannelName)) {
            return new RoomTypesTableHelper();
        } else if ("specifications".equals(apiChannelName)) {
            return new SpecificationsTableHelper();
        } else if ("limitations".equals(apiChannelName)) {
            return new LimitationsTableHelper();
        } else if ("default-limitations".equals(apiChannelName)) {
            return new DefaultLimitationsTableHelper();
        } else {
            return null;
        }
    }

    /**
     * The default lookup yields null; subclasses that can load a domain object override it.
     */
    public DomainBase getById(String id) {
        return null;
    }

    protected SQLiteDatabase getDatabase() {
        return CyneVioApplication.getDatabase();
    }

    /**
     * Values come from the subclass mapping. A constraint violation, such as an id already present
     * under a primary key, is logged as a warning and reported as true, so re-inserting a known
     * resource counts as success. Any other failure gives false, including a JSONException or the
     * base getContentValues throwing.
     */
    public boolean insert(JSONObject resourceState) {
        long rowId;
        try {
            ContentValues initialValues = getContentValues(resourceState);
            rowId = getDatabase().insertOrThrow(getTableName(), null, initialValues);
            return (rowId > 0);
        } catch (SQLiteConstraintException sqle) {
            Log.w(sqle.getLocalizedMessage());
            return true;
        } catch (Exception e) {
            Log.e(e);
        }
        return false;
    }

    /**
     * The row is matched by the JSON's "id" field. A missing id or a mapping error is logged and
     * gives false, and so does an id that matches no row.
     */
    public boolean update(JSONObject resourceState) {
        try {
            String id = resourceState.getString("id");
            ContentValues initialValues = getContentValues(resourceState);
            int rowsAffected = getDatabase().update(getTableName(), initialValues, UPDATE_WHERE_STR,
                    new String[]{ id });
            return (rowsAffected > 0);
        } catch (Exception e) {
            Log.e(e);
        }
        return false;
    }

    /**
     * SQLite REPLACE deletes any row that clashes on a unique key and then inserts the new values,
     * so this behaves as an upsert. It returns true when a positive row id comes back.
     */
    public boolean replace(JSONObject resourceState) {
        try {
            long res = getDatabase().replace(getTableName(), null, getContentValues(resourceState));
            return (res > 0);
        } catch (Exception e) {
            Log.e(e);
        }
        return false;
    }

    /**
     * Change ID of a resource in local db. Do NOT use it unless you know what you're doing.
     */
    public boolean changeId(String oldId, String newId) {
        // Unlike most writers here, this method catches nothing, so a clash with an existing id
        // reaches the caller as a constraint exception.
        Log.d(TAG, "changeId(), oldId: " + oldId + ", newId: " + newId);
        String where = "id=?";
        String []whereArgs = new String[] { oldId };
        ContentValues cv = new ContentValues();
        cv.put("id", newId);
        int rowsAffected = getDatabase().update(getTableName(), cv, where, whereArgs);
        return (rowsAffected > 0);
    }

    /**
     * Both mappings throw unless a subclass overrides them, so the JSON and domain write methods
     * only work on helpers that supply the matching overload.
     */
    protected ContentValues getContentValues(JSONObject resourceState) throws JSONException {
        throw new UnsupportedOperationException("Not implemented");
    }

    protected ContentValues getContentValues(DomainBase domain) throws JSONException {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Returns the new row id, or -1 when mapping fails or the insert is rejected.
     */
    protected long insert(DomainBase domain) {
        long id = -1;
        try {
            ContentValues initialValues = getContentValues(domain);
            id = getDatabase().insert(getTableName(), null, initialValues);
        } catch (Exception e) {
            Log.e(e);
        }
        return id;
    }

    /**
     * The domain object's row id is written straight into the where clause and matched against the
     * id column. Any failure yields 0 rows affected.
     */
    protected int update(DomainBase domain) {
        int rowsAffected = 0;
        try {
            ContentValues initialValues = getContentValues(domain);
            rowsAffected = getDatabase().update(getTableName(),
                    initialValues,
                    KEY_ID + "=" + domain.getRowId(),
                    null);
        } catch (Exception e) {
            Log.e(e);
        }
        return rowsAffected;
    }

    protected boolean insert(String id) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public boolean idExists(String id) throws SQLException {
        return idExists(getTableName(), id);
    }

    protected Cursor selectDistinctById(String id) {
        return selectDistinctById(getTableName(), id);
    }

    /**
     * True only when at least one row with the given id was removed; exceptions propagate to the
     * caller.
     */
    protected boolean delete(String id) {
        return getDatabase().delete(getTableName(), "id=?", new String[]{ id }) > 0;
    }

    /**
     * A null where clause deletes every row in the table, and the return value is the number
     * removed.
     */
    public int deleteAll() {
        return getDatabase().delete(getTableName(), null, null);
    }

    /**
     * Runs a distinct query on the id column, and any returned row means true. Query errors are
     * logged and yield false, and the cursor is closed on every path.
     */
    protected boolean idExists(String tableName, String id) throws SQLException {
        Cursor c = null;
        boolean retVal = false;
        try {
            c = getDatabase().query(
                    true,
                    tableName,
                    new String[] { "id" },
                    "id=?",
                    new String[] { id },
                    null,
                    null,
                    null,
                    null);
            if (c != null && c.moveToFirst()) {
                retVal = true;
            } else {
                retVal = false;
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Distinct query over all columns; the caller owns the returned cursor and must close it.
     */
    protected Cursor selectAll(String tableName) {
        Cursor c = getDatabase().query(
                true,
                tableName,
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        return c;
    }

    /**
     * The cursor is moved to the first match before it is returned. If nothing matched, the cursor
     * is empty and column reads on it fail. The caller must close it.
     */
    protected Cursor selectDistinctById(String tableName, String id) {
        Cursor c = getDatabase().query(
                true,
                tableName,
                null,
                "id=?",
                new String[] { id },
                null,
                null,
                null,
                null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Same pattern as selectDistinctById, but it matches the name column.
     */
    protected Cursor selectDistinctByName(String tableName, String name) {
        final String where = "name=?";
        Cursor c = getDatabase().query(
                true,
                tableName,
                null,
                where,
                new String[] { name },
                null,
                null,
                null,
                null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns the number of deleted rows, or 0 when the delete throws.
     */
    protected int delete(String tableName, String id) {
        int res = 0;
        try {
            res = getDatabase().delete(tableName, "id=?", new String[]{ id });
        } catch (Exception e) {
            Log.e(e);
        }
        return res;
    }

    protected int delete(JSONObject resourceState) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Compiles SELECT COUNT(*) for the table and reads the single long result; the statement is
     * closed even on error.
     */
    protected long count(String tableName) {
        SQLiteStatement s = getDatabase().compileStatement(String.format(COUNT_STR, tableName));
        try {
            return s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }

    /**
     * Key and value are formatted directly into the SQL text, so a text value must carry its own
     * quotes. For example, table items, key id and value 'a1' give SELECT COUNT(*) FROM items
     * WHERE id='a1'.
     */
    protected long count(String tableName, String key, String value) {
        String query = String.format(COUNT_WHERE_STR, tableName, key, value);
        SQLiteStatement s = getDatabase().compileStatement(query);
        try {
            return s.simpleQueryForLong();
        } finally {
            s.close();
        }
    }

    /**
     * Same id-matched update as update(JSONObject), but the caller supplies the table and values,
     * and exceptions are not caught.
     */
    protected int updateFromUI(String tableName, ContentValues initialValues, String id) {
        return getDatabase().update(
                tableName,
                initialValues,
                UPDATE_WHERE_STR,
                new String[]{ id });
    }
}
