package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.UpdateItemStatusAsyncTask;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncManager manages the synchronization between the local SQLite DB and remote server (through API).
 * During sync operation the sync manager does the following:
 * Upstream Sync:
 * 1. Reads a row from inspection_sync table (which simulates a publish-subscribe queue).
 * This reading is done through the sync row Dao (by default InspectionSyncTableHelper) and its getNextSyncRow() method.
 * 2. Passes the row for processing to the sync row processor (by default SyncRowProcessor).
 * 3. If processing succeeds the record will be deleted.
 * <p>
 * Downstream Sync:
 * All logic for downstream sync is in the pull() method.
 */
public class SyncManager implements SyncParticipant {
    private static final String TAG = LogUtils.makeLogTag(SyncManager.class);
    /**
     * Created lazily on the first getInstance() call and shared by every later caller.
     */
    private static SyncManager mInstance = null;
    private AbstractSyncRowDao mSyncRowDao;
    private AbstractSyncRowProcessor mSyncRowProcessor;

    public static SyncManager getInstance() {
        Log.d(TAG, "getInstance()");
        if (mInstance == null) {
            mInstance = new SyncManager();
        }
        return mInstance;
    }

    /**
     * Setter for SyncRowDao.
     * Note that by default if not set externally, the SyncManager will use the default Dao
     * (InspectionSyncTableHelper).
     */
    public void setSyncRowDao(AbstractSyncRowDao rowDao) {
        mSyncRowDao = rowDao;
    }

    /**
     * Getter for SyncRowDao.
     * Note that if syncRowDao was never previously set (using the setter method),
     * this getter will instantiate and use the default Dao (InspectionSyncTableHelper).
     */
    private AbstractSyncRowDao getSyncRowDao() {
        Log.d(TAG, "getSyncRowDao()");

        if (mSyncRowDao == null) {
            mSyncRowDao = new InspectionSyncTableHelper();
        }
        return mSyncRowDao;
    }

    /**
     * Setter for SyncRowProcessor.
     * Note that by default if not set externally, the SyncManager will use the default
     * SyncRowProcessor.
     */
    public void setSyncRowProcessor(AbstractSyncRowProcessor processor) {
        mSyncRowProcessor = processor;
    }

    /**
     * Getter for SyncRowProcessor.
     * Note that if SyncRowProcessor was never set previously, this getter will instantiate and
     * use the default SyncRowProcessor.
     */
    private AbstractSyncRowProcessor getSyncRowProcessor() {
        Log.d(TAG, "getSyncRowProcessor()");

        if (mSyncRowProcessor == null) {
            mSyncRowProcessor = new SyncRowProcessor();
        }
        return mSyncRowProcessor;
    }

    /**
     * Pull runs before push. While pulling, server changes to property-problem-media still queued
     * in inspection_sync are skipped, and push then uploads those local rows.
     */
    public void sync(SyncFlowsManager syncFlowsManager) throws Exception {
        syncFlowsManager.pull(this);
        syncFlowsManager.push(this);
    }

    /**
     * Pull the changes that the server made,
     * and apply them to the local SQLite DB.
     */
    @Override
    public void pull(Object... args) {
        Log.d(TAG, "sync downstream");

        Cursor cursor = null;

        try {
            // Only properties with at least one queued local row are pulled. Rows with a null
            // property_id are skipped.
            String query = "SELECT DISTINCT inspection_sync.property_id FROM inspection_sync";
            cursor = CyneVioApplication.getDatabase().rawQuery(query, null);

            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    String propertyId = cursor.getString(0);
                    if (propertyId == null) {
                        continue;
                    }
                    // The stored value is the id of the last change applied, written by
                    // populatePropertyChange, not a clock time.
                    long lastUpdateTime = getLastUpdateTime(propertyId);
                    if (isPropertyChanged(propertyId, lastUpdateTime)) {
                        populatePropertyChangesForPull(propertyId, lastUpdateTime);
                    }
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException | JSONException ie) {
            ie.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private long getLastUpdateTime(String propertyId) {
        PropertiesTableHelper tableHelper = new PropertiesTableHelper();
        return tableHelper.getLastChange(propertyId);
    }

    private boolean isPropertyChanged(String propertyId, long oldLastChange) throws JSONException {
        APIHelper apiHelper = APIHelper.getInstance();
        APIResponse resp = apiHelper.doGet("properties", propertyId);
        // Defaults to true, so a failed GET still fetches changes. With a stored 120, a server
        // value of 120 means unchanged and 121 means changed.
        boolean retVal = true;
        if (resp.success()) {
            JSONObject propJobj = new JSONObject(resp.getJSON());
            long newLastChange = propJobj.getLong("_lastPropertyChange");
            if (newLastChange <= oldLastChange) {
                retVal = false;
            }
        }
        return retVal;
    }

    private void populatePropertyChangesForPull(String propertyId, long lastChange) throws JSONException {
        Log.d(TAG, "Getting property changes");
        // create the query param map for server-side filtering
        Map<String, String> queryParams = new HashMap<>();
        // The server returns only changes after this id. With a stored 120, changes 121 and later
        // come back.
        queryParams.put("after", String.valueOf(lastChange));
        // make the API call
        APIResponse resp = APIHelper.getInstance().doGet(queryParams, "properties", propertyId, "changes");
        if (resp.success()) {
            // A failed call or a body that is not a JSON array applies nothing and leaves
            // last_change as it was.
            if (Utility.isJSONArrayValid(resp.getJSON())) {
                Log.d(TAG, "Response JSON: " + resp.getJSON());
                // create local changes array
                JSONArray jarr = new JSONArray(resp.getJSON());
                // iterate changes
                Context context = CyneVioApplication.getContext();
                applyPropertyChangesForPull(propertyId, jarr, context);
            }
        }
    }

    private void applyPropertyChangesForPull(String propertyId, JSONArray jarr, Context context) throws JSONException {
        PropertyChangesHelper helper = PropertyChangesHelper.getInstance(context);

        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jobj = jarr.getJSONObject(i);

            // Before we apply the changes that was made on the server
            // for property-problem-medias, we first check if the same resource was changed
            // on the local phone. And if so we don't apply the changes made on the server.
            if (jobj.getString("resourceType").equals("property-problem-media")) {
                String resourceId = jobj.getString("resourceId");
                InspectionSyncTableHelper tableHelper = new InspectionSyncTableHelper();
                boolean isEditedLocally = tableHelper.containResource(resourceId);
                if (isEditedLocally) {
                    continue;
                }
            }

            populatePropertyChange(context, helper, propertyId, jobj, null);
        }
    }

    /**
     * Applies the given changes to the local DB. An Update change for the resource with the given
     * sync row id is ignored, since the local state may be newer than what the server returns.
     */
    public static void applyPropertyChanges(String propertyId, JSONArray jarr, Context context, String currentInspectionId) throws JSONException {
        // Unlike pull, no change is skipped for being queued locally. Only the Update whose state
        // id equals currentInspectionId is ignored.
        PropertyChangesHelper helper = PropertyChangesHelper.getInstance(context);

        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jobj = jarr.getJSONObject(i);

            populatePropertyChange(context, helper, propertyId, jobj, currentInspectionId);
        }
    }

    private static void populatePropertyChange(Context context, PropertyChangesHelper helper, String propertyId, JSONObject jobj, String currentInspectionId) throws JSONException {
        Log.d(TAG, "Populate pulled changes. Property: " + propertyId + ". InspectionSyncRowId: " + currentInspectionId + ". Data: " + jobj.toString());

        boolean success = false;

        // The change's own id, not the resource id, becomes the property's last_change once this
        // change applies.
        long lastChange = jobj.getLong("id");
        String operation = jobj.getString("operation");
        String resourceId = jobj.getString("resourceId");
        String resourceType = jobj.getString("resourceType");

        if (operation.equals("Delete")) {
            // Property limitations are special, because they have composite keys.
            // So we need to perform delete as if the resource record is the whole state.
            if (PropertyChangesHelper.isPropertyLimitation(resourceType)) {
                JSONObject resourceObj = jobj.getJSONObject("state");
                Log.d(TAG, "Deleting " + resourceType + " with state " + resourceObj.toString() + " from db...");
                success = helper.performDelete(resourceType, resourceObj, propertyId);
            } else {
                Log.d(TAG, "Deleting " + resourceType + "/" + resourceId + " from db...");
                success = helper.performDelete(resourceType, resourceId, propertyId);
            }
        } else {
            JSONObject resourceObj = null;

            // A Create or Update without a state applies nothing. Neither does any other operation
            // name. success stays false and last_change is untouched.
            if (!jobj.isNull("state")) {
                resourceObj = jobj.getJSONObject("state");
            }
            if (resourceObj != null) {
                // The state is tagged with this property before it is inserted or updated.
                resourceObj.put("property", propertyId);

                if (operation.equals("Create")) {
                    Log.d(TAG, "Inserting " + resourceType + "/" + resourceId + " into db...");
                    success = helper.performInsert(resourceType, resourceObj);
                } else if (operation.equals("Update")) {
                    // If we're in the process of syncing the current row,
                    // and the changes we're about to pull is also the resource corresponding to the current sync row,
                    // Then we'll assume the state sent back in the changes is older then what we have in our sync row.
                    // So we'll ignore this.
                    if (currentInspectionId != null && currentInspectionId.equals(resourceObj.getString("id"))) {
                        Log.d(TAG, "Current change resource is the same as the one we just updated, so ignoring the change state.");
                        // Counted as success, so last_change still advances past this change.
                        success = true;
                    } else {
                        Log.d(TAG, "Updating " + resourceType + "/" + resourceId + " in db...");
                        success = helper.performUpdate(resourceType, resourceObj);
                    }
                }

                // Update property item status
                if (success) {
                    if (PropertyChangesHelper.isPropertyProblem(resourceType)) {
                        String propertyItemId = resourceObj.getString("propertyItem");
                        new UpdateItemStatusAsyncTask(context, false).execute(new String[]{propertyItemId, propertyId});
                    }
                }
            }
        }

        // if success, then update the associated property record in DB with the lastChange value
        if (success) {
            Log.d(TAG, "Updating property _lastPropertyChange value to " + lastChange);
            ContentValues values = new ContentValues();
            values.put("last_change", Long.valueOf(lastChange));
            CyneVioApplication.getDatabase().update("properties", values, "id=?", new String[]{propertyId});
        }
    }

    /**
     * Pushes the changes that happened on the mobile phone,
     * to the server.
     */
    @Override
    public void push() {
        Log.d(TAG, "sync upstream");

        InspectionSyncRow syncRow = null;
        try {
            // Rows go up one at a time, and a row is deleted only after process() returns true.
            syncRow = getSyncRowDao().getNextSyncRow();
            while (syncRow != null) {
                Log.d(TAG, "Found row to sync: " + syncRow);
                // Sync succeeded: delete the row.
                if (getSyncRowProcessor().process(syncRow)) {
                    Log.d("Sync of row successful. Deleting sync row...");
                    getSyncRowDao().delete(syncRow.getId());
                    syncRow = getSyncRowDao().getNextSyncRow();
                } else {// process unsuccessful
                    Log.w("Sync unsuccessful. Resetting row in_process to 'false'...");
                    // On the first failure the row's in_process flag is reset and the loop stops,
                    // so later rows wait for the next sync.
                    getSyncRowDao().resetRowInProcess(syncRow.getId());
                    break;
                }
            }
            Log.d(TAG, "Found no rows to sync.");
        } catch (Exception e) {
            // Any exception also resets the row being processed, if one was read.
            if (syncRow != null) {
                getSyncRowDao().resetRowInProcess(syncRow.getId());
            }
            Log.e(TAG, "Method sync-push catch exception. " + e);
        }
    }

    /**
     * Wipes all sync rows from the inspection_sync table,
     * of the given property.
     */
    public static void wipeAllSyncRows(String propertyId) {
        Log.d(TAG, "wipeAllSyncRows(), propertyId: " + propertyId);
        InspectionSyncTableHelper.deleteAllSyncRows(propertyId);
    }

    /**
     * Applies *all* of the records of a property into the inspection_sync table,
     * so we can force a full-synchronization upstream to the server.
     */
    public static void forceFullPropertySync(String propertyId) {
        Log.d(TAG, "forceFullPropertySync(), propertyId: " + propertyId);

        // property_specifications
        ArrayList<ContentValues> propertySpecificationsValues = getContentValues("property_specifications"
                , "property=?", new String[]{propertyId});
        insertSyncRows(propertyId, "property_specifications", propertySpecificationsValues);

        // rooms
        ArrayList<ContentValues> propertyRoomsValues = getContentValues("property_rooms"
                , "property=?", new String[]{propertyId});
        insertSyncRows(propertyId, "property_rooms", propertyRoomsValues);

        // items
        ArrayList<ContentValues> propertyItemsValues = getContentValues("property_items"
                , "property=?", new String[]{propertyId});
        insertSyncRows(propertyId, "property_items", propertyItemsValues);

        // room-items
        ArrayList<ContentValues> propertyRoomItemsValues = getContentValues(
                "SELECT pri.* from property_room_items pri INNER JOIN property_rooms pr ON pri.property_room = pr.id WHERE pr.property = ?"
                , new String[]{propertyId});
        insertSyncRows(propertyId, "property_room_items", propertyRoomItemsValues);

        // problems
        ArrayList<ContentValues> propertyProblemsValues = getContentValues(
                "SELECT pp.* from property_problems pp INNER JOIN property_items pi ON pp.property_item = pi.id WHERE pi.property = ?"
                , new String[]{propertyId});
        insertSyncRows(propertyId, "property_problems", propertyProblemsValues);

        // item media
        ArrayList<ContentValues> propertyItemMediaValues = getContentValues(
                "SELECT pim.* from property_item_media pim INNER JOIN property_items pi ON pim.property_item = pi.id WHERE pi.property = ?"
                , new String[]{propertyId});
        insertSyncRows(propertyId, "property_item_media", propertyItemMediaValues);

        // problem media
        ArrayList<ContentValues> propertyProblemMediaValues = getContentValues(
                "SELECT ppm.* FROM property_problem_media ppm INNER JOIN property_problems pp ON ppm.property_problem = pp.id INNER JOIN property_items pi ON pp.property_item = pi.id WHERE pi.property = ?"
                , new String[]{propertyId});
        insertSyncRows(propertyId, "property_problem_media", propertyProblemMediaValues);

        // item-specifications
        ArrayList<ContentValues> propertyItemSpecificationsValues = getContentValues(
                "SELECT pis.* from property_item_specifications pis INNER JOIN property_items pi ON pis.property_item = pi.id WHERE pi.property = ?"
                , new String[]{propertyId});
        insertSyncRows(propertyId, "property_item_specifications", propertyItemSpecificationsValues);

        // property_limitation
        ArrayList<ContentValues> propertyLimitationsValues = getContentValues("property_limitations"
                , "property=?", new String[]{propertyId});
        insertSyncRows(propertyId, "property_limitations", propertyLimitationsValues);

        // property_item_limitation
        ArrayList<ContentValues> propertyItemLimitationsValues = getContentValues(
                "SELECT pil.* FROM property_item_limitations pil INNER JOIN property_items pi ON pil.property_item = pi.id WHERE pi.property = ?"
                , new String[]{propertyId});
        insertSyncRows(propertyId, "property_item_limitations", propertyItemLimitationsValues);

        // property_room_limitation
        ArrayList<ContentValues> propertyRoomLimitationValues = getContentValues(
                "SELECT pri.* FROM property_room_limitations pri INNER JOIN property_rooms pr ON pri.property_room = pr.id WHERE pr.property = ?"
                , new String[]{propertyId});
        insertSyncRows(propertyId, "property_room_limitations", propertyRoomLimitationValues);

        // Sync all rows to server
        CyneVioService.requestSyncInspections();
    }

    private static void insertSyncRows(String propertyId, String resourceTableName, ArrayList<ContentValues> valuesList) {
        Log.d(TAG, "insertSyncRows(), propertyId: " + propertyId + " resourceTableName: " + resourceTableName + ", valuesList.size(): " + valuesList.size());

        for (ContentValues values : valuesList) {
            Log.d(TAG, "Found " + resourceTableName + " values: " + values);
            String resourceId = values.getAsString("id");
            String limitationId = null;
            // Limitation tables have composite keys: owner id plus limitation id
            switch (resourceTableName) {
                case "property_limitations":
                    resourceId = values.getAsString("property");
                    limitationId = values.getAsString("limitation");
                    break;
                case "property_item_limitations":
                    resourceId = values.getAsString("property_item");
                    limitationId = values.getAsString("limitation");
                    break;
                case "property_room_limitations":
                    resourceId = values.getAsString("property_room");
                    limitationId = values.getAsString("limitation");
                    break;
            }

            // Create InspectionSyncRow Table Helper
            InspectionSyncTableHelper helper = new InspectionSyncTableHelper();
            // Every row is queued as an UPDATE, whether or not the server already has it.
            long result = helper.insert("UPDATE", propertyId, resourceTableName, resourceId, limitationId);
            // A result of -1 means the insert failed. It is only logged, and the remaining rows
            // are still queued.
            if (result > -1) {
                Log.d(TAG, "Successfully added sync row for UPDATE");
            } else {
                Log.e(TAG, "Failed to queue sync row for UPDATE");
            }
        }

    }

    /**
     * Never returns null, and an empty cursor yields an empty list. The cursor is left open for
     * the caller to close.
     */
    @NonNull
    private static ArrayList<ContentValues> getContentValues(Cursor c) {
        Log.d(TAG, "getContentValues(), cursor: " + c);

        ArrayList<ContentValues> retVal = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                retVal.add(values);
            } while (c.moveToNext());
        }
        return retVal;


    }

    private static ArrayList<ContentValues> getContentValues(String tableName, String where, String[] whereArgs) {
        Log.d(TAG, "getContentValues(), tableName: " + tableName + ", where: " + where + ", whereArgs: " + whereArgs);

        // Null columns select every column, so each ContentValues holds the full row.
        Cursor c = CyneVioApplication.getDatabase().query(tableName, null, where, whereArgs, null, null, null);
        ArrayList<ContentValues> retVal = getContentValues(c);
        c.close();
        return retVal;
    }

    private static ArrayList<ContentValues> getContentValues(String sql, String[] args) {
        Log.d(TAG, "getPropertyRoomItemContentValues(), sql: " + sql + ", args: " + args);

        Cursor c = CyneVioApplication.getDatabase().rawQuery(sql, args);
        ArrayList<ContentValues> retVal = getContentValues(c);
        c.close();
        return retVal;
    }
}
