/*
 * Unbound Android service that, each time it is started, asks CyneVioService to sync inspections
 * if the application context is already available, and otherwise logs an error with the current
 * stack trace. Returning START_NOT_STICKY tells the system not to recreate the service after it is
 * killed unless a new start request arrives.
 */
package com.cynevio.mobile.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.misc.LogUtils;

public class SyncAlarmService extends Service {
    private static final String TAG = LogUtils.makeLogTag(SyncAlarmService.class);

    public SyncAlarmService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(CyneVioApplication.getContext() != null) {
            CyneVioService.requestSyncInspections();
        } else {
            com.cynevio.mobile.misc.Log.e(TAG, "Currently context is null. " + Log.getStackTraceString(new Exception()));
        }
        return START_NOT_STICKY;
    }
}
