/*
 * Stand-in for Google Play services' InstanceIDListenerService, which is not served here: a
 * started service that calls onTokenRefresh() when it is started with the TOKEN_REFRESH_ACTION
 * Intent (what a token change, or a test, sends).
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class InstanceIDListenerService extends Service {

    private static final String TAG = "InstanceIDListenerSvc";

    /** Action of the Intent that reports a changed token. */
    public static final String TOKEN_REFRESH_ACTION = "com.google.android.gms.iid.InstanceID";

    /** Called when the InstanceID token has to be fetched again. */
    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TOKEN_REFRESH_ACTION.equals(intent.getAction())) {
            onTokenRefresh();
        } else {
            Log.w(TAG, "Ignoring intent without action " + TOKEN_REFRESH_ACTION + ": " + intent);
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
