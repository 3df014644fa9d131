/*
 * Stand-in for Google Play services' GcmListenerService, which is not served here: a started
 * service that hands each received push message to onMessageReceived(String, Bundle) on a worker
 * thread. A test or an adb-like sender starts it with an Intent of action RECEIVE_ACTION whose
 * extras hold the sender under "from" and the message data as the other extras.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";

    /** Action of the Intents that carry a push message. */
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /** Extra naming the sender of a message; it is not part of the data bundle. */
    public static final String EXTRA_FROM = "from";

    private ExecutorService mExecutor;

    /**
     * Called on a worker thread for each message received.
     *
     * @param from SenderID of the sender (or the topic).
     * @param data Data bundle containing message data.
     */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !RECEIVE_ACTION.equals(intent.getAction())) {
            Log.w(TAG, "Ignoring intent without action " + RECEIVE_ACTION + ": " + intent);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);

        mExecutor.execute(() -> {
            try {
                onMessageReceived(from, data);
            } finally {
                stopSelfResult(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Messages already queued are still delivered; no new ones are accepted.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Messages arrive only through startService.
        return null;
    }
}
