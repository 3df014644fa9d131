/*
 * Runs sync tasks one at a time on a single background thread, shared through a lazily created
 * singleton. onChainEnd queues a marker task behind everything already submitted. When the worker
 * reaches that marker, it posts the callback to the main thread, so the callback fires only after
 * all earlier tasks have finished.
 */
package com.cynevio.mobile.data;

import android.os.Handler;
import android.os.Looper;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DashboardSyncHelper {
    static final String TAG = LogUtils.makeLogTag(DashboardSyncHelper.class);

    /**
     * A single worker thread runs submitted tasks in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private static DashboardSyncHelper sInstance;

    private DashboardSyncHelper() {
    }

    public static DashboardSyncHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DashboardSyncHelper();
        }
        return sInstance;
    }

    public void execute(Runnable command) {
        Log.d(TAG, "Start execute property sync task");
        executor.execute(command);
    }

    /**
     * The callback runs on the main looper's thread, not on the worker.
     */
    public void onChainEnd(final OnChainEnd onChainEnd) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onChainEnd.onChainEnd();
                        Log.d(TAG, "background chain finished");
                    }
                });
            }
        });
    }

    public interface OnChainEnd {
        void onChainEnd();
    }
}
