/*
 * Keeps a per-property audit log of inserts, updates and deletes in the audit table and exports it
 * as CSV. insert records the method, source, table and resource id, and for non-deletes it
 * snapshots the resource row as JSON through ApiDataBuilder. It then stamps the current time and
 * prunes the property's history to its newest 100 rows. getAllForProperty reads that history
 * newest first.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.Date;

import org.json.JSONObject;

public class AuditTableHelper {
    private static final String TAG = LogUtils.makeLogTag(AuditTableHelper.class);

    /**
     * The property column references properties(id) with cascading delete and update, so removing
     * or re-keying a property removes or re-keys its audit rows.
     */
    public static final String TABLE_NAME = "audit";
 /*
  * Database creation SQL statement
  */
    static final String TABLE_CREATE =
        "CREATE TABLE " + TABLE_NAME + "("
            + "id INTEGER PRIMARY KEY,"
            + "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE,"    // should match properties.id
            + "method TEXT NOT NULL,"    // INSERT/UPDATE/DELETE
            + "table_name TEXT NOT NULL,"
            + "resource_id TEXT NOT NULL,"
            + "resource_state TEXT,"
            + "source TEXT NOT NULL,"    // USER/PROPERTY_CHANGES/SIDE_EFFECTS
            + "time TEXT NOT NULL)";

  /*
   * Column Names
   */
    public static final String KEY_ID          = "id";
    public static final String KEY_PROPERTY    = "property";
    public static final String KEY_METHOD      = "method";
    public static final String KEY_TABLE_NAME  = "table_name";
    public static final String KEY_RESOURCE_ID = "resource_id";
    public static final String KEY_RESOURCE_STATE = "resource_state";
    public static final String KEY_TIME        = "time";
    public static final String KEY_SOURCE      = "source";

    /**
     * Values stored in the method column.
     */
    public static final String METHOD_DELETE        = "DELETE";
    public static final String METHOD_INSERT        = "INSERT";
    public static final String METHOD_UPDATE        = "UPDATE";

    /**
     * Values for the source column, marking whether a change came from the user, from property
     * changes or from side effects.
     */
    public static final String SOURCE_PROPERTY_CHANGES = "PROPERTY_CHANGES";
    public static final String SOURCE_SIDE_EFFECTS = "SIDE_EFFECTS";
    public static final String SOURCE_USER = "USER";

    /**
     * Insert a record into the table for a change
     * @param method What CRUD action you just performed
     * @param source From user or app initiated
     * @param resourceTable resource table name(Conditions, Inspections...)
     * @param resourceId UUID of the Conditions, Inspections etc.
     */
    public long insert(String method, String source,
                        String propertyId, String resourceTable, String resourceId) {

        // Each argument passes through Guava's checkNotNull inside the log message, so a null
        // argument throws NullPointerException before anything is written.
        Log.d(TAG, "insert(), method: " + Preconditions.checkNotNull(method) + ", source: "
                + Preconditions.checkNotNull(source)
                + ", propertyId: " + Preconditions.checkNotNull(propertyId) + ", resourceTable: "
                + Preconditions.checkNotNull(resourceTable) + ", resourceId: "
                + Preconditions.checkNotNull(resourceId));

        ContentValues vals = new ContentValues();
        vals.put(AuditTableHelper.KEY_PROPERTY, propertyId);
        vals.put(AuditTableHelper.KEY_METHOD, method);
        vals.put(AuditTableHelper.KEY_SOURCE, source);
        vals.put(AuditTableHelper.KEY_TABLE_NAME, resourceTable);
        vals.put(AuditTableHelper.KEY_RESOURCE_ID, resourceId);

        // Deletes leave resource_state NULL. For other methods the current row is read back, so
        // the snapshot shows the state after the change only if the change was written before this
        // call.
        if (!method.equals(METHOD_DELETE)) {
            ApiDataBuilder apiDataBuilder = new ApiDataBuilder();
            JSONObject resourceJson = apiDataBuilder.buildApiPayload(resourceTable, resourceId);
            // If the resource row is missing or could not be read, an empty JSON object {} is
            // stored instead of NULL.
            if (resourceJson == null) {
                resourceJson = new JSONObject();
            }
            vals.put(AuditTableHelper.KEY_RESOURCE_STATE, resourceJson.toString());
        }

        // The time is the current clock formatted with Utility's ISO 8601 format and stored as
        // text.
        String time = Utility.getIso8601Format().format(new Date(System.currentTimeMillis()));
        vals.put(AuditTableHelper.KEY_TIME, time);

        // SQLiteDatabase.insert returns -1 on failure, so any non-negative value is treated as the
        // new row id.
        long retVal = CyneVioApplication.getDatabase().insert(TABLE_NAME, null, vals);
        if (retVal >= 0) {
            Log.d(TAG, "Successfully inserted row id " + retVal);
        } else {
            Log.w(TAG, "Error inserting row.");
        }

        // Pruning runs even when the insert failed.
        pruneTable(propertyId);
        return retVal;
    }

    /**
     * Builds CSV with a header line of id, time, method, source, table_name, resource_id and
     * resource_state, then one line per audit row for the property, highest id first. A query
     * failure is logged, and the text built so far, at least the header, is returned.
     */
    public String getAllForProperty(String propertyId) {
        StringBuilder sb = new StringBuilder();
        sb.append(AuditTableHelper.KEY_ID);
        sb.append(',');
        sb.append(AuditTableHelper.KEY_TIME);
        sb.append(',');
        sb.append(AuditTableHelper.KEY_METHOD);
        sb.append(',');
        sb.append(AuditTableHelper.KEY_SOURCE);
        sb.append(',');
        sb.append(AuditTableHelper.KEY_TABLE_NAME);
        sb.append(',');
        sb.append(AuditTableHelper.KEY_RESOURCE_ID);
        sb.append(',');
        sb.append(AuditTableHelper.KEY_RESOURCE_STATE);
        sb.append('\n');

        Cursor c = null;
        try {
            c = CyneVioApplication.getDatabase().query(AuditTableHelper.TABLE_NAME, null,
                    AuditTableHelper.KEY_PROPERTY + "=?", new String[]{ propertyId }, null, null,
                    AuditTableHelper.KEY_ID + " DESC");

            int idIdx = c.getColumnIndex(AuditTableHelper.KEY_ID);
            int timeIdx = c.getColumnIndex(AuditTableHelper.KEY_TIME);
            int methodIdx = c.getColumnIndex(AuditTableHelper.KEY_METHOD);
            int sourceIdx = c.getColumnIndex(AuditTableHelper.KEY_SOURCE);
            int tableNameIdx = c.getColumnIndex(AuditTableHelper.KEY_TABLE_NAME);
            int resourceIdIdx = c.getColumnIndex(AuditTableHelper.KEY_RESOURCE_ID);
            int resourceStateIdx = c.getColumnIndex(AuditTableHelper.KEY_RESOURCE_STATE);

            while (c.moveToNext()) {
                sb.append(c.getString(idIdx));
                sb.append(',');
                sb.append(c.getString(timeIdx));
                sb.append(',');
                sb.append(c.getString(methodIdx));
                sb.append(',');
                sb.append(c.getString(sourceIdx));
                sb.append(',');
                sb.append(c.getString(tableNameIdx));
                sb.append(',');
                sb.append(c.getString(resourceIdIdx));
                sb.append(',');

                String resourceState = c.getString(resourceStateIdx);
                if (resourceState != null) {
                    sb.append('"');
                    // Only resource_state is quoted, because JSON may contain commas and quotes:
                    // each inner quote is doubled, so {"a":1} becomes "{""a"":1}". A NULL state
                    // leaves the field empty.
                    sb.append(resourceState.replaceAll("\"", "\"\""));
                    sb.append('"');
                }

                sb.append('\n');
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return sb.toString();
    }

    /**
     * Deletes the property's rows whose id is not among its 100 highest ids, so at most 100 rows
     * per property survive; for example, with ids 1 to 101 for one property, only id 1 is removed.
     * The property id is bound twice, once for the outer filter and once for the subquery.
     */
    private static final String SQL_PRUNE_WHERE =
            AuditTableHelper.KEY_PROPERTY +  " = ? AND " + AuditTableHelper.KEY_ID + " NOT IN " +
                  "(SELECT ID FROM audit WHERE " + AuditTableHelper.KEY_PROPERTY + " = ? " +
                  "ORDER BY ID DESC LIMIT 100)";

    private void pruneTable(String propertyId) {
        Log.d(TAG, "pruneTable()");

        // The deleted count is only logged; nothing is returned to insert.
        int count = CyneVioApplication.getDatabase().delete(AuditTableHelper.TABLE_NAME,
                SQL_PRUNE_WHERE, new String[]{ propertyId, propertyId });
        Log.d(TAG, "Deleted " + count + " rows from audit table.");
    }

}
