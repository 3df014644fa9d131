/*
 * Receives push messages and routes each one by its "action" string to a handler: resetting sync
 * or forcing a full sync for one property, showing an update notification that links to this app's
 * store page, or running SQL carried in the message against the app database. Messages with no
 * data, no action or an unknown action are only logged. A sync reset sets the property's sync
 * state and the metadata sync status to OK, then asks the inspections service to sync.
 */
package com.cynevio.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cynevio.mobile.data.GenericSqlManager;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.SyncManager;
import com.cynevio.mobile.data.SyncState;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogEntries;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.logentries.logger.AndroidLogger;

/**
 * Receives GCM push messages.
 */
public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    private static final String TAG = LogUtils.makeLogTag(GcmListenerService.class);
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d(TAG, "onMessageReceived(), from: " + from + ", data: " + data);

        // If the bundle is null, the message is only logged and nothing else happens.
        if (data != null) {

            String action = data.getString("action");
            Log.d(TAG, "onMessageReceived(), action: " + action);

            // getString returns null when the key is absent, and a switch on a null String throws
            // NullPointerException, so this check keeps such messages from failing.
            if (action != null) {

                switch (action) {

                    // Both property actions share one handler. It reads the "property" key and
                    // then switches on the same action string a second time.
                    case "reset-sync":
                    case "force-full-sync":
                        handlePropertySpecificAction(action, data);
                        break;

                    case "notify-client-update":
                        handleClientUpdateNotification(data);
                        break;

                    case "execute-sql":
                        handleExecuteSql(data);
                        break;

                    default:
                        Log.w(TAG, "Unknown action: " + action);
                        break;
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Handles a property-specific action that has been received from the server.
     *
     * @param action The action to execute.
     * @param data The data bundle containing any action-related parameters.
     */
    private void handlePropertySpecificAction(String action, Bundle data) {

        String propertyId = data.getString("property");

        // Without a property id neither action runs. Only a warning is logged, so the message is
        // dropped.
        if (propertyId == null) {

            Log.w(TAG, "'property' value not specified!");

        } else {

            switch (action) {

                case "reset-sync":
                    Log.d(TAG, "reset-sync for property: " + propertyId);
                    resetInspectionSync(propertyId);
                    break;

                case "force-full-sync":
                    Log.d(TAG, "force-full-sync for property: " + propertyId);
                    SyncManager.forceFullPropertySync(propertyId);
                    break;

                default:
                    Log.w(TAG, "Received unknown action '" + action + "' for property: " + propertyId);
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Notifies that this mobile client must be updated
     *
     * @param data The message data bundle.
     */
    private void handleClientUpdateNotification(Bundle data) {

        String message = data.getString("body");
        String title = data.getString("title");

        // The market: URI opens the store listing for this app's own package name. The pending
        // intent uses request code 0 and no flags.
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        PendingIntent playStorePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, playStoreIntent, 0);

        // Title and body may be null if the message lacks those keys. The notification is still
        // built with them as they are.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setColor(getResources().getColor(R.color.hhz_color2))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setAutoCancel(true);
        builder.setContentIntent(playStorePendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at 0, so a new update notification replaces one still
        // showing instead of adding a second.
        notificationManager.notify(0, builder.build());
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Resets the inspection sync on the given property and restarts the sync service.
     *
     * @param propertyId The id of the property to be reset.
     */
    private void resetInspectionSync(String propertyId) {

        // Reset the property's sync state to OK
        PropertiesTableHelper pth = new PropertiesTableHelper();
        // The previous state is read only for the log line. The reset to OK happens whatever the
        // state was.
        SyncState syncState = pth.getSyncState(propertyId);

        Log.d(TAG, "Resetting inspection sync state from '" + syncState + "' to 'OK'");
        pth.setPropertySyncStateToOK(propertyId);

        // Also reset the metadata sync state to OK
        PreferencesHelper prefs = new PreferencesHelper();
        String metadataSyncStatus = prefs.getMetadataSyncStatus();

        Log.d(TAG, "Resetting metadata sync state from '" + metadataSyncStatus + "' to 'OK'");
        // The metadata sync status is kept as a plain string, and this stores the literal "OK".
        prefs.setMetadataSyncStatus("OK");

        // And start the Home Hub Zone service...
        CyneVioService.requestSyncInspections();
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Executes SQL included in push message.
     *
     * @param data The message data bundle.
     */
    private void handleExecuteSql(Bundle data) {

        Log.d(TAG, "handleExecuteSql()");
        String sql = data.getString("sql");
        String requestId = data.getString("requestId");
        Log.d(TAG, "sql: " + sql);
        Log.d(TAG, "requestId: " + requestId);

        AndroidLogger logentriesLogger = LogEntries.getLogger();

        // Null and empty SQL are both refused. The error also goes to the remote logger when one
        // exists, prefixed with the request id if given, for example requestId="42" followed by
        // the message.
        if ((sql == null) || (sql.length() <= 0)) {

            Log.e(TAG, "execute-sql push message received with no SQL.");
            if (logentriesLogger != null) {
                logentriesLogger.log((requestId != null ? "requestId=\"" + requestId + "\" " : "") + "execute-sql push message received with no SQL.");
            }
        } else {

            // Execute the SQL
            GenericSqlManager sqlManager = new GenericSqlManager(CyneVioApplication.getDatabase(), logentriesLogger);
            // The writable database and the logger, which may be null, go to GenericSqlManager,
            // which is handed the SQL and the request id (also possibly null).
            sqlManager.execute(sql, requestId);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

}
