/*
 * Writes user edits to the local SQLite tables and, for each change, records an audit row and
 * queues a row in the inspection sync table, then asks the service to sync. Inserts and updates
 * change the local row, write the audit entry, move the current property's inspection to started
 * if its date has come, and then queue the sync row. Deletes run the started check first and may
 * also remove an image or media file. Limitation tables are queued by owner id plus limitation id
 * instead of their own id. The batch methods run their loops in one transaction and request a
 * single sync at the end, while the audit and sync helpers are created lazily and reused by every
 * call on an instance.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.ArrayList;
import java.util.UUID;

import javax.inject.Inject;

import junit.framework.Assert;

public class ResourceManager {

    /**
     * Lazily created by getInstance and separate from instances made through injection, so the two
     * do not share helpers.
     */
    private static ResourceManager mInstance;

    private AuditTableHelper mAuditTableHelper;
    /**
     * Built on first use by the private getters; setSyncTableHelper lets same-package code supply
     * the sync helper before that.
     */
    private InspectionSyncTableHelper mSyncTableHelper;

    private final static String TAG = LogUtils.makeLogTag(ResourceManager.class);

    @Inject
    public ResourceManager() {
        super();
    }

    void setSyncTableHelper(InspectionSyncTableHelper helper) {
        mSyncTableHelper = helper;
    }

    /**
     * Returns the shared instance, creating it on the first call; updateToStartedIfNeeded goes
     * through it.
     */
    public static ResourceManager getInstance() {
        Log.d(TAG, "getInstance()");
        if (mInstance == null) {
            mInstance = new ResourceManager();
        }
        return mInstance;
    }

    /**
     * Inserts each ContentValues under a fresh UUID, which is also put into the caller's object,
     * and returns the ids that got a sync row; for limitation tables those are the owner ids. Rows
     * whose local insert fails are skipped, and rows whose sync row fails stay in the database and
     * are only logged. For example, three values where the second insert returns -1 give a
     * two-element list.
     */
    public ArrayList<String> insertAll(String tableName, ArrayList<ContentValues> values) {
        StringBuilder sbErrors = new StringBuilder();
        ArrayList<String> insertedIds = new ArrayList<>();

        // All rows share one transaction, so an exception thrown inside the loop skips
        // setTransactionSuccessful and endTransaction rolls back every row written so far in this
        // call.
        CyneVioApplication.getDatabase().beginTransaction();
        try {

            final String propertyId = CyneVioApplication.getCurrentPropertyId();

            for (ContentValues value : values) {
                String limitationId = null;
                String id = UUID.randomUUID().toString();
                value.put("id", id);

                // SQLiteDatabase.insert returns -1 on failure instead of throwing.
                final boolean isAddedLocally = CyneVioApplication.getDatabase().insert(tableName, null, value) != -1;

                if (isAddedLocally) {
                    getAuditTableHelper().insert("INSERT", "USER", propertyId, tableName, id);

                    updateToStartedIfNeeded(propertyId);

                    // Limitation rows are synced by their owner id and limitation id
                    switch (tableName) {
                        case "property_limitations":
                            id = value.getAsString("property");
                            limitationId = value.getAsString("limitation");
                            break;
                        case "property_room_limitations":
                            id = value.getAsString("property_room");
                            limitationId = value.getAsString("limitation");
                            break;
                        case "property_item_limitations":
                            id = value.getAsString("property_item");
                            limitationId = value.getAsString("limitation");
                            break;
                    }

                    // For any other table limitationId stays null and the row is queued by its own
                    // generated id.
                    final long syncRowId = getSyncTableHelper().insert("INSERT", propertyId, tableName, id, limitationId);
                    if (syncRowId > -1) {
                        insertedIds.add(id);
                    } else {
                        sbErrors.append(String.format("Failed to queue sync row for INSERT. tableName: %s, values: %s \n", tableName, value.toString()));
                    }
                }
            }
            CyneVioApplication.getDatabase().setTransactionSuccessful();
        } finally {
            // Errors are logged after the transaction ends, whether it committed or rolled back.
            CyneVioApplication.getDatabase().endTransaction();
            if (sbErrors.length() > 0) {
                Log.e(TAG, sbErrors.toString());
            }
        }

        // One sync request covers the whole batch, and none is made when no row was queued.
        if (!insertedIds.isEmpty()) {
            CyneVioService.requestSyncInspections();
        }

        return insertedIds;
    }

    /**
     * Returns the generated id, the owner id for limitation tables, or null when the local insert
     * failed or no sync row could be queued. The caller's ContentValues keeps the new "id".
     */
    public String insert(String tableName, ContentValues values) {
        Log.d(TAG, "insert(), tableName: " + tableName + ", values: " + values);

        String limitationId = null;

        boolean wasSuccessful = false;

        final String propertyId = CyneVioApplication.getCurrentPropertyId();
        // The id goes into the caller's ContentValues before the insert, so it stays there even
        // when the insert fails.
        String id = UUID.randomUUID().toString();
        values.put("id", id);

        Log.d(TAG, String.format("insert, tableName: %s, id: %s, values: %s", tableName, id, values));

        final long rowId = CyneVioApplication.getDatabase().insert(tableName, null, values);
        // The audit and sync rows are written only when the local insert succeeded.
        if (rowId == -1) {
            Log.e(TAG, "Failed to insert row locally. tableName: " + tableName);
            return null;
        }
        getAuditTableHelper().insert("INSERT", "USER", propertyId, tableName, id);

        updateToStartedIfNeeded(propertyId);

        // Limitation rows are synced by their owner id and limitation id
        switch (tableName) {
            case "property_limitations":
                id = values.getAsString("property");
                limitationId = values.getAsString("limitation");
                break;
            case "property_room_limitations":
                id = values.getAsString("property_room");
                limitationId = values.getAsString("limitation");
                break;
            case "property_item_limitations":
                id = values.getAsString("property_item");
                limitationId = values.getAsString("limitation");
                break;
        }
        // Only a queued sync row triggers the sync request and a non-null result.
        final long syncRowId = getSyncTableHelper().insert("INSERT", propertyId, tableName, id, limitationId);
        if (syncRowId > -1) {
            CyneVioService.requestSyncInspections();
            wasSuccessful = true;
        } else {
            Log.e(TAG, "Failed to queue sync row for INSERT");
        }

        return wasSuccessful ? id : null;
    }

    /**
     * Uses the current property for the audit rows, the started check and the sync rows.
     */
    public ArrayList<String> updateAll(String tableName, ArrayList<String> ids, ArrayList<ContentValues> values) {
        return updateAll(tableName, ids, values, CyneVioApplication.getCurrentPropertyId());
    }

    /**
     * Applies values[i] to the row whose id is ids[i] and returns the ids that were changed
     * locally and got a sync row; ids that match no row are skipped without an error entry.
     */
    public ArrayList<String> updateAll(String tableName, ArrayList<String> ids, ArrayList<ContentValues> values, String propertyId) {
        ArrayList<String> updatedIds = new ArrayList<>();
        StringBuilder sbErrors = new StringBuilder();

        // The two lists are paired by index, so their sizes must match; a mismatch fails here,
        // before the transaction begins.
        Assert.assertEquals(ids.size(), values.size());

        CyneVioApplication.getDatabase().beginTransaction();
        try {
            Log.d(TAG, String.format("updateAll(), tableName: %s", tableName));

            for (int idx = 0; idx < ids.size(); idx++) {
                String id = ids.get(idx);
                ContentValues value = values.get(idx);

                // A null id throws inside the transaction, which then rolls back the updates
                // already made in this call.
                Preconditions.checkNotNull(id);

                final int updatedRowsNum = CyneVioApplication.getDatabase().update(tableName, value, "id=?", new String[]{id});

                final boolean isUpdatedLocally = updatedRowsNum > 0;

                if (isUpdatedLocally) {
                    getAuditTableHelper().insert("UPDATE", "USER", propertyId, tableName, id);

                    updateToStartedIfNeeded(propertyId);

                    // Updates match on id, so more than one matched row only logs a warning; every
                    // matched row was still changed.
                    if (updatedRowsNum != 1) {
                        Log.w(TAG, "Unexpected number of rows updated: " + updatedRowsNum);
                    }

                    final long syncRowId = getSyncTableHelper().insert("UPDATE", propertyId, tableName, id);
                    if (syncRowId > -1) {
                        updatedIds.add(id);
                    } else {
                        sbErrors.append(String.format("Failed to queue sync row for UPDATE. tableName: %s, id: %s, values: %s \n", tableName, id, value.toString()));
                    }
                }
            }

            CyneVioApplication.getDatabase().setTransactionSuccessful();
        } finally {
            CyneVioApplication.getDatabase().endTransaction();
            if (sbErrors.length() > 0) {
                Log.e(TAG, sbErrors.toString());
            }
        }

        if (!updatedIds.isEmpty()) {
            CyneVioService.requestSyncInspections();
        }

        return updatedIds;
    }

    /**
     * Syncs the change for the current property.
     */
    public boolean update(String tableName, String id, ContentValues values) {
        return update(tableName, id, values, false, CyneVioApplication.getCurrentPropertyId());
    }

    /**
     * With doNotSync the local update and audit still happen and the result is true without
     * queuing a sync row; otherwise the result tells whether the sync row was queued.
     */
    public boolean update(String tableName, String id, ContentValues values, boolean doNotSync, String propertyId) {
        Log.d(TAG, String.format("update(), tableName: %s, id: %s, values: %s", tableName, id, values));

        Preconditions.checkNotNull(id);

        boolean wasSuccessful = false;

        final int numRows = CyneVioApplication.getDatabase().update(tableName, values, "id=?", new String[]{id});
        // The audit entry is written only when a row changed.
        if (numRows > 0) {
            getAuditTableHelper().insert("UPDATE", "USER", propertyId, tableName, id);
        }

        updateToStartedIfNeeded(propertyId);

        if (numRows != 1) {
            Log.w(TAG, "Unexpected number of rows updated: " + numRows);
        }

        if (doNotSync) {
            wasSuccessful = true;
        } else {
            final long rowId = getSyncTableHelper().insert("UPDATE", propertyId, tableName, id);
            if (rowId > -1) {
                CyneVioService.requestSyncInspections();
                wasSuccessful = true;
            } else {
                Log.e(TAG, "Failed to queue sync row for UPDATE");
            }
        }

        return wasSuccessful;
    }

    /**
     * Sets a property's inspection_status and queues its sync under the name
     * properties_inspection_status rather than properties, passing the status id as text in the
     * slot other calls use for the limitation id; for example, status 20 is queued as "20". It
     * does not call updateToStartedIfNeeded, so that method cannot call itself back through this
     * one.
     */
    public boolean updateInspectionStatus(String propertyId, int inspectionStatusId) {
        Log.d(TAG, "updateInspectionStatus(), propertyId: " + propertyId + ", inspectionStatusId: " + inspectionStatusId);

        Preconditions.checkNotNull(propertyId);
        Preconditions.checkNotNull(inspectionStatusId);

        boolean wasSuccessful = false;

        final ContentValues values = new ContentValues();
        values.put("inspection_status", inspectionStatusId);

        final int numRows = CyneVioApplication.getDatabase().update("properties", values, "id=?", new String[]{propertyId});
        if (numRows > 0) {
            getAuditTableHelper().insert("UPDATE", "USER", propertyId, "properties", propertyId);
        }

        if (numRows != 1) {
            Log.w(TAG, "Unexpected number of rows updated: " + numRows);
        }

        final long rowId = getSyncTableHelper().insert("UPDATE", propertyId, "properties_inspection_status", propertyId, String.valueOf(inspectionStatusId));
        if (rowId > -1) {
            CyneVioService.requestSyncInspections();
            wasSuccessful = true;
        } else {
            Log.e(TAG, "Failed to queue sync row for UPDATE");
        }

        return wasSuccessful;
    }

    /**
     * Deletes by the row's own id and removes its image or media file.
     */
    public boolean delete(String tableName, String id) {
        return delete(tableName, id, null);
    }

    public boolean delete(String tableName, String id, ContentValues values) {
        return delete(tableName, id, values, false);
    }

    /**
     * Passing values switches the sync row to the limitation form, where the owner id and
     * limitation id are read from values instead of using id. retainResourceFile keeps the file on
     * disk for image and media tables.
     */
    public boolean delete(String tableName, String id, ContentValues values, boolean retainResourceFile) {
        Log.d(TAG, String.format("delete(), tableName: %s, id: %s, values: %s", tableName, id, values));

        String limitationId = null;
        String propertyItemId = null;

        Preconditions.checkNotNull(id);

        boolean wasSuccessful = false;

        final String propertyId = CyneVioApplication.getCurrentPropertyId();

        // The started check runs before anything is removed.
        updateToStartedIfNeeded(propertyId);

        // The file is deleted while the row with this id still exists, before the row itself is
        // removed.
        if (resourceIsImage(tableName) && !retainResourceFile) {
            FileResourceTableHelper fileResourceTableHelper = getFileResourceTableHelper(tableName);
            FileResourceHelper.deleteImageFile(fileResourceTableHelper, id);
        } else if (resourceIsMedia(tableName) && !retainResourceFile) {
            FileResourceTableHelper fileResourceTableHelper = getFileResourceTableHelper(tableName);
            FileResourceHelper.deleteMediaFile(fileResourceTableHelper, id);
        }

        final int numRows = CyneVioApplication.getDatabase().delete(tableName, "id=?", new String[]{id});
        if (numRows > 0) {
            getAuditTableHelper().insert("DELETE", "USER", propertyId, tableName, id);
        }

        if (numRows != 1) {
            Log.w(TAG, "Unexpected number of rows deleted: " + numRows);
        }

        // Without values the sync row is keyed by the deleted row's id.
        if (values == null) {
            final long rowId = getSyncTableHelper().insert("DELETE", propertyId, tableName, id);
            if (rowId > -1) {
                CyneVioService.requestSyncInspections();
                wasSuccessful = true;
            } else {
                Log.e(TAG, "Failed to queue sync row for DELETE");
            }
        } else {
            // For any other table both the owner id and the limitation id stay null.
            switch (tableName) {
                case "property_limitations":
                    propertyItemId = values.getAsString("property");
                    limitationId = values.getAsString("limitation");
                    break;
                case "property_room_limitations":
                    propertyItemId = values.getAsString("property_room");
                    limitationId = values.getAsString("limitation");
                    break;
                case "property_item_limitations":
                    propertyItemId = values.getAsString("property_item");
                    limitationId = values.getAsString("limitation");
                    break;
            }
            final long syncRowId = getSyncTableHelper().insert("DELETE", propertyId, tableName, propertyItemId, limitationId);
            if (syncRowId > -1) {
                CyneVioService.requestSyncInspections();
                wasSuccessful = true;
            } else {
                Log.e(TAG, "Failed to queue sync row for DELETE");
            }
        }

        return wasSuccessful;
    }

    /**
     * Created on first use unless setSyncTableHelper supplied one earlier.
     */
    private InspectionSyncTableHelper getSyncTableHelper() {
        Log.d(TAG, "getSyncTableHelper()");
        if (mSyncTableHelper == null) {
            mSyncTableHelper = new InspectionSyncTableHelper();
        }
        return mSyncTableHelper;
    }

    private AuditTableHelper getAuditTableHelper() {
        Log.d(TAG, "getAuditTableHelper()");
        if (mAuditTableHelper == null) {
            mAuditTableHelper = new AuditTableHelper();
        }
        return mAuditTableHelper;
    }

    /**
     * Any exception is logged and swallowed, so a failed check never stops the edit that triggered
     * it. SQLite's date('now') is the current UTC date, compared with the date part of
     * inspection_time.
     */
    private void updateToStartedIfNeeded(String propertyId) {
        Log.d(TAG, "updateToStartedIfNeeded(), propertyId=" + propertyId);
        Cursor cursor = null;
        try {
            // Status 10 moves to 20 once the inspection date has been reached
            String where = "id=? AND inspection_status = 10 AND date(properties.inspection_time) <= date('now')";
            String[] whereArgs = new String[]{propertyId};
            // A DISTINCT query on id only; one matching row is enough to switch the status.
            cursor = CyneVioApplication.getDatabase().query(true, "properties",
                    new String[]{"id"}, where, whereArgs, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                // Goes through the shared singleton rather than this instance, so the status
                // change uses the singleton's audit and sync helpers.
                ResourceManager.getInstance().updateInspectionStatus(propertyId, InspectionStatusesTableHelper.STATUS_STARTED);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Tables for which delete removes a file through FileResourceHelper.deleteImageFile.
     */
    private boolean resourceIsImage(String tableName) {
        Log.d(TAG, "resourceIsImage(), tableName: " + tableName);
        return "property_images".equals(tableName) ||
                "property_room_images".equals(tableName);
    }

    /**
     * The table for which delete removes a file through FileResourceHelper.deleteMediaFile.
     */
    private boolean resourceIsMedia(String tableName) {
        Log.d(TAG, "resourceIsMedia(), tableName: " + tableName);
        return "property_item_media".equals(tableName);
    }

    /**
     * Builds a new helper on each call and returns null for any other table; delete calls it only
     * after resourceIsImage or resourceIsMedia matched, and those cover the same three tables.
     */
    private FileResourceTableHelper getFileResourceTableHelper(String tableName) {
        Log.d(TAG, "getFileResourceTableHelper(), tableName: " + tableName);
        FileResourceTableHelper fileResourceTableHelper = null;
        switch (tableName) {
            case "property_images":
                fileResourceTableHelper = new PropertyImagesTableHelper();
                break;
            case "property_room_images":
                fileResourceTableHelper = new PropertyRoomImagesTableHelper();
                break;
            case "property_item_media":
                fileResourceTableHelper = new PropertyItemMediaTableHelper();
                break;
        }
        return fileResourceTableHelper;
    }
}
