/*
 * Queues ResourceManager writes as background work so callers return at once, with no result or
 * error passed back. A lazily loaded holder class creates the single instance and a one-thread
 * executor. insert, update and the two-argument delete submit to that executor, while the other
 * delete overloads and updateInspectionStatus call AsyncWorkExecutor.async without it.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;

import com.cynevio.mobile.misc.AsyncWorkExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncResourceManager {

    /**
     * The holder class is loaded on the first call to getInstance or getExecutorService, which
     * creates both fields at that point without explicit locking.
     */
    private static class InstanceWrapper {
        private static final AsyncResourceManager instance = new AsyncResourceManager();
        /**
         * There is one thread, so insert, update and the two-argument delete run in the order they
         * were called.
         */
        private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    }

    private static ExecutorService getExecutorService() {
        return InstanceWrapper.executorService;
    }

    private AsyncResourceManager() {}

    public static AsyncResourceManager getInstance() {
        return InstanceWrapper.instance;
    }

    public void insert(String contentType, ContentValues vals) {
        // Like update and the two-argument delete, this passes the single-thread
        // executor.
        AsyncWorkExecutor.async(() ->  ResourceManager.getInstance().insert(contentType, vals),
                getExecutorService());
    }

    public void update(String tableName, String resourceId, ContentValues vals) {
        AsyncWorkExecutor.async(() -> ResourceManager.getInstance().update(tableName, resourceId,
                vals), getExecutorService());
    }

    public void delete(String tableName, String resourceId) {
        AsyncWorkExecutor.async(() -> ResourceManager.getInstance().delete(tableName, resourceId),
                getExecutorService());
    }

    /**
     * Passes no executor, so this work is not queued behind the single-thread executor's tasks and
     * its order relative to them is not set here.
     */
    public void delete(String tableName, String resourceId, ContentValues
            deletes) {
        AsyncWorkExecutor.async(() -> ResourceManager.getInstance().delete(tableName, resourceId,
                deletes));
    }

    public void delete(String tableName, String resourceId, ContentValues
            deletes, boolean retainResourceFile) {
        AsyncWorkExecutor.async(() -> ResourceManager.getInstance().delete(tableName, resourceId,
                deletes, retainResourceFile));
    }

    /**
     * Like the three- and four-argument deletes, this runs outside the single-thread executor.
     */
    public void updateInspectionStatus(String propertyId, int inspectionStatusId) {
        AsyncWorkExecutor.async(() -> ResourceManager.getInstance().updateInspectionStatus(propertyId,
                inspectionStatusId));
    }
}
