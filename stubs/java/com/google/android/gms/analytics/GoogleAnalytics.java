/*
 * Stand-in for Google Analytics for Android (Play services), which is not served here: makes
 * Trackers from a tracker configuration XML (ga_trackingId string, ga_autoActivityTracking bool
 * and screenName entries mapping activity class names to screen names) and, for trackers with
 * automatic activity tracking, sends a screen view whenever an activity of the app starts.
 * Nothing leaves the device: Trackers log and keep their hits.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final CopyOnWriteArraySet<Tracker> mAutoTrackers = new CopyOnWriteArraySet<>();

    private GoogleAnalytics(Context context) {
        mContext = context;
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityStartListener());
        } else {
            Log.w(TAG, "No Application context, automatic activity tracking is not available");
        }
    }

    /**
     * Returns the instance for the application of the given context (a new one if the
     * application changed, as between tests).
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new GoogleAnalytics(appContext);
        }
        return sInstance;
    }

    /**
     * Makes a tracker configured by the given XML resource.
     *
     * @param configResId an R.xml id of a tracker configuration
     */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        boolean autoActivityTracking = false;
        Map<String, String> screenNames = new HashMap<>();

        XmlResourceParser parser = mContext.getResources().getXml(configResId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String name = parser.getAttributeValue(null, "name");
                    if ("screenName".equals(tag) && name != null) {
                        screenNames.put(name, parser.nextText().trim());
                    } else if ("string".equals(tag) && "ga_trackingId".equals(name)) {
                        trackingId = parser.nextText().trim();
                    } else if ("bool".equals(tag) && "ga_autoActivityTracking".equals(name)) {
                        autoActivityTracking = Boolean.parseBoolean(parser.nextText().trim());
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable tracker configuration "
                    + mContext.getResources().getResourceEntryName(configResId), e);
        } finally {
            parser.close();
        }

        Tracker tracker = new Tracker(this, trackingId, screenNames);
        tracker.enableAutoActivityTracking(autoActivityTracking);
        return tracker;
    }

    void setAutoActivityTracking(Tracker tracker, boolean enabled) {
        if (enabled) {
            mAutoTrackers.add(tracker);
        } else {
            mAutoTrackers.remove(tracker);
        }
    }

    private class ActivityStartListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            for (Tracker tracker : mAutoTrackers) {
                tracker.sendActivityScreenView(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
