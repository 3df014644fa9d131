/*
 * Shared SQLite access for tables keyed by an integer id column. Subclasses supply only the table
 * name and the row-building getContentValues methods, and getTableHelper picks a subclass from a
 * resource name. The insert, update and replace methods build ContentValues through the subclass
 * and write through CyneVioApplication's database. They log and swallow failures, reporting them
 * as false, 0 or -1. The cursor helpers leave closing to the caller.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.misc.Log;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Table Helper class for resources whose primary key is an integer.  This class was created
 *  specifically to handle ItemStatuses, Significances, and InspectionStatuses.  Since these
 *  classes are very simple, most of the methods are implemented at the base class and
 *  overrides are only implemented to handle deviations.
 */
public abstract class BaseIntegerIdTableHelper {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";

    private static final String COUNT_STR = "SELECT COUNT(*) FROM %s";
    private static final String COUNT_WHERE_STR = "SELECT COUNT(*) FROM %s WHERE %s=%s";

    protected abstract String getTableName();

    /**
     * Unknown resource names, including null, return null, so callers must check the result before
     * use.
     */
    public static BaseIntegerIdTableHelper getTableHelper(String resource) {
        if ("item-statuses".equals(resource)) {
            return new ItemStatusesTableHelper();
        } else if ("significances".equals(resource)) {
            return new SignificancesTableHelper();
        } else if ("inspection-statuses".equals(resource)) {
            return new InspectionStatusesTableHelper();
        }

        return null;
    }

    protected SQLiteDatabase getDatabase() {
        return CyneVioApplication.getDatabase();
    }

    /**
     * Both getContentValues overloads throw unless a subclass overrides them. The insert, update
     * and replace methods catch that exception, and it becomes their failure result.
     */
    protected ContentValues getContentValues(JSONObject obj) throws JSONException {
        throw new UnsupportedOperationException("Not implemented");
    }

    protected ContentValues getContentValues(DomainBase obj) throws JSONException {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Inserts a domain object, using getContentValues(DomainBase) to build the row.
     * @param obj Domain object to insert.
     * @return The new row id, or -1 on failure.
     */
    protected long insert(DomainBase obj) {
        long retVal = -1;
        try {
            ContentValues vals = getContentValues(obj);

            retVal = getDatabase().insert(getTableName(), null, vals);

        } catch (Exception e) {
            Log.e(e);
        }

        return retVal;
    }

    /**
     * Matches on obj.getRowId() and returns the number of rows changed: 0 when nothing matched or
     * an error was logged.
     */
    protected int update(DomainBase obj) {
        int retVal = 0;
        try {
            ContentValues vals = getContentValues(obj);

            retVal = getDatabase().update(getTableName(), vals, KEY_ID + "=" + obj.getRowId(), null);

        } catch (Exception e) {
            Log.e(e);
        }
        return retVal;
    }

    /**
     * Success needs a positive row id; SQLiteDatabase.insert returns -1 on failure.
     */
    public boolean insert(JSONObject obj) {
        boolean success = false;

        try {
            ContentValues vals = getContentValues(obj);

            long rowId = getDatabase().insert(getTableName(), null, vals);

            if (rowId > 0) {
                success = true;
            }

        } catch (Exception e) {
            Log.e(e);
        }

        return success;
    }

    public boolean update(JSONObject obj) {
        boolean success = false;

        try {
            // The id is read first, so a JSON object without an integer id throws JSONException,
            // which is caught; the method then returns false without touching the table.
            int id = obj.getInt(KEY_ID);
            ContentValues vals = getContentValues(obj);

            int rowsAffected = getDatabase().update(getTableName(), vals, KEY_ID + "=" + id, null);

            if (rowsAffected > 0) {
                success = true;
            }

        } catch (Exception e) {
            Log.e(e);
        }

        return success;
    }

    public boolean replace(JSONObject obj) {
        boolean success = false;

        try {
            // replace inserts the row or overwrites the row with the same primary key, so it works
            // whether or not the id already exists.
            long rowId = getDatabase().replace(getTableName(), null, getContentValues(obj));

            if (rowId > 0) {
                success = true;
            }

        } catch (Exception e) {
            Log.e(e);
        }

        return success;
    }

    protected boolean idExists(int id) throws SQLException {
        return idExists(getTableName(), id);
    }

    protected Cursor selectDistinctById(int id) {
        return selectDistinctById(getTableName(), id);
    }

    protected int delete(int id) {
        return delete(getTableName(), id);
    }

    /**
     * Determines if id exists in table
     *
     * @param table Table to query
     * @param id    Primary key (ID) of resource
     * @return True if row exists
     * @throws SQLException
     */
    protected boolean idExists(String table, int id) throws SQLException {
        Cursor c = null;
        boolean retVal;

        try {
            c = getDatabase().query(true, table, new String[]{KEY_ID}, KEY_ID + "=" + id,
                    null, null, null, null, null);

            // The early return still runs the finally block, so the cursor is closed on both
            // paths; a query exception reaches the caller after the cursor is closed.
            if (c != null && c.moveToFirst()) {
                return true;
            }

            retVal = false;

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return retVal;
    }

    /**
     * The returned cursor is already on its first row when any rows exist, and the caller must
     * close it; distinct is set, so identical rows collapse into one.
     */
    protected Cursor selectAll(String table) {
        Cursor c = getDatabase().query(true, table, null, null, null, null,
                null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Selects the row with the given primary key.
     * @param id Id to search for.
     * @return A cursor to the result of the search.
     */
    protected Cursor selectDistinctById(String table, int id) {
        Cursor c = getDatabase().query(true, table, null, KEY_ID + "=" + id,
                null, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * The name is bound as a parameter; String.valueOf turns a null name into the text null rather
     * than matching NULL.
     */
    protected Cursor selectDistinctByName(String table, String name) {
        Cursor c = getDatabase().query(true, table, null, KEY_NAME + "=?",
                new String[]{String.valueOf(name)}, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    protected int delete(String tableName, int id) {
        int retVal = 0;

        try {
            retVal = getDatabase().delete(tableName, KEY_ID + "=" + id, null);

        } catch (Exception e) {
            Log.e(e);
        }

        return retVal;
    }

    /**
     * The statement is closed in finally even if the query throws.
     */
    protected long count(String tableName) {
        SQLiteStatement stmt =
                getDatabase().compileStatement(String.format(COUNT_STR, tableName));

        try {
            return stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * The value is formatted into the SQL text rather than bound, so for example
     * count("significances", "id", "3") runs SELECT COUNT(*) FROM significances WHERE id=3.
     */
    protected long count(String tableName, String columnName, String columnValue) {
        SQLiteStatement stmt =
                getDatabase().compileStatement(String.format(COUNT_WHERE_STR, tableName, columnName,
                        columnValue));

        try {
            return stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * A null where clause deletes every row of the subclass's table.
     */
    public int deleteAll() {
        return getDatabase().delete(getTableName(), null, null);
    }
}
