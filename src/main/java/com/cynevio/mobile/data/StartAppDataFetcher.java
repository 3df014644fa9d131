/*
 * Runs the app's start-up server work as cancellable tasks queued one after another on a
 * single-thread executor: a full download, a local wipe with logout, a subscription lookup and a
 * count of locally created sync rows. Each of the four task methods refuses to queue a duplicate,
 * then records its task in a pending list guarded by a lock until the task calls finishTask. A
 * download refreshes metadata and settings and then hands itself and the running task to the sync
 * flows manager. pull, which expects that task as its first argument, fetches the property list
 * and runs one worker per property to insert, update or delete it locally. Results and progress go
 * to the FetchCallback set by init, and failures gather in a shared error buffer that is logged
 * when the download ends.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.os.Build;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.manager.SettingsManager;
import com.cynevio.mobile.manager.UserDetailsManager;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.ProgressDialog;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Injected as one instance, so every caller shares the same pending list, executors and error
 * buffer.
 */
@Singleton
public class StartAppDataFetcher implements SyncParticipant {
    private static final String TAG = LogUtils.makeLogTag(StartAppDataFetcher.class);
    private Context mContext;
    /**
     * Receives progress and results from every task. It is set by init and read on worker threads
     * without further locking.
     */
    private FetchCallback mCallback;
    /**
     * Type of the most recently queued task. It is cleared when any task finishes or is cancelled,
     * and getCurrentTaskType reads it.
     */
    private Type mCurrentTaskType = null;


    /**
     * No-op callback that can be passed to init so tasks run without reporting to any screen.
     */
    private static FetchCallback sFetchCallbackDummy = new FetchCallback() {
        @Override
        public void showProgress(boolean needToShow, ProgressDialog.Type type) {

        }

        @Override
        public void showLogin() {

        }

        @Override
        public void gotSyncRowCount(long syncRowsCount) {

        }

        @Override
        public void updateUI() {

        }

        @Override
        public void gotSubscription(APIResponse subscription) {

        }

        @Override
        public void onClear() {

        }
    };

    /**
     * Kind of each queued task. Both the duplicate check and the progress dialog style depend on
     * it.
     */
    private enum Type {
        CLEAR, DOWNLOAD, SYNC_ROWS_COUNT, GET_SUBSCRIPTION;

        @Override
        public String toString() {
            return name();
        }

        public ProgressDialog.Type toProgressType() {
            // Only CLEAR shows the logging-out dialog; DOWNLOAD, SYNC_ROWS_COUNT and
            // GET_SUBSCRIPTION all map to PULL_FROM_SERVER.
            return equals(CLEAR) ? ProgressDialog.Type.LOGGING_OUT : ProgressDialog.Type.PULL_FROM_SERVER;
        }
    }

    /**
     * Runnable with a cancel flag that fetchMetadataAndSettings, pull and processProperty check
     * between steps. Cancelling does not interrupt any thread, so a task stops only at its next
     * check, and run bodies with no checks run to the end.
     */
    abstract static class TerminatedRunnable implements Runnable {
        boolean isCancelled = false;
        protected Type type;

        public TerminatedRunnable(Type type) {
            this.type = type;
        }

        public void cancel() {
            isCancelled = true;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

    }

    /**
     * Thread count used below API 17, where getAvailableProcessorsNumber does not ask the runtime.
     */
    private static final int DEFAULT_CORES_NUMBER = 4;
    /**
     * Tasks that are queued or running, in queue order. It is guarded by mLock, appended by
     * startTask, removed from by finishTask and emptied by terminatePrevTasks.
     */
    private ArrayList<TerminatedRunnable> mTerminateList = new ArrayList<>();
    /**
     * Has one thread, so queued tasks run strictly one after another in the order startTask
     * submitted them.
     */
    private ExecutorService mChainExecutor = Executors.newSingleThreadExecutor();
    /**
     * Sized once at construction and used only to run the metadata and settings fetch alongside a
     * download.
     */
    private ExecutorService mParallelExecutor = Executors.newFixedThreadPool(getAvailableProcessorsNumber());
    /**
     * Collects error text from pull and the per-property workers during a download; handleErrors
     * logs it and replaces it.
     */
    private StringBuilder mErrorMessageBuilder = new StringBuilder();
    private final Object mLock = new Object();

    @Inject
    SyncFlowsManager mSyncFlowsManager;

    @Inject
    public StartAppDataFetcher(SyncFlowsManager syncFlowsManager) {
        mSyncFlowsManager = syncFlowsManager;
    }

    /**
     * Must be called before any task is queued, because every run body uses the context and
     * callback without a null check.
     */
    public synchronized void init(Context context, FetchCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Method of downloading all data from the server after authorization
     */
    public void download() {
        // A second DOWNLOAD is refused while one is still queued or running.
        if (isAlreadyAdd(Type.DOWNLOAD)) {
            Log.d(TAG, "Sync: deny: task: " + Type.DOWNLOAD + " already started");
            return;
        }
        TerminatedRunnable t = new TerminatedRunnable(Type.DOWNLOAD) {
            @Override
            public void run() {
                Log.d(TAG, "Sync: start: task: " + getType());
                mCallback.showProgress(true, type.toProgressType());
                long startSyncTime = System.currentTimeMillis();
                // When metadata needs updating it is fetched on this thread first, so properties
                // are pulled only after it is current. Otherwise the refresh goes to the parallel
                // executor and the pull starts at once without waiting for it.
                if (MetadataHelper.getInstance(mContext).updateNeeded()) {
                    fetchMetadataAndSettings(this);
                } else {
                    fetchMetadataAndSettingsInParallel(this);
                }
                // Progress is hidden and errors are logged as soon as this call returns. pull
                // waits for all per-property workers before returning, so their errors are in the
                // buffer by then.
                mSyncFlowsManager.pullIfVacant(StartAppDataFetcher.this, this);
                Log.w(TAG, "Sync: duration: TOTAL " + Type.DOWNLOAD + " TIME: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), startSyncTime));
                mCallback.showProgress(false, type.toProgressType());
                mCallback.updateUI();
                handleErrors();
                finishTask(this);
            }
        };
        startTask(t);
    }

    /**
     * Method of local data clearing and user logging out
     */
    public void clear() {
        // CLEAR is refused only when the last pending task is already a CLEAR, so a logout can
        // still be queued behind a running download.
        if (isAlreadyAdd(Type.CLEAR)) {
            Log.d(TAG, "Sync: deny: task: " + Type.CLEAR + " already started");
            return;
        }
        TerminatedRunnable t = new TerminatedRunnable(Type.CLEAR) {

            @Override
            public void run() {
                Log.d(TAG, "Sync: start: task: " + getType());
                mCallback.showProgress(true, type.toProgressType());
                long startSyncTime = System.currentTimeMillis();
                // Local inspection rows are removed first, then the metadata helper's data and the
                // stored preferences. The callback hears onClear before the login screen is
                // requested.
                clearInspectionData();
                MetadataHelper metadataHelper = MetadataHelper.getInstance(mContext);
                metadataHelper.deleteAllData();
                metadataHelper.clearSharedPreferences();
                Log.d(TAG, "Sync: duration: TOTAL " + Type.CLEAR + " TIME: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), startSyncTime));
                mCallback.onClear();
                mCallback.showProgress(false, type.toProgressType());
                mCallback.showLogin();
                finishTask(this);
            }
        };
        startTask(t);
    }

    /**
     * Method for getting data on the client's subscription
     */
    public void getClientSubscription() {
        if (isAlreadyAdd(Type.GET_SUBSCRIPTION)) {
            Log.d(TAG, "Sync: deny: task: " + Type.GET_SUBSCRIPTION + " already started");
            return;
        }
        TerminatedRunnable t = new TerminatedRunnable(Type.GET_SUBSCRIPTION) {

            @Override
            public void run() {
                Log.d(TAG, "Sync: start: task: " + getType());
                // The response reaches the callback unchecked, whatever its status, so the
                // callback must handle a failed request itself.
                APIResponse response = APIHelper.getInstance().doGet("property-types");
                mCallback.gotSubscription(response);
                finishTask(this);
            }
        };
        startTask(t);
    }

    /**
     * Method to get the number of data created locally
     */
    public void getSyncRowCount() {
        if (isAlreadyAdd(Type.SYNC_ROWS_COUNT)) {
            Log.d(TAG, "Sync: deny: task: " + Type.SYNC_ROWS_COUNT + " already started");
            return;
        }
        // Runs after the duplicate check. It cancels and drops every pending task so this count is
        // queued without them; cancelled tasks still take their turn on the executor but stop at
        // their next cancellation check.
        terminatePrevTasks();
        TerminatedRunnable t = new TerminatedRunnable(Type.SYNC_ROWS_COUNT) {

            @Override
            public void run() {
                Log.d(TAG, "Sync: start: task: " + getType());
                mCallback.showProgress(true, type.toProgressType());
                long syncRows;
                // The count is read inside a transaction. endTransaction in finally runs even if
                // the count throws, and without setTransactionSuccessful the transaction is rolled
                // back.
                CyneVioApplication.getDatabase().beginTransaction();
                try {
                    syncRows = InspectionSyncTableHelper.getTotalSyncRowCount();
                    CyneVioApplication.getDatabase().setTransactionSuccessful();
                } finally {
                    CyneVioApplication.getDatabase().endTransaction();
                }
                Log.d(TAG, "Sync: task: " + getType() + " syncRows = " + syncRows);
                mCallback.gotSyncRowCount(syncRows);
                mCallback.showProgress(false, type.toProgressType());
                finishTask(this);
            }
        };
        startTask(t);
    }

    /**
     * Logs the collected errors as one message only when there are any, then starts an empty
     * buffer. An empty buffer logs nothing.
     */
    private void handleErrors() {
        if (!mErrorMessageBuilder.toString().isEmpty()) {
            Log.e(TAG, mErrorMessageBuilder.toString());
            mErrorMessageBuilder = new StringBuilder();
        }
    }

    //Helper method to clear "Inspections" data
    private void clearInspectionData() {
        Log.d(TAG, "clearInspectionData()");

        // The sync table is emptied through its helper before and outside the transaction below,
        // so it stays cleared even if a later delete fails.
        InspectionSyncTableHelper inspectionSyncTableHelper = new InspectionSyncTableHelper();
        inspectionSyncTableHelper.deleteAll();
        Log.d(TAG, "InspectionSync-table is cleared successfully");

        // All inspection tables and the properties table are deleted in one transaction. If any
        // delete throws, endTransaction runs without setTransactionSuccessful and the whole batch
        // is rolled back.
        CyneVioApplication.getDatabase().beginTransaction();
        try {
            CyneVioApplication.getDatabase().delete("property_item_limitations", null, null);
            CyneVioApplication.getDatabase().delete("property_item_media", null, null);
            CyneVioApplication.getDatabase().delete("property_item_specifications", null, null);
            CyneVioApplication.getDatabase().delete("property_problem_media", null, null);
            CyneVioApplication.getDatabase().delete("property_problems", null, null);
            CyneVioApplication.getDatabase().delete("property_room_images", null, null);
            CyneVioApplication.getDatabase().delete("property_room_items", null, null);
            CyneVioApplication.getDatabase().delete("property_room_limitations", null, null);
            CyneVioApplication.getDatabase().delete("audit", null, null);
            CyneVioApplication.getDatabase().delete("properties_prototype_rooms", null, null);
            CyneVioApplication.getDatabase().delete("property_images", null, null);
            CyneVioApplication.getDatabase().delete("property_items", null, null);
            CyneVioApplication.getDatabase().delete("property_limitations", null, null);
            CyneVioApplication.getDatabase().delete("property_rooms", null, null);
            CyneVioApplication.getDatabase().delete("property_specifications", null, null);
            CyneVioApplication.getDatabase().delete("problems", null, null);
            CyneVioApplication.getDatabase().delete("limitations", null, null);

            PropertiesTableHelper propertiesTableHelper = new PropertiesTableHelper();
            propertiesTableHelper.deleteAll();

            CyneVioApplication.getDatabase().setTransactionSuccessful();
        } finally {
            CyneVioApplication.getDatabase().endTransaction();
        }
        Log.d(TAG, "Properties-table is cleared successfully");
    }

    /**
     * Returns null when no task type is recorded; otherwise the dialog style of the most recently
     * queued task.
     */
    public ProgressDialog.Type getCurrentTaskType() {
        return mCurrentTaskType == null ? null : mCurrentTaskType.toProgressType();
    }

    /**
     * Decides whether a new task of this type would duplicate a pending one. Example: with pending
     * [DOWNLOAD, CLEAR] a CLEAR is refused because it is last, and with [CLEAR, DOWNLOAD] it is
     * accepted. A DOWNLOAD is refused in both cases because one is anywhere in the list.
     */
    private boolean isAlreadyAdd(Type type) {
        synchronized (mLock) {
            boolean isAdded = false;
            // The empty case is handled first because isLastAdded reads the final element.
            if (mTerminateList.isEmpty()) {
                return false;
            }
            if (type == Type.CLEAR) {
                isAdded = isLastAdded(type);
            } else {
                if (isAdded(type)) {
                    isAdded = true;
                }
            }
            return isAdded;
        }
    }

    private boolean isAdded(Type type) {
        synchronized (mLock) {
            for (TerminatedRunnable t : mTerminateList) {
                if (t.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called only from isAlreadyAdd, with mLock held and the list known to be non-empty.
     */
    private boolean isLastAdded(Type type) {
        TerminatedRunnable t = mTerminateList.get(mTerminateList.size() - 1);
        return t.getType() == type;
    }

    /**
     * Sets each pending task's cancel flag and empties the list. It does not remove tasks already
     * handed to the executor.
     */
    private void terminatePrevTasks() {
        synchronized (mLock) {
            for (TerminatedRunnable t : mTerminateList) {
                Log.d(TAG, "Sync: terminated: task with type: " + t.getType());
                t.cancel();
            }
            mTerminateList.clear();
        }
    }

    /**
     * The list is updated under the lock before the task reaches the executor, so a task that
     * finishes at once still finds itself in the list to remove.
     */
    private void startTask(TerminatedRunnable task) {
        synchronized (mLock) {
            mTerminateList.add(task);
        }
        mChainExecutor.execute(task);
        // Records the newest queued type, which is not necessarily the one running now.
        mCurrentTaskType = task.getType();
        Log.d(TAG, "Sync: add to queue: task with type: " + task.getType());
    }

    /**
     * Removes only this task, then clears the recorded type even if other tasks are still pending.
     */
    private void finishTask(TerminatedRunnable task) {
        synchronized (mLock) {
            mTerminateList.remove(task);
        }
        mCurrentTaskType = null;
        Log.d(TAG, "Sync: finish: task with type: " + task.getType());
    }

    private void onCancel(TerminatedRunnable task) {
        onCancel(task, null);
    }

    /**
     * Logs why a task stopped and clears the recorded type; it does not touch the pending list.
     */
    private void onCancel(TerminatedRunnable task, String details) {
        StringBuilder message = new StringBuilder("Sync: on_cancel: task with type: ").append(task.getType());
        if (details != null) {
            message.append(" Message: ").append(details);
        }
        Log.d(TAG, message.toString());
        mCurrentTaskType = null;
    }

    @Override
    public void push() {
    }

    @Override
    public void pull(Object... args) {
        TerminatedRunnable currentThread = (TerminatedRunnable) args[0];
        // Cancellation is checked both before and after the list request, so a cancelled download
        // neither starts the request nor processes its result.
        if (currentThread.isCancelled()) {
            onCancel(currentThread, "Called from fetchInspections()");
            return;
        }
        long startSyncTime = System.currentTimeMillis();
        Log.d(TAG, "Sync: inspections: fetchInspections start");
        try {
            APIResponse resp = APIHelper.getInstance().doGet("properties");
            if (currentThread.isCancelled()) {
                onCancel(currentThread, "Called from fetchInspections()");
                return;
            }
            long getListSyncTime = System.currentTimeMillis();
            Log.d(TAG, "Sync: inspections: duration: got PropertiesList: " + LogUtils.formatDurationForLog(getListSyncTime, startSyncTime));
            // A successful response that holds a valid JSON array is processed. Each property then
            // runs on its own worker, and this call waits for all of them.
            if (resp.success() && Utility.isJSONArrayValid(resp.getJSON())) {
                JSONArray propertiesJson = new JSONArray(resp.getJSON());
                processProperties(currentThread, propertiesJson);
            } else if (resp.getResponseCode() == 401) {
                mCallback.showLogin();
                return;
            } else if (resp.getResponseCode() == 403) {
                return;
            } else {
                // Other failures record, in order of preference: the request exception's message,
                // each message in the errors array of a JSON object body, or the raw body when it
                // is not such an object. A failure with no exception and a null or empty body
                // records nothing.
                if (resp.getException() != null) {
                    mErrorMessageBuilder.append(resp.getException().getMessage()).append("\n");
                } else if (resp.getJSON() != null && !resp.getJSON().equals("")) {
                    try {
                        // Example: a body of {"errors":[{"message":"a"},{"message":"b"}]} appends
                        // "a\nb\n" to the buffer.
                        JSONArray errors = new JSONObject(resp.getJSON()).getJSONArray("errors");
                        StringBuilder messages = new StringBuilder();
                        for (int i = 0; i < errors.length(); i++) {
                            messages.append(errors.getJSONObject(i).getString("message"));
                            messages.append("\n");
                        }
                        mErrorMessageBuilder.append(messages);
                    } catch (JSONException je) {
                        Log.e(TAG, je);
                        mErrorMessageBuilder.append(resp.getJSON()).append("\n");
                    }
                }
            }
            Log.d(TAG, "Sync: inspections: duration: InspectionsTask end: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), startSyncTime));
        } catch (Exception e) {
            mErrorMessageBuilder.append(e.getMessage()).append("\n");
        }
    }

    /**
     * Builds a fresh pool sized to the processor count and submits one worker per array element.
     * It then shuts the pool down and blocks until every worker ends, and returns true whenever it
     * returns normally.
     */
    private boolean processProperties(TerminatedRunnable parentTask, JSONArray propertiesJson) throws JSONException {
        PropertiesTableHelper propertiesTableHelper = new PropertiesTableHelper();
        ExecutorService taskExecutor = Executors.newFixedThreadPool(getAvailableProcessorsNumber());
        for (int i = 0; i < propertiesJson.length(); i++) {
            // Each element is read here on the calling thread, so a malformed element throws out
            // of this method and no later elements are submitted.
            JSONObject propertyJson = propertiesJson.getJSONObject(i);
            taskExecutor.execute(new SubTask(parentTask, propertiesTableHelper, propertyJson) {
                @Override
                public void run() {
                    try {
                        processProperty(parentTask, propertiesTableHelper, propertyJson);
                    } catch (JSONException | SQLException e) {
                        // Worker errors are appended while holding this fetcher's monitor, so
                        // several workers do not write the shared buffer at once.
                        synchronized (StartAppDataFetcher.this) {
                            mErrorMessageBuilder.append(e.toString()).append("\n");
                        }
                    }
                }
            });
        }
        // shutdown lets the submitted workers finish. Waiting Long.MAX_VALUE nanoseconds, about
        // 292 years, means in effect waiting until all workers are done.
        taskExecutor.shutdown();
        try {
            taskExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            mErrorMessageBuilder.append(e.toString()).append("\n");
        }
        return true;
    }


    /**
     * From API 17 the runtime's processor count is used, and earlier levels fall back to 4.
     * Example: an 8-core device gets 8 worker threads.
     */
    private int getAvailableProcessorsNumber() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Runtime.getRuntime().availableProcessors()
                : DEFAULT_CORES_NUMBER;
    }

    /**
     * Carries one property's JSON, the shared table helper and the parent task into a pool worker;
     * the run body is supplied where it is submitted.
     */
    abstract static class SubTask implements Runnable {
        TerminatedRunnable parentTask;
        PropertiesTableHelper propertiesTableHelper;
        JSONObject propertyJson;

        SubTask(TerminatedRunnable parentTask, PropertiesTableHelper propertiesTableHelper, JSONObject propertyJson) {
            this.parentTask = parentTask;
            this.propertiesTableHelper = propertiesTableHelper;
            this.propertyJson = propertyJson;
        }
    }

    /**
     * Brings one property from the list summary in line with the local database according to its
     * inspection status. It returns the property id, or null when the parent task was cancelled
     * before starting or between insert steps.
     */
    private String processProperty(TerminatedRunnable currentTask, PropertiesTableHelper propertiesTableHelper, JSONObject propertyJson) throws JSONException, SQLException {
        String threadName = Thread.currentThread().getName();
        if (currentTask.isCancelled()) {
            onCancel(currentTask, "Cancel child thread: " + threadName);
            return null;
        }
        long startPropertySyncTime = System.currentTimeMillis();
        String id = propertyJson.getString("id");
        int inspectionStatus = propertyJson.getInt("inspectionStatus");
        Log.d(TAG, "Got property summary for id:" + id + " with inspection status:" + inspectionStatus);
        // Scheduled and started inspections are inserted or updated in the else branch. Posted,
        // cancelled and removed inspections are handled here, and any other status leaves the
        // database untouched.
        if (inspectionStatus != InspectionStatusesTableHelper.STATUS_SCHEDULED
                && inspectionStatus != InspectionStatusesTableHelper.STATUS_STARTED) {
            if (inspectionStatus == InspectionStatusesTableHelper.STATUS_POSTED) {
                // The time is normalised by Utility and then parsed with a millisecond UTC
                // pattern. If parsing fails, the error is logged and elapsedDays stays 0, so the
                // inspection is treated as recent.
                String inspectionTimeRaw = Utility.convertToHHZFormat(propertyJson.getString("inspectionTime"));
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                int elapsedDays = 0;
                try {
                    DateTime inspectionDateTime = formatter.parseDateTime(inspectionTimeRaw);
                    DateTime currentDateTime = new DateTime();
                    elapsedDays = Days.daysBetween(inspectionDateTime, currentDateTime).getDays();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e);
                }
                Log.d(TAG, "Elapsed days since current posted inspection: " + elapsedDays);
                // Posted inspections more than 30 whole days old are deleted locally. Example: one
                // posted 31 days ago gives 31 and is deleted, while one exactly 30 days old is
                // kept and checked for changes.
                if (elapsedDays > 30) {
                    boolean success = propertiesTableHelper.delete(id);
                    if (success) {
                        Log.d(TAG, "Successfully deleted expired, posted inspection " + id);
                    }
                } else if (propertiesTableHelper.idExists(id)) {
                    Log.d(TAG, "Property exists. Compare _lastPropertyChange values to see if we need to get changes...");
                    // A missing or null _lastPropertyChange counts as 0, so it cannot exceed a
                    // stored value and no changes are fetched.
                    long newLastChange = 0;
                    if (!propertyJson.isNull("_lastPropertyChange")) {
                        newLastChange = propertyJson.getLong("_lastPropertyChange");
                    }
                    long oldLastChange = propertiesTableHelper.getLastChange(id);
                    Log.d(TAG, "old _lastPropertyChange=" + oldLastChange + ", new _lastPropertyChange=" + newLastChange);
                    // Only changes newer than the stored value are requested. Example: stored 1500
                    // and listed 1800 fetch the changes after 1500, while equal values fetch
                    // nothing.
                    if (newLastChange > oldLastChange) {
                        populatePropertyChanges(id, oldLastChange, mContext);
                    }
                }

            } else if (inspectionStatus == InspectionStatusesTableHelper.STATUS_CANCELLED
                    || inspectionStatus == InspectionStatusesTableHelper.STATUS_REMOVED) {
                // Cancelled or removed inspections are deleted only if present locally. A failed
                // delete is logged as a warning and processing goes on.
                if (propertiesTableHelper.idExists(id)) {
                    Log.d(TAG, "Found cancelled/removed inspection on server so deleting from device...");
                    boolean success = propertiesTableHelper.delete(id);
                    if (success) {
                        Log.d(TAG, "Successfully deleted cancelled/removed inspection " + id);
                    } else {
                        Log.w(TAG, "Unable to delete cancelled/removed inspection " + id);
                    }
                }
            }
        } else {
            // A scheduled or started inspection that is not stored yet is fetched in full and
            // inserted. Its prototype rooms, problems and limitations are then pulled, with
            // cancellation checked between each step.
            if (!propertiesTableHelper.idExists(id)) {
                Log.d(TAG, "Property does not exist in db, so inserting...");
                APIResponse propertyResp = APIHelper.getInstance().doGet("properties", id);
                long responseTime = System.currentTimeMillis();
                Log.d(TAG, "Sync: inspections: duration: property: " + id + ": propertyGet request finish: " + LogUtils.formatDurationForLog(responseTime, startPropertySyncTime));
                // If the full fetch fails, nothing is inserted and nothing is added to the error
                // buffer.
                if (propertyResp.success()) {
                    Log.d(TAG, "Inserting property " + id);
                    JSONObject propertyData = new JSONObject(propertyResp.getJSON());
                    propertiesTableHelper.insert(propertyData);
                    Log.d(TAG, "Sync: inspections: duration: property: " + id + ": property db insert: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), responseTime));
                    if (currentTask.isCancelled()) {
                        onCancel(currentTask);
                        return null;
                    }
                    populatePropertyPrototypeRooms(id);
                    if (currentTask.isCancelled()) {
                        onCancel(currentTask);
                        return null;
                    }
                    populatePropertySpecificProblems(id);
                    if (currentTask.isCancelled()) {
                        onCancel(currentTask);
                        return null;
                    }
                    populatePropertySpecificLimitations(id);
                }
            } else {
                // An existing scheduled or started inspection uses the same change check as a
                // recent posted one.
                Log.d(TAG, "Property exists. Compare _lastPropertyChange values to see if we need to get changes...");
                long newLastChange = 0;
                if (!propertyJson.isNull("_lastPropertyChange")) {
                    newLastChange = propertyJson.getLong("_lastPropertyChange");
                }
                long oldLastChange = propertiesTableHelper.getLastChange(id);
                Log.d(TAG, "old _lastPropertyChange=" + oldLastChange + ", new _lastPropertyChange=" + newLastChange);
                if (newLastChange > oldLastChange) {
                    populatePropertyChanges(id, oldLastChange, mContext);
                }
            }
        }
        Log.d(TAG, "Sync: inspections: duration: thread " + threadName + ": property " + id + " synchronized with status: " + inspectionStatus + ": " + LogUtils.formatDurationForLog(System.currentTimeMillis(), startPropertySyncTime));
        return id;
    }

    /**
     * Fetches one property's prototype rooms and inserts them only when the response succeeded
     * with a valid JSON array. Other responses are ignored, and a parse error is only logged.
     */
    public static void populatePropertyPrototypeRooms(String propertyId) {
        long startTime = System.currentTimeMillis();
        APIResponse pprResp = APIHelper.getInstance().doGet("properties", propertyId, "prototype-rooms");
        long requestTime = System.currentTimeMillis();
        Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + " property prototype rooms: request: " + LogUtils.formatDurationForLog(requestTime, startTime));
        if (pprResp.success() && Utility.isJSONArrayValid(pprResp.getJSON())) {
            try {
                PropertiesPrototypeRoomsTableHelper pprth = new PropertiesPrototypeRoomsTableHelper();
                pprth.insertAll(propertyId, new JSONArray(pprResp.getJSON()));
                Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + " property prototype rooms: db insert: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), requestTime));
            } catch (JSONException e) {
                Log.e(TAG, "Method populatePropertyPrototypeRooms. " + e);
            }
        }
    }

    /**
     * Follows the same pattern as populatePropertyPrototypeRooms, for the property's problems,
     * which are stored through the problems table helper.
     */
    public static void populatePropertySpecificProblems(String propertyId) {
        long startTime = System.currentTimeMillis();
        APIResponse resp =
                APIHelper.getInstance().doGet("properties", propertyId, "problems");
        long requestTime = System.currentTimeMillis();
        Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + " property specific problems: request: " + LogUtils.formatDurationForLog(requestTime, startTime));
        if (resp.success() && Utility.isJSONArrayValid(resp.getJSON())) {
            try {
                ProblemsTableHelper pth = new ProblemsTableHelper();
                pth.insertAll(propertyId, new JSONArray(resp.getJSON()));
                Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + " property specific problems: db insert: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), requestTime));
            } catch (JSONException e) {
                Log.e(TAG, "Method populatePropertySpecificProblems. " + e);
            }
        }
    }

    /**
     * Follows the same pattern for the property's specific limitations, which are stored through
     * the limitations table helper.
     */
    public static void populatePropertySpecificLimitations(String propertyId) {
        long startTime = System.currentTimeMillis();
        APIResponse resp =
                APIHelper.getInstance().doGet("properties", propertyId, "specific-limitations");
        long requestTime = System.currentTimeMillis();
        Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + " property specific limitations: request: " + LogUtils.formatDurationForLog(requestTime, startTime));
        if (resp.success() && Utility.isJSONArrayValid(resp.getJSON())) {
            try {
                LimitationsTableHelper lth = new LimitationsTableHelper();
                lth.insertAll(propertyId, new JSONArray(resp.getJSON()));
                Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + " property specific limitations: db insert: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), requestTime));
            } catch (JSONException e) {
                Log.e(TAG, "Method populatePropertySpecificLimitations. " + e);
            }
        }
    }

    /**
     * Requests only the changes after the given value, through the after query parameter, and
     * passes the parsed array to SyncManager to apply. Unsuccessful or non-array responses are
     * ignored.
     */
    public static void populatePropertyChanges(String propertyId, long lastChange, Context context) {
        long startTime = System.currentTimeMillis();
        Map<String, String> query = new HashMap<>();
        query.put("after", String.valueOf(lastChange));
        APIResponse resp = APIHelper.getInstance().doGet(query, "properties", propertyId, "changes");
        long responseTime = System.currentTimeMillis();
        Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + ": populate property changes finish: " + LogUtils.formatDurationForLog(responseTime, startTime));
        if (resp.success() && Utility.isJSONArrayValid(resp.getJSON())) {
            // The full body goes through the buffering Log below, so it is also kept in the
            // history printed with the next error.
            Log.d(TAG, "Response JSON: " + resp.getJSON());
            JSONArray changes;
            try {
                changes = new JSONArray(resp.getJSON());
                SyncManager.applyPropertyChanges(propertyId, changes, context, null);
                Log.d(TAG, "Sync: inspections: duration: property: " + propertyId + ": populate property changes finish: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), responseTime));
            } catch (JSONException e) {
                Log.e(TAG, "Used background thread. Id: " + Thread.currentThread().getId() + e);
            }
        }
    }


    /**
     * Runs the metadata and settings fetch on the parallel executor.
     */
    private void fetchMetadataAndSettingsInParallel(TerminatedRunnable currentThread) {
        // Returns at once; the fetch runs on the shared parallel pool, and the caller does not
        // wait for it to finish.
        mParallelExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetchMetadataAndSettings(currentThread);
            }
        });
    }

    /**
     * Refreshes all metadata, then settings, then user details, checking cancellation before each
     * of the first three steps so a cancelled task skips the rest. Progress is reported only in
     * the log.
     */
    private void fetchMetadataAndSettings(TerminatedRunnable currentThread) {
        MetadataHelper mh = MetadataHelper.getInstance(mContext);
        if (currentThread.isCancelled()) {
            onCancel(currentThread, "Called from fetchMetadataAndSettings()");
            return;
        }
        long startSyncMetadata = System.currentTimeMillis();
        mh.updateAllData();
        if (currentThread.isCancelled()) {
            onCancel(currentThread, "Called from fetchMetadataAndSettings()");
            return;
        }
        long startSyncSettings = System.currentTimeMillis();
        Log.d(TAG, "Sync: duration: AllMetadata sync finish: " + LogUtils.formatDurationForLog(startSyncSettings, startSyncMetadata));
        requestUpdateSettings();
        if (currentThread.isCancelled()) {
            onCancel(currentThread, "Called from fetchMetadataAndSettings()");
            return;
        }
        long startSyncUserDetails = System.currentTimeMillis();
        Log.d(TAG, "Sync: duration: UpdateSettings sync finish: " + LogUtils.formatDurationForLog(startSyncUserDetails, startSyncSettings));
        requestUpdateUserDetails();
        Log.d(TAG, "Sync: duration: UpdateUserDetails sync finish: " + LogUtils.formatDurationForLog(System.currentTimeMillis(), startSyncUserDetails));
    }

    /**
     * Handle action UpdateSettings in the provided background thread
     */
    private void requestUpdateSettings() {
        Log.d(TAG, "handleActionUpdateSettings()");
        PreferencesHelper preferencesHelper = new PreferencesHelper();
        SettingsManager settingsManager = new SettingsManager(preferencesHelper);
        // Each call refreshes one group of stored settings through the same preferences helper.
        // The status and significance cache is asked to refresh asynchronously after all four.
        settingsManager.updateDisplayRepairCostEnabled();
        settingsManager.updateConcernSignificances();
        settingsManager.updateItemStatusIcons();
        settingsManager.updateReportLegendStatusText();
        StatusAndSignificanceUtils.forceRefreshCacheAsync();
    }

    /**
     * Handle action updateUserDetails in the provided background thread
     */
    private void requestUpdateUserDetails() {
        Log.d(TAG, "handleActionUpdateUserDetails()");
        PreferencesHelper preferencesHelper = new PreferencesHelper();
        UserDetailsManager settingsManager = new UserDetailsManager(preferencesHelper);
        settingsManager.update();
    }

    /**
     * Every caller gets the same shared no-op object.
     */
    public static FetchCallback getDummyCallback() {
        return sFetchCallbackDummy;
    }

    /**
     * Everything a task reports back. These methods are called on executor or pool threads, so
     * implementations that touch Android views must move to the main thread themselves.
     */
    public interface FetchCallback {
        void showProgress(boolean needToShow, ProgressDialog.Type type);

        void showLogin();

        void gotSyncRowCount(long syncRowsCount);

        void updateUI();

        void gotSubscription(APIResponse subscription);

        void onClear();
    }

    /**
     * Logger used throughout this class in place of the app logger. Debug and warning lines are
     * also kept in a shared list, and each error(String) logs that history and then empties the
     * list.
     */
    private static class Log {
        private static List<String> mFetcherLog = Collections.synchronizedList(new ArrayList<String>());

        public static void d(String tag, String message) {
            mFetcherLog.add(message);
            com.cynevio.mobile.misc.Log.d(tag, message);
        }

        public static void e(String tag, String message) {
            mFetcherLog.add(message);
            // The message is added before the dump, so the dump ends with it; when the dump is
            // short enough the whole history becomes the error text.
            String finalMessage = logPrevMessages(message);
            com.cynevio.mobile.misc.Log.e(tag, finalMessage);
            mFetcherLog.clear();
        }

        private static String logPrevMessages(String message) {
            StringBuilder sb = new StringBuilder();
            synchronized (mFetcherLog) {
                for (String item : mFetcherLog) {
                    sb.append(item).append("\n");
                }
            }
            String finalMessage;
            // A history over 2000 characters is written as debug chunks, and the error line then
            // carries just the message. Example: a 4500-character history is written as pieces
            // 0–2000, 2000–4000 and 4000–4500.
            if (sb.length() > 2000) {
                logByParts(sb.toString());
                finalMessage = message;
            } else
                finalMessage = sb.toString();
            return finalMessage;
        }

        private static void logByParts(String message) {
            final int maxLogSize = 2000;
            // The loop runs length/2000 + 1 times, and end is clamped to the string length for the
            // last piece.
            for (int i = 0; i <= message.length() / maxLogSize; i++) {
                int start = i * maxLogSize;
                int end = (i + 1) * maxLogSize;
                end = end > message.length() ? message.length() : end;
                android.util.Log.d(TAG, message.substring(start, end));
            }
        }

        /**
         * Throwables go straight to the app logger without touching or clearing the history.
         */
        public static void e(String tag, Throwable throwable) {
            com.cynevio.mobile.misc.Log.e(tag, throwable);
        }

        public static void w(String tag, String message) {
            mFetcherLog.add(message);
            com.cynevio.mobile.misc.Log.w(tag, message);
        }
    }
}
