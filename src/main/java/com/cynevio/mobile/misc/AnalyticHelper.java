/*
 * Keeps one shared Google Analytics tracker, chosen by the API server path, and sends events
 * through it. initialize must run first, because both tracker builders assert that the
 * GoogleAnalytics instance exists. initialize also registers an instance as a server path
 * observer, so a path change drops the current tracker and builds one for the new path. Until
 * then, sendEvent and getTracker reuse the cached tracker, creating it lazily when it is null.
 */
package com.cynevio.mobile.misc;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cynevio.mobile.R;
import com.cynevio.mobile.net.APIHelper;

import junit.framework.Assert;

public class AnalyticHelper implements APIHelper.ServerPathObserver {

    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    @Override
    public void onServerPathUpdated(String serverPath) {
        stopTracker();
        getTracker(serverPath);
    }

    /**
     * Use this method to send analytic event to Google Analytics
     *
     * @param category Main action
     * @param action   Specify which action of this category
     * @param label    Specify which target of action.
     */
    public static void sendEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * The null check makes repeat calls do nothing, so the observer is registered and the activity
     * names are loaded only once.
     */
    public static synchronized void initialize(Application application) {
        if (sAnalytics == null) {
            sAnalytics = GoogleAnalytics.getInstance(application);
            APIHelper.getInstance().addServerPathObserver(new AnalyticHelper());
            getTracker();
            AnalyticUtils.initialize(application);
        }
    }

    public static synchronized Tracker getTracker() {

        if (sTracker == null) {
            String serverName = APIHelper.getInstance().getServerPath();
            return getTracker(serverName);
        }
        return sTracker;
    }

    private static synchronized Tracker getProductionTracker() {
        if (sTracker == null) {
            Assert.assertNotNull(sAnalytics);
            sTracker = sAnalytics.newTracker(R.xml.production_tracker);
        }
        return sTracker;
    }

    /**
     * Any path other than the exact production URL selects staging, so the comparison is strict: a
     * trailing slash also gives staging. The choice only takes effect while sTracker is null.
     */
    private static Tracker getTracker(String serverName) {
        Tracker tracker;

        if (!serverName.equals("https://reporting.inspections.example")) {
            tracker = getStagingTracker();
        } else {
            tracker = getProductionTracker();
        }
        return tracker;
    }

    private static synchronized Tracker getStagingTracker() {
        if (sTracker == null) {
            Assert.assertNotNull(sAnalytics);
            sTracker = sAnalytics.newTracker(R.xml.staging_tracker);
        }
        return sTracker;
    }

    private static synchronized void stopTracker() {
        sTracker.enableAutoActivityTracking(false);
        sTracker = null;
    }


}
