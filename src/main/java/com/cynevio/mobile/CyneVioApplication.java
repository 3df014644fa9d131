package com.cynevio.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cynevio.mobile.activity.LoginActivity;
import com.cynevio.mobile.data.DatabaseOpenHelper;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.SyncAlarmService;
import com.cynevio.mobile.di.component.DaggerDependencyInjector;
import com.cynevio.mobile.di.component.DependencyInjector;
import com.cynevio.mobile.di.module.AppModule;
import com.cynevio.mobile.di.module.ManagersModule;
import com.cynevio.mobile.misc.AcraSenderFactory;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.DeviceInfo;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Application class. Sets up crash reporting, the database, dependency injection and sync scheduling,
 * and gives other classes access to the application level context.
 */
@ReportsCrashes(
        formUri = "",
        excludeMatchingSharedPreferencesKeys = {"pref_authorization_token"},
        customReportContent = {ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
                ReportField.REPORT_ID, ReportField.BUILD, ReportField.STACK_TRACE, ReportField.LOGCAT,
                ReportField.SHARED_PREFERENCES, ReportField.CUSTOM_DATA},
        logcatArguments = { "-t", "200", "-v", "threadtime", "HHZ:D:", "*:S" },

        // Use custom sender to attach our log file
        reportSenderFactoryClasses = { AcraSenderFactory.class }
        )
public class CyneVioApplication extends Application {

    private static final String TAG = LogUtils.makeLogTag(CyneVioApplication.class);
    //--------------------------------------------------------------------------------------------------------------------------------

    public static final long SYNC_REPEATING_INTERVAL = 1000 * 60 * 10;// 10 minutes
    //--------------------------------------------------------------------------------------------------------------------------------

    public final static String EXTRA_PROPERTY_ITEM_ID = "extra_property_item_id";
    public final static String EXTRA_SPECIFICATION_ID = "extra_specification_id";
    public final static String EXTRA_PROPERTY_ITEM_SPECIFICATION_VALUE = "extra_property_item_specification_value";

    public static final String ACTION_UNKNOWN_HOST_ERROR = "action_unknown_host_error";
    public static final String ACTION_LOGIN_NEEDED = "action_login_needed";
    public static final String ACTION_PROPERTY_ITEM_SPECIFICATION_INSERTED = "action_property_item_specification_inserted";

    public static final String ACTION_METADATA_SYNC_STARTED = "action_metadata_sync_started";
    public static final String ACTION_METADATA_SYNC_FINISHED = "action_metadata_sync_finished";
    //--------------------------------------------------------------------------------------------------------------------------------

    private static final String PREF_CURRENT_PROPERTY_ID = "pref_current_property_id";
    private static final String PREF_FILE_LOGGING_ENABLED = "pref_file_logging_enabled";
    private static final String PREF_COACHMARKS_DISABLED = "pref_coachmarks_disabled";
    //--------------------------------------------------------------------------------------------------------------------------------

    private static Context mContext;
    private static DatabaseOpenHelper mOpenHelper;

    // NB: needs to be set to the current one when an Activity resumes
    private static Activity mCurrentActivity;

    private static ConnectivityChangedReceiver connectivityChangedReceiver;
    //--------------------------------------------------------------------------------------------------------------------------------

    // Receives app-local broadcasts for login needed and unknown host errors
    private static BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.d(TAG, "Received broadcast for " + action);

            switch(action) {

                case ACTION_LOGIN_NEEDED:
                    if(mCurrentActivity != null) {
                        if(!(mCurrentActivity instanceof LoginActivity) ) {
                            Log.d(TAG, "Starting login activity...");
                            Intent loginIntent = new Intent(getContext(), LoginActivity.class);

                            // Disable email control to ensure only the user's details are used
                            loginIntent.putExtra("extra_disable_changing_email", true);
                            mCurrentActivity.startActivity(loginIntent);
                        }
                    }
                    break;

                case ACTION_UNKNOWN_HOST_ERROR:
                    // Only advise of this if we reckon the device SHOULD be connected to the network
                    if (Utility.gotConnectivity()) {
                        Utility.showToast(mContext, R.string.unknown_host_error);
                    }
                    break;
            }

        }
    };
    //--------------------------------------------------------------------------------------------------------------------------------

    private DependencyInjector mDependencyInjector;
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Called when application is started. Sets up the application level context, services and sync scheduling.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new HHZActivityLifecycleCallbacks());

        // Create receiver for connectivity changed
        connectivityChangedReceiver = new ConnectivityChangedReceiver();

        mContext = this;

        registerConnectivityBroadcast();

        AnalyticHelper.initialize(this);

        // Initialize The Android Crash Reporter to catch any runtimes.
        // Do NOT do this in DEV!
        if (!isDebuggable()) {
            ACRA.init(this);
        }

        // If we're starting off with connectivity then start the connectivity timer
        if (Utility.gotConnectivity()) {

            ConnectivityChangedReceiver.scheduleConnectivityTimer(this);
        }

        // Create database and open helper
        mOpenHelper = new DatabaseOpenHelper(this);
        mOpenHelper.getReadableDatabase();

        // Refresh the status and significance cache if needed
        StatusAndSignificanceUtils.refreshCacheIfNeededAsync();

        // Reset states that would prevent sync processes from working
        PropertiesTableHelper propertiesTableHelper = new PropertiesTableHelper();
        propertiesTableHelper.resetAllShortRetrySyncStatePropertiesToOK();
        propertiesTableHelper.resetAllLongRetrySyncStatePropertiesToOK();
        propertiesTableHelper.resetAllUpgradeNeededSyncStatePropertiesToOK();

        // Request an inspections sync
        CyneVioService.requestSyncInspections();

        mDependencyInjector = generateDIGraph();

        // Start the repeating sync alarm
        startSyncScheduling();
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Generates the DI graph for this app
     * @return The DI graph dependency injector
     */
    private DependencyInjector generateDIGraph() {

        DependencyInjector dependencyInjector =
                DaggerDependencyInjector.builder()
                        .appModule(new AppModule(this))
                        .managersModule(new ManagersModule())
                        .build();

        return dependencyInjector;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Schedules a repeating alarm that starts the sync alarm service.
     */
    private void startSyncScheduling() {

        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, SyncAlarmService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        // Fire every SYNC_REPEATING_INTERVAL, starting one interval after boot time
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SYNC_REPEATING_INTERVAL,
                SYNC_REPEATING_INTERVAL,
                pendingIntent);
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the current valid instance of the database
     *
     * @return The current valid instance of the database
     */
    public static SQLiteDatabase getDatabase() {

        return(mOpenHelper.getWritableDatabase());
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the current valid instance of the database open helper.
     *
     * @return The current valid instance of the database open helper.
     */
    public static DatabaseOpenHelper getOpenHelper() {

        return mOpenHelper;
    }

    /**
     * Recreates the database open helper.
     */
    public static void reInitDatabaseOpenHelper() {

        mOpenHelper = new DatabaseOpenHelper(mContext);
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns application level context.
     *
     * @return Application level context.
     */
    public static Context getContext() {

        return mContext;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns whether the application is running in debug mode
     * @return Whether the application is running in debug mode
     */
    public static boolean isDebuggable() {

        return 0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Sets the id of the property that the activity is working with.
     *
     * @param propertyId The id of the property that is currently being worked with - can be null.
     */
    public static void setCurrentPropertyId(String propertyId) {

        Log.d(TAG, "Setting current property id to " + propertyId);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREF_CURRENT_PROPERTY_ID, propertyId).commit();
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Gets the id of the property that the activity is working with.
     *
     * @return The id of the property that the activity is working with.
     */
    public static String getCurrentPropertyId() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String currentPropertyId = preferences.getString(PREF_CURRENT_PROPERTY_ID, null);

        Log.d(TAG, "Returning current property id " + currentPropertyId);
        return currentPropertyId;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Enables or disables file logging
     *
     * @param enabled Whether file logging is enabled or not.
     */
    public static void setFileLoggingEnabled(boolean enabled) {

        Log.d(TAG, "Setting file logging enabled to " + enabled);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putBoolean(PREF_FILE_LOGGING_ENABLED, enabled).commit();
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Tracks whether file logging is enabled.
     *
     * @return Whether file logging is enabled.
     */
    public static boolean isFileLoggingEnabled() {

        boolean fileLoggingEnabled = false;

        if (mContext == null) {

            Log.e(TAG, "Currently context is null. " + android.util.Log.getStackTraceString(new Exception()));
        } else {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            fileLoggingEnabled = preferences.getBoolean(PREF_FILE_LOGGING_ENABLED, false);
        }

        return fileLoggingEnabled;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Enables or disables coachmarks
     *
     * @param disabled Whether coachmarks are disabled or not.
     */
    public static void setCoachmarksDisabled(boolean disabled) {

        Log.d(TAG, "Setting coachmarks disabled to " + disabled);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putBoolean(PREF_COACHMARKS_DISABLED, disabled).commit();
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Tracks whether coachmarks are disabled.
     * @return Whether coachmarks are disabled.
     */
    public static boolean isCoachmarksDisabled() {

        // Coachmarks are always disabled
        return true;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns an information summary string.
     *
     * @return A string containing the app version, server, logged in user and device id.
     */
    public static String getInfo() {

        return "Version: " + getVersion() + "\nServer: " + APIHelper.getInstance().getServerPath() + "\nUser: " + APIHelper.getInstance().getLastLoginEmail() + "\nDeviceUID: " + DeviceInfo.getDeviceUniqueIdentifier();
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the app version from the manifest.
     *
     * @return The app version
     */
    public static String getVersion() {

        String version;

        try {

            PackageManager pm = mContext.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            Log.e(TAG, e);
            version = "*** Unable to get app version ***";
        }

        return version;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the dependency injector graph
     * @return The dependency injector graph.
     */
    public DependencyInjector getDependencyInjector() {

        return mDependencyInjector;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Registers app local broadcasts.
     */
    private static void registerForLocalBroadcast() {

        Log.d(TAG, "registerForLocalBroadcast()");

        IntentFilter localBroadcastFilter = new IntentFilter();
        localBroadcastFilter.addAction(ACTION_LOGIN_NEEDED);
        localBroadcastFilter.addAction(ACTION_UNKNOWN_HOST_ERROR);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLocalBroadcastReceiver, localBroadcastFilter);
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Registers for connectivity broadcast.
     */
    private static void registerConnectivityBroadcast() {

        Log.d(TAG, "unregisterConnectivityBroadcast()");

        if (mContext != null) {

            mContext.registerReceiver(connectivityChangedReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Unregisters for local broadcasts
     */
    private static void unregisterForLocalBroadcasts() {

        Log.d(TAG, "unregisterForLocalBroadcast()");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLocalBroadcastReceiver);
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * Unregisters for connectivity broadcast.
     */
    private static void unregisterConnectivityBroadcast() {

        Log.d(TAG, "unregisterConnectivityBroadcast()");

        if (mContext != null) {

            mContext.unregisterReceiver(connectivityChangedReceiver);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    private static final class HHZActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.d(TAG, "onActivityCreated: " + activity.getLocalClassName());
        }


        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, "onActivityDestroyed: " + activity.getLocalClassName());
        }


        @Override
        public void onActivityPaused(Activity activity) {

            Log.d(TAG, "onActivityPaused: " + activity.getLocalClassName());
            unregisterForLocalBroadcasts();

            // Clear the current activity as it is no longer in the foreground
            mCurrentActivity = null;
        }


        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed: " + activity.getLocalClassName());

            // Track the activity that is now in the foreground
            mCurrentActivity = activity;

            registerForLocalBroadcast();
        }


        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Log.d(TAG, "onActivitySaveInstanceState: " + activity.getLocalClassName());
        }


        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(TAG, "onActivityStarted: " + activity.getLocalClassName());
        }


        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG, "onActivityStopped: " + activity.getLocalClassName());
        }
    }
}
