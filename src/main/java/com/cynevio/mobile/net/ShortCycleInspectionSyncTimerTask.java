package com.cynevio.mobile.net;

import android.content.Context;

import com.cynevio.mobile.ConnectivityChangedReceiver;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.SyncRowProcessor;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.Utility;

import java.util.TimerTask;

/**
 * This TimerTask runs a short retry cycle for inspection (or metadata)
 * syncs.  It will stop retrying after 2 hours of having internet and move
 * the inspection or metadata into 'unrecoverable' mode.
 *
 */
public class ShortCycleInspectionSyncTimerTask extends TimerTask {

    private static final String TAG = LogUtils.makeLogTag(ShortCycleInspectionSyncTimerTask.class);

    /**
     * 120 minutes, or 2 hours, counted in connected time as reported by
     * ConnectivityChangedReceiver, not in wall-clock time.
     */
    private static final int MAX_RETRY_CONNECTION_TIME_MINUTES = 120;

    /**
     * Set at field initialization, so it is ready before the constructor reads the connection time
     * with it.
     */
    private Context mContext = CyneVioApplication.getContext();
    private long mStartedConnectivityTimeMinutes;
    private String mPropertyId;

    /**
     * This constructor will 'arm' the TimerTask by remembering the
     * property ID and the connection time at which the retry cycle started.
     */
    public ShortCycleInspectionSyncTimerTask(String propertyId) {
        mPropertyId = propertyId;
        // The baseline is taken when the task is built, not when it first runs. Any delay before
        // scheduling counts toward the limit.
        mStartedConnectivityTimeMinutes = ConnectivityChangedReceiver.
                                          getConnectionTimeMinutes(mContext);
    }

    /**
     * This method syncs an inspection or the metadata, depending on what
     * was passed in as the property ID when the object was created.  It
     * will retry via a 'short cycle' and if unsuccessful after 2 hours of
     * being connected, it will set the sync status to 'unrecoverable' and
     * log the error.
     */
    @Override
    public void run() {
        Log.d(TAG, "ShortCycleInspectionSyncTimerTask running for "
                   + "property " + mPropertyId);

        PropertiesTableHelper propertiesTableHelper =
                new PropertiesTableHelper();

        // When offline, no time is checked and the task still ends after one pass. The state is
        // reset to OK so the sync can retry on reconnect.
        if (Utility.gotConnectivity()) {
            long currentConnectivityTimeMinutes =
                    ConnectivityChangedReceiver.getConnectionTimeMinutes(mContext);
            long elapsedConnectivityTimeMinutes = (currentConnectivityTimeMinutes -
                                                   mStartedConnectivityTimeMinutes);
            Log.d(TAG, "Elapsed connectivity time: " +
                       elapsedConnectivityTimeMinutes + " minutes");

            // Inclusive bound. For example, started at 30 and now at 150 gives 120, which still
            // retries; only 121 or more gives up.
            if (elapsedConnectivityTimeMinutes
                    <= MAX_RETRY_CONNECTION_TIME_MINUTES) {

                // A null property ID means this task covers the metadata sync rather than an
                // inspection.
                if (mPropertyId != null) {
                    Log.d(TAG, "Setting the sync state back to OK for " +
                               "this inspection so that it can be retried...");
                    propertiesTableHelper.setPropertySyncStateToOK(mPropertyId);
                } else {
                    Log.d(TAG, "Setting metadata sync state back to OK...");
                    PreferencesHelper preferencesHelper =
                            new PreferencesHelper();
                    preferencesHelper.setMetadataSyncStatus("OK");
                }

                Log.d(TAG, "Requesting inspection sync...");
                CyneVioService.requestSyncInspections();
            } else {
                Log.d(TAG, MAX_RETRY_CONNECTION_TIME_MINUTES + " minutes " +
                           "of being connected have passed");

                if (mPropertyId != null) {
                    Log.d(TAG, "Setting inspection sync state to "
                               + "'unrecoverable'.");
                    propertiesTableHelper.
                            setPropertySyncStateToUnrecoverable(mPropertyId,
                                                                null);
                } else {
                    Log.d(TAG, "Setting metadata sync state to "
                               + "'unrecoverable'.");
                    PreferencesHelper preferencesHelper =
                            new PreferencesHelper();
                    preferencesHelper.setMetadataSyncStatus("Unrecoverable");
                }

                APIHelper   apiHelper = APIHelper.getInstance();
                // mPropertyId is passed here even when it is null, as it is in the metadata case.
                String      lastSyncErrorDetails =
                                propertiesTableHelper.
                                getKeyLastSyncErrorDetails(mPropertyId);
                apiHelper.postErrorLog(
                        "Sync state: SHORT-RETRY-TO-UNRECOVERABLE\n",
                        lastSyncErrorDetails);
            }
        } else {
            Log.d(TAG, "Not connected, so not retrying sync.");
            Log.d(TAG, "Setting the sync state back to OK for this " +
                        "inspection so that it can be retried when " +
                        "reconnected...");
            // A null property ID means the metadata sync state is reset instead.
            if (mPropertyId != null) {
                propertiesTableHelper.setPropertySyncStateToOK(mPropertyId);
            } else {
                PreferencesHelper preferencesHelper =
                        new PreferencesHelper();
                preferencesHelper.setMetadataSyncStatus("OK");
            }
        }

        // Make sure to cancel the TimerTask and remove the property from the
        // short cycle retry queue.
        cancel();
        // A cancelled TimerTask can never be scheduled again. Any further retry needs a fresh task
        // from the factory.
        SyncRowProcessor.removeShortCycleRetryTimerTask(mPropertyId);
    }
}
