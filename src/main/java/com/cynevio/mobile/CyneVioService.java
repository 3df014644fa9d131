package com.cynevio.mobile;

import android.app.IntentService;
import android.content.Intent;

import com.cynevio.mobile.data.SyncFlowsManager;
import com.cynevio.mobile.data.SyncManager;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import javax.inject.Inject;

/**
 * This service can be started from an alarm (or any other sort of start) to initiate the syncing of inspections
 * to the server. If syncing is already underway then it will not start again as we only ever want to kick off one
 * inspection sync at a time.
 */
public class CyneVioService extends IntentService {

    /*
     * Static.
     */
    //------------------------------------------------------------------------------------------------------------------------------------

    private static final String TAG = LogUtils.makeLogTag(CyneVioService.class);

    private static final String ACTION_SYNC_INSPECTIONS = "com.cynevio.mobile.service.action.SYNC_INSPECTIONS";

    private static boolean mIsSyncingInspections = false;
    private static final Object mSyncInspectionsLock = new Object();
    //------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Starts an intent service on this service to sync inspections up to the server, provided we
     * currently have connectivity. If this is not the case, then it will not be started and so this
     * service will not run!
     */
    public static void requestSyncInspections() {

        Log.d(TAG, "requestSyncInspections()");

        boolean gotConnectivity = Utility.gotConnectivity();

        if (gotConnectivity) {

            Log.d(TAG, "Got connectivity so requesting inspections sync...");

            // Log the amount of time we've been connected for
            long connectionTimeMinutes = ConnectivityChangedReceiver.getConnectionTimeMinutes(CyneVioApplication.getContext());
            Log.d(TAG, "Been connected for " + connectionTimeMinutes + " minutes.");

            // If we're already syncing, don't start the service again
            synchronized (mSyncInspectionsLock) {

                if (mIsSyncingInspections) {

                    Log.d(TAG, "Sync is currently running, so not starting again.");
                    return;
                }
            }

            Intent syncInspectionsIntent = new Intent(CyneVioApplication.getContext(), CyneVioService.class);
            syncInspectionsIntent.setAction(ACTION_SYNC_INSPECTIONS);
            CyneVioApplication.getContext().startService(syncInspectionsIntent);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    @Inject
    SyncFlowsManager mSyncFlowsManager;
    //------------------------------------------------------------------------------------------------------------------------------------

    /**
     * No args constructor...
     */
    public CyneVioService() {

        super("CyneVioService");
    }
    //------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Called when the intent service is started to process the action.
     *
     * @param intent The intent that was passed in by the calling code
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "onHandleIntent: " + intent);

        if (intent != null) {

            final String action = intent.getAction();

            Log.d(TAG, "action: " + action);

            switch(action) {

                case ACTION_SYNC_INSPECTIONS:
                    handleActionSyncInspections();
                    break;

                default:
                    Log.w(TAG, "Unknown action: " + action);
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Called when the service is created. Does dependency injection.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        inject(this);
    }

    /**
     * Injects managers into this service.
     * @param cyneVioService The service to inject.
     */
    private void inject(CyneVioService cyneVioService) {

        ((CyneVioApplication)(this.getApplication())).getDependencyInjector().inject(cyneVioService);
    }

    /**
     * Initiates the sync of completed inspections to the server.
     */
    private void handleActionSyncInspections() {

        Log.d(TAG, "handleActionSyncInspections()");

        // Flag the sync as running so that other requests can check it
        synchronized (CyneVioService.mSyncInspectionsLock) {

            mIsSyncingInspections = true;
        }

        try {

            // Start the sync process going
            SyncManager.getInstance().sync(mSyncFlowsManager);

        } catch (Exception e) {

            Log.e(TAG, e);

        } finally {

            // Need to make sure we reset the flag in all cases
            synchronized (CyneVioService.mSyncInspectionsLock) {

                mIsSyncingInspections = false;
            }
        }
    }
}
