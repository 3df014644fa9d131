/*
 * Hosts the inspection list screen. It adds the list fragment, and on a selection it either swaps
 * a summary fragment into a side pane or starts a separate summary activity, depending on whether
 * the layout has a summary container. In onCreate it receives a StartAppDataFetcher by injection
 * and binds it to a callback. Each method of that callback posts its work to the UI thread, where
 * it shows or hides progress, prompts for login, refreshes the list, reacts to subscription
 * response codes, or continues a logout. Login runs as a LoginActivity started for a result.
 * Logout asks the fetcher for the unsynced row count and only proceeds once gotSyncRowCount
 * delivers it.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.RegistrationIntentService;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.InspectionSyncTableHelper;
import com.cynevio.mobile.data.MetadataHelper;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.StartAppDataFetcher;
import com.cynevio.mobile.fragment.InspectionListsFragment;
import com.cynevio.mobile.fragment.InspectionSummaryFragment;
import com.cynevio.mobile.fragment.NewInspectionDetailsDialogFragment;
import com.cynevio.mobile.fragment.SelectAddressDialogFragment;
import com.cynevio.mobile.misc.DeviceInfo;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.ProgressDialog;
import com.cynevio.mobile.misc.ProgressDialogManager;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of Inspections. On handsets, the
 * activity presents a list of items, which when touched, lead to a {@link InspectionSummaryActivity}
 * representing item details. On tablets, the activity presents the
 * inspection list and item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of Inspections within an instance of
 * {@link InspectionListsFragment}, progress indication within an instance of
 * {@link ProgressDialog}, Inspection Summary within an instance of
 * {@link InspectionSummaryFragment} etc.
 * <p/>
 * This activity also implements the required {@link InspectionListsFragment.Callbacks}
 * interface to listen for item selections.
 */
public class InspectionListsActivity extends AppCompatActivity implements
        InspectionListsFragment.Callbacks, InspectionSummaryFragment.Callbacks,
        NewInspectionDetailsDialogFragment.Callbacks, SelectAddressDialogFragment.Callbacks {

    private static final String TAG = LogUtils.makeLogTag(InspectionListsActivity.class);

    /**
     * Request code used to start LoginActivity; onActivityResult matches on it to tell the login
     * result apart from all others.
     */
    private static final int REQUEST_CODE_LOGIN = 1;
    /**
     * Passed as the request code of the Play Services error dialog; any result for it falls to the
     * default branch of onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Bundle key under which mIsLoginHide is saved and read back in onCreate.
     */
    private static final String STATE_IS_LOGIN_DISPLAYED = "state_is_login_displayed";

    /**
     * Bundle key for the progress dialog type shown at save time; onCreate treats a null value as
     * no dialog to reopen.
     */
    private static final String STATE_PROGRESS_DIALOG_TAG = "state_progress_dialog_tag";

    /**
     * Opened in a browser by the knowledge base menu item.
     */
    private static final String KNOWLEDGE_BASE_URL = "https://help.example/hc/en-us";

    /**
     * Filled by the application's dependency injector in inject(); it must be set before
     * initDataFetcher or any other use.
     */
    @Inject
    StartAppDataFetcher mDataFetcher;
    /**
     * Holds the single progress dialog; it is created in onCreate before the saved-state branch
     * can show one.
     */
    private ProgressDialogManager mProgressDialogManager;

    /**
     * Non-null only while a reset window is pending; its runnable zeroes the tap count and nulls
     * this field, so the next tap opens a fresh 3000 ms window.
     */
    private Handler mServerUrlEasterEggTapCountResetHandler;
    /**
     * Logo taps counted in the current window; reaching 7 toggles file logging and resets it to 0.
     */
    private int mServerUrlEasterEggTapCount = 0;

    /**
     * Taken from the login result's offline flag, where true makes the list redraw from stored
     * data; logout resets it to false.
     */
    private volatile boolean mIsOfflineLogin;
    /**
     * Saved across recreation; set true when login starts or succeeds and false when the fetcher
     * reports a cleared database.
     */
    private volatile boolean mIsLoginHide = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspection_list);

        // Injection has to happen here, before initDataFetcher and restoreProgressIndicator touch
        // mDataFetcher.
        inject(this);
        // Created before the saved-state branch, because showProgressIndicator below needs it.
        mProgressDialogManager = new ProgressDialogManager();

        setActionBarLogo();

        if (savedInstanceState != null) {
            // Recover login state or restore interrupted progress
            mIsLoginHide = savedInstanceState.getBoolean(STATE_IS_LOGIN_DISPLAYED);
            // A non-null saved type reopens that dialog at once; onResume then replaces it with
            // the fetcher's current task type or hides it.
            ProgressDialog.Type type =
                    (ProgressDialog.Type)savedInstanceState.getSerializable(STATE_PROGRESS_DIALOG_TAG);
            if (type != null) {
                showProgressIndicator(type);
            }
        }

        initDataFetcher();

        // Adds the list fragment only when none exists, so a fragment restored by the fragment
        // manager is not added twice.
        addListFragment();

        // The registration service starts only when Play Services reports success; otherwise
        // checkPlayServices has already shown an error dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private void inject(InspectionListsActivity activity) {
        ((CyneVioApplication)getApplication()).getDependencyInjector().inject(activity);
    }

    private void initDataFetcher() {
        // The callback comes from createFetchCallback and holds this activity; onDestroy swaps it
        // for a dummy so the fetcher drops that reference.
        mDataFetcher.init(this, createFetchCallback());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dismissed while paused; restoreProgressIndicator in onResume shows it
        // again if the fetcher still reports a task.
        mProgressDialogManager.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Need to be sure that data fetcher never reference view
        mDataFetcher.init(getApplicationContext(), StartAppDataFetcher.getDummyCallback());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter metadataSyncFilter = new IntentFilter();
        metadataSyncFilter.addAction("action_metadata_sync_started");
        metadataSyncFilter.addAction("action_metadata_sync_finished");

        // Login opens only when there is no token and the device is online; after that, the dialog
        // is made to match the fetcher's current task.
        displayLogin();
        restoreProgressIndicator();
    }

    /**
     * Makes the dialog follow the fetcher: a non-null task type shows that dialog, and null hides
     * whatever is showing.
     */
    public void restoreProgressIndicator() {
        ProgressDialog.Type type = mDataFetcher.getCurrentTaskType();
        if (type != null) {
            showProgressIndicator(type);
        } else {
            hideProgressIndicator();
        }
    }

    private void addListFragment() {
        final InspectionListsFragment listsFragment = (InspectionListsFragment)
                getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);

        if (listsFragment == null) {
            final InspectionListsFragment _listsFragment = new InspectionListsFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.inspection_lists_container, _listsFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reopen the same dialog type after recreation.
        outState.putSerializable(STATE_PROGRESS_DIALOG_TAG, mProgressDialogManager.getDialogType());
        outState.putBoolean(STATE_IS_LOGIN_DISPLAYED, mIsLoginHide);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request is handled here; every other request code is passed to the
        // superclass.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    mIsLoginHide = true;
                    // data is read without a null check on RESULT_OK; a missing offline flag
                    // counts as false.
                    mIsOfflineLogin = data.getBooleanExtra("extra_offline_login", false);

                    // Login was successful
                    final boolean isLastLoginEmailChanged =
                            data.getBooleanExtra("extra_last_login_email_changed", false);
                    if (isLastLoginEmailChanged) {
                    }

                    // After an offline login the list is redrawn from stored data; the lookup
                    // expects the list fragment to be attached.
                    if (mIsOfflineLogin) {
                        final InspectionListsFragment listsFragment = (InspectionListsFragment)
                                getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);
                        listsFragment.refreshListViews();
                    }

                    // Inspections are fetched after login only when the metadata helper reports
                    // that an update is needed.
                    if (MetadataHelper.getInstance(this).updateNeeded()) {
                        fetchInspections();
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Login was cancelled by the user
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Returns the superclass result after adding the dashboard items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checkable item shows the stored coachmark setting, and the email-logs item is
        // visible only while file logging is on, so the logo-tap toggle takes effect the next time
        // the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.action_disable_coachmarks);
        menuItem.setChecked(CyneVioApplication.isCoachmarksDisabled());
        menu.findItem(R.id.action_email_log_files).setVisible(CyneVioApplication.isFileLoggingEnabled());
        super.onPrepareOptionsMenu(menu);
        // Always returns true so the menu is shown whatever the superclass returns.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // true marks the item as handled; only some branches overwrite it with the superclass
        // result.
        boolean result = true;

        int id = item.getItemId();

        switch (id) {
            // TODO: implement "Update from ISN" option
            case R.id.action_update_from_isn:
            // These three items fall through to share the same toast.
            case R.id.action_statistics:
            case R.id.action_contacts:
                Utility.showToast(this, "Not Implemented");
                break;

            case R.id.action_settings:
                displaySettings();
                break;

            case R.id.action_refresh_inspection_data:
                // Fetches only when online and shows a toast otherwise; either way the superclass
                // result is what gets returned.
                if (Utility.gotConnectivity()) {
                    fetchInspections();
                } else {
                    Utility.showToast(this, getResources().getString(R.string.no_data_connection));
                }
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_disable_coachmarks:
                // The check state is flipped first, then the new state is stored.
                item.setChecked(!item.isChecked());
                CyneVioApplication.setCoachmarksDisabled(item.isChecked());
                break;

            case R.id.action_email_log_files:
                emailLogFiles();
                break;

            case R.id.action_knowledge_base:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KNOWLEDGE_BASE_URL));
                startActivity(browserIntent);
                break;

            case R.id.action_about:
                Utility.showAlert(this, getResources().getString(R.string.about), CyneVioApplication.getInfo());
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_webview_test:
                Intent i = new Intent(this, WebViewTesterActivity.class);
                startActivity(i);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_refresh_metadata:
                if (Utility.gotConnectivity()) {
                    // The dialog opens on the UI thread, AsyncWorkManager runs the metadata
                    // update, and the result callback ignores the result value and only hides the
                    // dialog.
                    showProgressIndicator(ProgressDialog.Type.PULL_FROM_SERVER);
                    AsyncWorkManager.withResults()
                            .setAsyncWork(() -> MetadataHelper.getInstance(this).updateAllData())
                            .setAsyncResult(asyncResult -> hideProgressIndicator())
                            .build();
                } else {
                    Utility.showToast(this, getResources().getString(R.string.no_data_connection));
                }
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_logout:
                // Starts the logout flow, whose outcome is decided later in checkBeforeLogout.
                logout();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds a multi-attachment send intent with app and device info as the body and the log files
     * as attachments, then offers an app chooser.
     */
    private void emailLogFiles() {

        Log.d(TAG, "Preparing to email log files...");

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // The message/rfc822 type restricts the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[] {"mobile@company.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Android Log Files");
        emailIntent.putExtra(Intent.EXTRA_TEXT, CyneVioApplication.getInfo() + "\n"
                + DeviceInfo.getInfo(this));
        // The files returned by Log.getLogFilesForEmailing go under EXTRA_STREAM as a parcelable
        // list.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, Log.getLogFilesForEmailing());

        // If no activity can take the chooser intent, a toast is shown instead of letting the
        // exception escape.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
        } catch (android.content.ActivityNotFoundException ex) {
            Utility.showToast(this, "There are no email clients installed.");
        }
    }

    /**
     * Replaces the action bar title with a custom logo view; nothing happens when there is no
     * support action bar.
     */
    private void setActionBarLogo() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // Inflated with no parent, since the action bar attaches it through setCustomView
            // below.
            View logoView = getLayoutInflater().inflate(R.layout.actionbar_logo, null);

            View logo = logoView.findViewById(R.id.logo);
            // Tapping the logo seven times within the reset delay toggles file logging
            logo.setOnClickListener((v) -> {
                // The first tap of a window schedules the reset for 3000 ms later; further taps
                // inside that window only increment the count.
                if (mServerUrlEasterEggTapCountResetHandler == null) {
                    mServerUrlEasterEggTapCountResetHandler = new Handler();

                    mServerUrlEasterEggTapCountResetHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Running mServerUrlEasterEggTapCountResetHandler...");
                            mServerUrlEasterEggTapCount = 0;
                            mServerUrlEasterEggTapCountResetHandler = null;
                        }
                    }, 3000);
                }

                ++mServerUrlEasterEggTapCount;
                Log.d(TAG, "mServerUrlEasterEggTapCount = " + mServerUrlEasterEggTapCount);

                // For example, seven taps within 2.5 s bring the count to 7, which resets it to 0
                // and toggles logging; the pending reset still fires afterwards and clears the
                // handler. Six taps followed by a pause just reset to 0.
                if (mServerUrlEasterEggTapCount >= 7) {
                    mServerUrlEasterEggTapCount = 0;

                    String toastMsg;
                    if (CyneVioApplication.isFileLoggingEnabled()) {
                        CyneVioApplication.setFileLoggingEnabled(false);
                        toastMsg = "File logging has been disabled.";
                    } else {
                        CyneVioApplication.setFileLoggingEnabled(true);
                        toastMsg = "File logging has been enabled.";
                    }
                    Utility.showToast(this, toastMsg);
                }
            });
            actionBar.setCustomView(logoView);
        }
    }

    /**
     * Starts login only when no token is held and the device is online; offline with no token,
     * nothing happens.
     */
    public void displayLogin() {
        if (APIHelper.getInstance().getAuthorizationToken() == null
                && Utility.gotConnectivity()) {
            final Intent i = new Intent(this, LoginActivity.class);
            startActivityForResult(i, REQUEST_CODE_LOGIN);
            mIsLoginHide = true;
        }
    }

    /**
     * Starts login with no token or connectivity check; the fetch callback uses this when offline.
     */
    public void forceDisplayLogin() {
        final Intent i = new Intent(this, LoginActivity.class);
        startActivityForResult(i, REQUEST_CODE_LOGIN);
        mIsLoginHide = true;
    }

    /**
     * Settings open only while online; otherwise an alert explains why they are unavailable.
     */
    private void displaySettings() {
        // Don't let the user access online settings when there isnt any connectivity
        if (Utility.gotConnectivity()) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        } else {
            Utility.showAlert(this, getString(R.string.title_no_data_connection),
                    getString(R.string.message_settings_no_data_connection));
        }
    }

    /**
     * Copies the database and then asks the fetcher for the unsynced row count. Logout continues
     * only when the fetcher calls gotSyncRowCount, which runs checkBeforeLogout on the UI thread.
     */
    private void logout() {
        mIsOfflineLogin = false;
        CyneVioApplication.getOpenHelper().copyDatabase();
        mDataFetcher.getSyncRowCount();
    }

    /**
     * With more than 0 rows the user chooses: yes logs out anyway and no fetches inspections
     * instead. Zero or a negative count logs out at once.
     */
    public void checkBeforeLogout(long syncRows) {
        // Check if there any un-synced Inspections
        // Unprocessed Rows: If any, display a dialog & give user the choice of syncing before logging out.
        if (syncRows > 0) {
            new AlertDialog.Builder(InspectionListsActivity.this)
                    .setTitle(R.string.logout_sync_rows_pending_title)
                    .setMessage(R.string.logout_sync_rows_pending_confirmation)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> doLogout())
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        // Else sync with server instead of logging out
                        fetchInspections();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            doLogout();
        }
    }

    /**
     * The list is cleared first. The fetcher's clear is then posted 20 ms later on the content
     * view, so it runs after this call returns on the UI thread.
     */
    private void doLogout() {
        clearUI();
        findViewById(android.R.id.content).postDelayed(() -> {
            mDataFetcher.clear();
        }, 20);
    }

    /**
     * Empties the list views and expects the list fragment to be present.
     */
    private void clearUI() {
        final InspectionListsFragment listsFragment = (InspectionListsFragment)
                getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);
        listsFragment.clearListViews();
    }

    /**
     * On a new thread, deletes the property and sync rows through clearInspectionData, then all
     * metadata and its shared preferences, in that order.
     */
    private void clearDataOnSessionEnds() {

        // Clear inspection data and metadata on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearInspectionData();
                MetadataHelper.getInstance(InspectionListsActivity.this).deleteAllData();
                MetadataHelper.getInstance(InspectionListsActivity.this).clearSharedPreferences();
            }
        }).start();
    }

    /**
     * Callback method from {@link InspectionListsFragment.Callbacks}
     * indicating that the item with the given propertyId was selected.
     */
    @Override
    public void onItemSelected(String propertyId) {

        // Store the Current Property Id in the singleton
        CyneVioApplication.setCurrentPropertyId(propertyId);

        if (isTwoPane()) {

            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            // Both the summary fragment and the summary activity receive the id under the key
            // property_id.
            arguments.putString("property_id", propertyId);
            InspectionSummaryFragment fragment = new InspectionSummaryFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.inspection_summary_container, fragment).commit();

        } else {

            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, InspectionSummaryActivity.class);
            detailIntent.putExtra("property_id", propertyId);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onInspectionCancelled(String propertyId) {
        final InspectionListsFragment listsFragment = (InspectionListsFragment)
                getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);

        listsFragment.refreshListViews();

        Fragment summaryFragment = getSupportFragmentManager().findFragmentById(R.id.inspection_summary_container);
        if (summaryFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(summaryFragment).commit();
        }
    }

    @Override
    public void showProgressIndicator(ProgressDialog.Type type) {
        Log.d(TAG, "ProgressIndicator show() for " + type);

        // Any open dialog is closed first so that only one is ever shown.
        hideProgressIndicator();

        mProgressDialogManager.createDialog(this, type).show();
    }

    @Override
    public void hideProgressIndicator() {
        Log.d(TAG, "ProgressIndicator dismiss()");
        mProgressDialogManager.close();
    }

    @Override
    public void onNewInspectionDetailsDialogOKButtonClicked(JSONObject data) {

        final InspectionListsFragment listsFragment = (InspectionListsFragment)
                getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);

        listsFragment.addInspection(data);
    }

    @Override
    public boolean isTwoPane() {
        return findViewById(R.id.inspection_summary_container) != null;
    }

    /**
     * Method to display AlertDialog to provide a new Server Path
     */
    private void displayServerPathDialog() {

        // Prompts for a server path in an edit box pre-filled with the current path; OK stores the
        // new value.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("Server Path");

        // Setting Dialog Message
        alertDialog.setMessage("Enter the server path");

        final APIHelper apiHelper = APIHelper.getInstance();

        // Edit Text
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setText(apiHelper.getServerPath());

        alertDialog.setView(input);

        // On pressing OK button
        alertDialog.setPositiveButton("OK", (dialog, which) -> {

            // Strips one trailing slash: "host/api/" becomes "host/api", and "host/api//" becomes
            // "host/api/".
            String serverPath = input.getText().toString().replaceAll("/$", "");

            // A changed path ends the session. The token is cleared, local data is wiped in the
            // background, and login is started, all before the new path is stored below.
            if (!apiHelper.getServerPath().equals(serverPath)) {
                apiHelper.setAuthorizationToken(null);
                clearDataOnSessionEnds();
                displayLogin();
            }

            // An empty entry stores null instead of an empty path.
            if (serverPath.length() > 0) {
                apiHelper.setServerPath(serverPath);
            } else {
                apiHelper.setServerPath(null);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * A method to clear the inspections data
     */
    private void clearInspectionData() {

        // Deletes every property row, redraws the list and removes any summary pane, then deletes
        // every sync row.
        final PropertiesTableHelper propertiesTableHelper = new PropertiesTableHelper();
        propertiesTableHelper.deleteAll();

        final InspectionListsFragment listsFragment = (InspectionListsFragment)
                getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);
        if (listsFragment != null) {
            listsFragment.refreshListViews();
        }

        Fragment summaryFragment = getSupportFragmentManager().findFragmentById(R.id.inspection_summary_container);
        if (summaryFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(summaryFragment).commitAllowingStateLoss();
        }

        final InspectionSyncTableHelper inspectionSyncTableHelper = new InspectionSyncTableHelper();
        inspectionSyncTableHelper.deleteAll();
    }

    /**
     * Asks the list fragment to fetch the inspections from the server
     */
    private void fetchInspections() {

        // Delegates to the list fragment, which is expected to be attached.
        final InspectionListsFragment listsFragment = (InspectionListsFragment)
                getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);
        listsFragment.fetchInspections();
    }

    /**
     * The update button opens the store's details page for this app's package name; dismiss closes
     * the dialog and shows a follow-up alert.
     */
    public void showClientUpdateNeededDialog() {
        Log.d(TAG, "showClientUpdateNeededDialog()");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.app_update_needed_dialog_title);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.app_update_needed_dialog_message);

        // Setting Positive "Update" Button
        alertDialog.setPositiveButton(R.string.app_update_needed_update_button_text, (dialog, which) -> {
            Log.d(TAG, "showClientUpdateNeededDialog(), 'Update' button clicked.");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
            startActivity(intent);
        });

        // Setting Negative "Dismiss" Button
        alertDialog.setNegativeButton(R.string.app_update_needed_dismiss_button_text, (dialog, which) -> {
            Log.d(TAG, "showClientUpdateNeededDialog(), 'Dismiss' button clicked.");

            dialog.cancel();

            Utility.showAlert(this,
                    getString(R.string.app_update_dismissed_dialog_title),
                    getString(R.string.app_update_dismissed_dialog_message));
        });

        alertDialog.show();
    }

    public void showClientSubscriptionExpiredDialog() {
        Log.d(TAG, "showClientSubscriptionExpiredDialog()");

        // The dialog cannot be cancelled, so only the OK button closes it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.user_subscription_expired_dialog_title)
                .setMessage(R.string.user_subscription_expired_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Log.d(TAG, "showClientSubscriptionExpiredDialog(), 'OK' button clicked.");

                    dialog.cancel();
                }).show();
    }

    @Override
    public void onSelectAddressDialogOKButtonClicked(JSONObject address,
                                                     JSONObject postPropertiesRequestJSON) {
        // With an address, its fullAddress is copied into the request under "address" and the
        // inspection is added. With null, the details dialog reopens with the same request. A
        // missing fullAddress key throws JSONException, which is only logged.
        try {
            if (address != null) {
                Log.d(TAG, "Selected address: " + address.toString());
                String fullAddress = address.getString("fullAddress");
                postPropertiesRequestJSON.put("address", fullAddress);
                InspectionListsFragment listsFragment = (InspectionListsFragment)
                        getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);
                listsFragment.addInspection(postPropertiesRequestJSON);
            } else {
                Log.d(TAG, "No address selected");
                NewInspectionDetailsDialogFragment d =
                        NewInspectionDetailsDialogFragment.newInstance(postPropertiesRequestJSON);
                d.show(getSupportFragmentManager(), "new_inspection_details_dialog");
            }
        } catch (JSONException e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Method to check if the device supports Google Play Services or not.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A resolvable error shows the Play Services dialog, an
        // unresolvable one finishes the activity, and both return false.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Every method posts its work with runOnUiThread, so the fetcher can call them from any
     * thread.
     */
    @NonNull
    private StartAppDataFetcher.FetchCallback createFetchCallback() {
        return new StartAppDataFetcher.FetchCallback() {
            @Override
            public void showProgress(boolean needToShow, ProgressDialog.Type type) {
                InspectionListsActivity.this.runOnUiThread(() -> {
                    if (needToShow) {
                        showProgressIndicator(type);
                    } else {
                        hideProgressIndicator();
                    }
                });
            }

            @Override
            public void showLogin() {
                InspectionListsActivity.this.runOnUiThread(() -> {
                    // The token is cleared so that displayLogin's null-token check passes.
                    // Offline, displayLogin would do nothing, so login is forced instead.
                    APIHelper.getInstance().setAuthorizationToken(null);
                    // Offline, displayLogin would do nothing, so login is forced instead.
                    if (Utility.gotConnectivity()) {
                        displayLogin();
                    } else {
                        forceDisplayLogin();
                    }
                });

            }

            @Override
            public void gotSyncRowCount(long syncRowsCount) {
                // Continues the logout started in logout() with the count the fetcher found.
                InspectionListsActivity.this.runOnUiThread(() ->
                        checkBeforeLogout(syncRowsCount));
            }

            @Override
            public void updateUI() {
                InspectionListsActivity.this.runOnUiThread(() -> {
                    // Redraws the list from stored data; expects the list fragment to be attached.
                    InspectionListsFragment listsFragment = (InspectionListsFragment)
                            getSupportFragmentManager().findFragmentById(R.id.inspection_lists_container);
                    listsFragment.refreshListViews();
                });
            }

            @Override
            public void gotSubscription(APIResponse subscription) {
                InspectionListsActivity.this.runOnUiThread(() -> {
                    // 405: app client update required, 403: user subscription expired
                    if (subscription.getResponseCode() == 405) {
                        showClientUpdateNeededDialog();
                    } else if (subscription.getResponseCode() == 403) {
                        showClientSubscriptionExpiredDialog();
                    }
                });
            }

            @Override
            public void onClear() {
                InspectionListsActivity.this.runOnUiThread(() -> {
                    Log.d(TAG, "Handle on DB cleared callback");
                    // Marks the login state false once the fetcher reports its data cleared, as
                    // after doLogout.
                    mIsLoginHide = false;
                });
            }
        };
    }
}
