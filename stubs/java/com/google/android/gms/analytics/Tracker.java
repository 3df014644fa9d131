/*
 * Stand-in for Google Analytics for Android's Tracker (Play services), which is not served here:
 * each hit it is given (plus the tracking id and current screen name) is written to
 * android.util.Log. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GATracker";

    static final String KEY_TRACKING_ID = "&tid";
    static final String KEY_SCREEN_NAME = "&cd";
    static final String KEY_HIT_TYPE = "&t";

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mScreenNames;
    private final Map<String, String> mParams = new LinkedHashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId, Map<String, String> screenNames) {
        mAnalytics = analytics;
        mScreenNames = screenNames;
        if (trackingId != null) {
            mParams.put(KEY_TRACKING_ID, trackingId);
        }
    }

    /**
     * Sends a hit built by a HitBuilders builder. The tracker's own values (tracking id, screen
     * name) are added unless the hit sets them.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new LinkedHashMap<>(mParams);
            hit.putAll(params);
        }
        Log.i(TAG, "hit: " + hit);
    }

    /** Sets the screen name that later hits carry; null clears it. */
    public synchronized void setScreenName(String screenName) {
        if (screenName == null) {
            mParams.remove(KEY_SCREEN_NAME);
        } else {
            mParams.put(KEY_SCREEN_NAME, screenName);
        }
    }

    /**
     * Turns sending a screen view on each activity start on or off. The screen name is the one
     * the configuration XML gives for the activity's class name, else the class name itself.
     */
    public void enableAutoActivityTracking(boolean enabled) {
        mAnalytics.setAutoActivityTracking(this, enabled);
    }

    void sendActivityScreenView(Activity activity) {
        String className = activity.getClass().getName();
        String screenName = mScreenNames.get(className);
        Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
        hit.put(KEY_SCREEN_NAME, screenName != null ? screenName : className);
        send(hit);
    }
}
