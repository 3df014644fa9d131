package com.cynevio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.Utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Connectivity changed receiver is responsible for receiving a broadcast when connectivity changes.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    private static final String PREF_MINUTES_CONNECTED = "pref_minutes_connected";

    private static Timer mConnectivityTimer;
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Receives broadcasted intent and handles it.
     *
     * @param context The context in which the receiver is running.
     *
     * @param intent The intent being broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String broadcastAction = intent.getAction();

        // Handle the connectivity changed broadcast
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(broadcastAction)) {

            if (Utility.gotConnectivity()) {

                // Start a timer to count how long we're connected for and request an inspections sync
                scheduleConnectivityTimer(context);

                CyneVioService.requestSyncInspections();

            } else {

                // Cancel the connectivity timer as we've lost signal
                cancelConnectivityTimer();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the total number of minutes of connectivity counted so far.
     *
     * @param context The context to get the default shared preferences from.
     *
     * @return The total number of minutes of connectivity counted so far.
     */
    public static long getConnectionTimeMinutes(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(PREF_MINUTES_CONNECTED, 0);
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Starts a timer that will update the number of minutes we've been connected to the network.
     *
     * @param context The context to get the shared preferences from.
     */
    public static void scheduleConnectivityTimer(Context context) {

        Log.d("Scheduling connectivity timer");

        // Cancel any previous timer so that only one timer counts the minutes
        if (mConnectivityTimer != null) {
            mConnectivityTimer.cancel();
        }

        // Increment the connected minutes count once every minute
        mConnectivityTimer = new Timer();
        mConnectivityTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                long minuteCount = preferences.getLong(PREF_MINUTES_CONNECTED, 0);
                minuteCount++;

                preferences.edit().putLong(PREF_MINUTES_CONNECTED, minuteCount).commit();
            }

        }, 60000, 60000);
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Cancels the current connectivity timer, which stops counting connected minutes.
     */
    private void cancelConnectivityTimer() {

        if (mConnectivityTimer != null) {

            mConnectivityTimer.cancel();
            mConnectivityTimer.purge();
            mConnectivityTimer = null;
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------
}
