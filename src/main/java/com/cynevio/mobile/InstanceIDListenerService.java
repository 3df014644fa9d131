package com.cynevio.mobile;

import android.content.Intent;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

/**
 * InstanceID Service to manage unique identifiers obtained by using the Instance ID API.
 */
public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    private static final String TAG = LogUtils.makeLogTag(InstanceIDListenerService.class);

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // This also runs when the token is first generated, not only on refresh.
        Log.d(TAG, "onTokenRefresh()");
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Fetching and uploading the token happen in RegistrationIntentService; this callback only
        // starts it.
        startService(intent);
    }

}
