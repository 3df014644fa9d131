/*
 * Persists the outgoing sync queue in inspection_sync and hands out its rows one at a time. insert
 * records the method, the table, the resource ids and a rank from InspectionSyncRowSortOrder. Rows
 * for the limitations and problems tables get no property id, which marks them as metadata.
 * getNextSyncRow picks the first eligible row and sets in_process inside one transaction.
 * resetRowInProcess and delete then release or remove that row by id. The static helpers count or
 * delete queued rows by property id, table name or a null property id.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.net.APIHelper;

public class InspectionSyncTableHelper extends AbstractSyncRowDao {

    private static final String TAG = LogUtils
        .makeLogTag(InspectionSyncTableHelper.class);

    public static final String TABLE_NAME = "inspection_sync";
    public static final String KEY_ID = "id";
    public static final String KEY_PROPERTY_ID = "property_id";
    public static final String KEY_TABLE_NAME = "table_name";
    public static final String KEY_RESOURCE_ID = "resource_id";
    public static final String KEY_RESOURCE_ID_2 = "resource_id_2";
    public static final String KEY_METHOD = "method";
    public static final String KEY_SORT_ORDER = "sort_order";
    public static final String KEY_IN_PROCESS = "in_process";

    /**
     * The LEFT OUTER JOIN keeps rows with no matching property, such as metadata rows with a null
     * property_id; their p._sync_state is NULL and passes the filter. Rows whose property has a
     * nonzero _sync_state are held back. SQLite sorts NULL below any value, so metadata rows come
     * before all property rows.
     */
    private static final String SELECT_NEXT_SYNCABLE_ROW = "SELECT ins.* "
            + "FROM inspection_sync ins "
            + "LEFT OUTER JOIN properties p "
            + "ON ins.property_id = p.id "
            + "WHERE p._sync_state IS NULL OR p._sync_state = 0 "
            + "ORDER BY ins.property_id, ins.sort_order, ins.rowid "
            + "LIMIT 1";

    /**
     * Table creation SQL statement
     */
    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "("
                    + KEY_ID + " INTEGER PRIMARY KEY,"
                    + KEY_PROPERTY_ID + " TEXT,"
                    + KEY_TABLE_NAME + " TEXT,"
                    + KEY_RESOURCE_ID + " TEXT,"
                    + KEY_RESOURCE_ID_2 + " TEXT,"
                    + KEY_METHOD + " TEXT,"
                    + KEY_SORT_ORDER + " INTEGER,"
                    + KEY_IN_PROCESS + " INTEGER DEFAULT 0"
                    + ");\n";

    /**
     * Queues a row with resource_id_2 left NULL.
     */
    public long insert(String method, String propertyId, String resourceTable, String resourceId) {
        return insert(method, propertyId, resourceTable, resourceId, null);
    }

    public long insert(String method, String propertyId, String resourceTable, String resourceId, String resourceId2) {
        ContentValues vals = new ContentValues();

        vals.put(KEY_METHOD, method);
        // A null property_id is what getMetadataSyncRowCount counts and what makes the next-row
        // query sort these rows first.
        if (!isMetadata(resourceTable)) {
            vals.put(KEY_PROPERTY_ID, propertyId);
        }

        vals.put(KEY_TABLE_NAME, resourceTable);
        vals.put(KEY_RESOURCE_ID, resourceId);
        if (resourceId2 != null)
            vals.put(KEY_RESOURCE_ID_2, resourceId2);
        // getSortOrder throws for a table it does not know, and that happens before the database
        // insert, so nothing is written.
        vals.put(KEY_SORT_ORDER,
                InspectionSyncRowSortOrder.getSortOrder(resourceTable));

        return CyneVioApplication.getDatabase().insert(TABLE_NAME, null, vals);
    }

    @Override
    public InspectionSyncRow getNextSyncRow() {
        Log.d(TAG, "getNextSyncRow()");
        InspectionSyncRow row = null;
        Cursor c = null;
        Log.d(TAG, "Beginning db transaction...");
        // The select and the in_process update run in one transaction, so the row is read and
        // flagged together. The transaction is marked successful only when a row was found;
        // otherwise endTransaction commits nothing.
        CyneVioApplication.getDatabase().beginTransaction();
        try {
            c = CyneVioApplication.getDatabase().rawQuery(SELECT_NEXT_SYNCABLE_ROW, null);
            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Found a row to sync.");
                // getRowFromCursor calls moveToFirst again; that does no harm here, because the
                // cursor is already on its first row.
                row = getRowFromCursor(c);
                if (row != null) {
                    Log.d(TAG, "Marking sync row in_process 'true' where id = "
                            + row.getId() + "...");
                    ContentValues values = new ContentValues();
                    values.put(KEY_IN_PROCESS, 1);
                    int count = CyneVioApplication.getDatabase().update(TABLE_NAME, values,
                            KEY_ID + "=?",
                            new String[] { String.valueOf(row.getId()) });
                    Log.d(TAG, "Updated " + count + " row(s).");
                    Log.d(TAG, "Setting db transaction succesful...");
                    CyneVioApplication.getDatabase().setTransactionSuccessful();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }

            Log.d(TAG, "Ending db transaction...");
            CyneVioApplication.getDatabase().endTransaction();
        }
        return row;
    }

    @Override
    public void resetRowInProcess(long id) {
        Log.d(TAG, "resetRowInProcess(), id: " + id);
        ContentValues values = new ContentValues();
        values.put(KEY_IN_PROCESS, 0);
        int count = CyneVioApplication.getDatabase().update(TABLE_NAME, values, KEY_ID + "=?",
                new String[] { String.valueOf(id) });
        Log.d(TAG, "Updated " + count + " row(s).");
    }

    @Override
    public InspectionSyncRow getRowByResourceId(String resourceId) {
        Log.d(TAG, "getRowByResourceId(), resourceId: " + resourceId);
        String where = KEY_RESOURCE_ID + "=?";
        String[] args = new String[] { resourceId };
        Cursor c = CyneVioApplication.getDatabase().query(TABLE_NAME, null, where, args, null,
                null, KEY_ID);
        InspectionSyncRow row = getRowFromCursor(c);
        c.close();
        return row;
    }

    @Override
    boolean changeResourceId(String oldId, String newId) {
        Log.d(TAG, "changeResourceId(), oldId: " + oldId + ", newId: " + newId);
        String where = KEY_RESOURCE_ID + "=?";
        String[] args = new String[] { oldId };
        ContentValues args2 = new ContentValues();
        args2.put(KEY_RESOURCE_ID, newId);
        return CyneVioApplication.getDatabase().update(TABLE_NAME, args2, where, args) > 0;
    }

    /**
     * Always reads the cursor's first row, whatever its current position, and returns null for an
     * empty cursor; column indexes are looked up by name, which the ins.* select provides.
     */
    private static InspectionSyncRow getRowFromCursor(Cursor c) {
        Log.d(TAG, "getRowFromCursor(), cursor: " + c);
        InspectionSyncRow row = null;

        // Get column index values
        int idIdx = c.getColumnIndex(KEY_ID);
        int methodIdx = c.getColumnIndex(KEY_METHOD);
        int propIdIdx = c.getColumnIndex(KEY_PROPERTY_ID);
        int resNameIdx = c.getColumnIndex(KEY_TABLE_NAME);
        int resIdIdx = c.getColumnIndex(KEY_RESOURCE_ID);
        int resId2Idx = c.getColumnIndex(KEY_RESOURCE_ID_2);

        if (c.moveToFirst()) {
            row = new InspectionSyncRow(c.getLong(idIdx),
                                        c.getString(methodIdx),
                                        c.getString(propIdIdx),
                                        c.getString(resNameIdx),
                                        c.getString(resIdIdx),
                                        c.getString(resId2Idx));
        }
        return row;
    }

    public static boolean hasPendingSyncRowsForResource(String resourceName) {
        // The caller passes a resource name, which is converted to its table name before the
        // match, because the queue stores table names.
        String tableName = APIHelper.resourceNameToTableName(resourceName);
        String selection = KEY_TABLE_NAME + "=?";
        String[] selectionArgs = new String[] { tableName };
        return DatabaseUtils.queryNumEntries(CyneVioApplication.getDatabase(), TABLE_NAME, selection, selectionArgs) > 0;
    }

    /**
     * Metadata rows are never counted here, because their property_id is NULL and no "= ?"
     * comparison matches NULL.
     */
    public static long getSyncRowCount(String propertyId) {
        String selection = KEY_PROPERTY_ID + "=?";
        String[] selectionArgs = new String[] { propertyId };
        return DatabaseUtils.queryNumEntries(CyneVioApplication.getDatabase(), TABLE_NAME, selection, selectionArgs);
    }

    public static long getMetadataSyncRowCount() {
        // IS NULL is used because "property_id = ?" can never match a NULL value in SQL.
        String selection = KEY_PROPERTY_ID + " IS NULL";
        String[] selectionArgs = null;
        return DatabaseUtils.queryNumEntries(CyneVioApplication.getDatabase(), TABLE_NAME, selection, selectionArgs);
    }

    public static long getTotalSyncRowCount() {
        return DatabaseUtils.queryNumEntries(CyneVioApplication.getDatabase(),
                TABLE_NAME);
    }

    /**
     * Removes every queued row for the property, including one currently marked in_process.
     */
    public static void deleteAllSyncRows(String propertyId) {
        Log.d(TAG, "deleteAllSyncRows(), propertyId: " + propertyId);
        String where = KEY_PROPERTY_ID + "=?";
        String[] args = new String[] { propertyId };
        int rowCount = CyneVioApplication.getDatabase().delete(TABLE_NAME, where, args);
        Log.d(TAG, "Deleted " + rowCount + " rows.");
    }

    @Override
    public void delete(long rowId) {
        String whereClause = KEY_ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(rowId) };
        CyneVioApplication.getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    public void deleteAll() {
        CyneVioApplication.getDatabase().delete(TABLE_NAME, null, null);
    }

    /**
     * Only these two table names count as metadata; every other table keeps its property id.
     */
    private static boolean isMetadata(String tableName) {
        return "limitations".equals(tableName)
                || "problems".equals(tableName);
    }

    /**
     *
     * Checks if a resource is in the sync table.
     *
     * @param resourceId
     *            The ID of the resource to check for.
     * @return false if the sync table has no row for the resource, otherwise
     *         true (also when the check fails).
     */
    public boolean containResource(String resourceId) {
        Cursor c = null;
        boolean success = true;

        // success is only false when the count is known to be zero
        try {
            c = CyneVioApplication.getDatabase().query(TABLE_NAME,
                    new String[] { "COUNT(*)" }, KEY_RESOURCE_ID + " = ?",
                    new String[] { resourceId }, null, null, null);

            // If the COUNT query returns no row at all, success keeps its starting value of true.
            if (c.moveToFirst()) {
                if (c.getInt(0) != 0) {
                    success = true;
                } else {
                    success = false;
                }
            }
        } catch (Exception e) {
            success = true;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return success;
    }
}
