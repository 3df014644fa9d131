/*
 * Shows two lists of properties read from the local database: those whose inspection has started,
 * newest first, and those only scheduled, oldest first. Each list is fed by its own cursor loader,
 * and the loader ID picks the status and the sort order. On each resume the injected fetcher
 * checks the client subscription and downloads data, unless a property post is still running.
 * Adding an inspection runs a location permission check, then a GET that probes the server, then
 * AddInspectionActivity; the address and time it returns are POSTed, and the response code decides
 * what the user sees next.
 */
package com.cynevio.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.AddInspectionActivity;
import com.cynevio.mobile.activity.PastInspectionsListActivity;
import com.cynevio.mobile.adapter.InspectionListAdapter;
import com.cynevio.mobile.data.InspectionStatusesTableHelper;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.StartAppDataFetcher;
import com.cynevio.mobile.domain.Property;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.NeedLocationPermissionDelegate;
import com.cynevio.mobile.misc.ProgressDialog;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.util.Arrays;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates InspectionListsFragmentPermissionsDispatcher from this
 * annotation, and the generated class calls the annotated methods below, so those methods must
 * stay non-private.
 */
@RuntimePermissions
public class InspectionListsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(InspectionListsFragment.class);
    /**
     * Bundle keys under which onSaveInstanceState stores the selected row and the list that holds
     * it, so onCreateView can restore them.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String STATE_ACTIVATED_LISTVIEW = "activated_listview";
    private static final String PROPERTY_ID_NO_MLS_FOUND =
            "property_id_no_mls_found";

    /**
     * Loader IDs are also the switch keys in onCreateLoader, onLoadFinished and onLoaderReset, so
     * the three methods must agree on them.
     */
    private static final int OPEN_INSPECTIONS_CURSOR_LOADER_ID = 0;
    private static final int SCHEDULED_INSPECTIONS_CURSOR_LOADER_ID = 1;

    /**
     * Values stored in mActivatedListView to say which list holds the selection; -1 means no list
     * has been selected yet.
     */
    private static final int LIST_VIEW_OPEN_INSPECTIONS = 0;
    private static final int LIST_VIEW_SCHEDULED_INSPECTIONS = 1;

    /**
     * Matched in onActivityResult to recognise the result of AddInspectionActivity started by
     * ContactServerTask.
     */
    private static final int REQUEST_CODE_ADD_INSPECTION = 1;

    private ListView mOpenInspectionsListView;
    private ListView mScheduledInspectionsListView;
    private Button mAddInspectionButton;
    private Button mPastInspectionsButton;
    private InspectionListAdapter mOpenInspectionsAdapter;
    private InspectionListAdapter mScheduledInspectionsAdapter;

    /**
     * Kept so onPause can cancel the server probe while it is still in flight.
     */
    private ContactServerTask mContactServerTask;
    /**
     * Because the fragment is retained, this task reference survives activity recreation, and its
     * isRunning() flag is used to show the progress indicator again and to hold back
     * fetchInspections during a post.
     */
    private PostPropertiesTask mPostPropertiesTask;
    private NeedLocationPermissionDelegate mLocationPermissionDelegate;

    /**
     * Starts as the no-op callbacks, is replaced by the host activity in onAttach and is reset in
     * onDetach, so calls made while detached reach no activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Current selection, written by the click handlers and setActivatedListViewItem and persisted
     * in onSaveInstanceState.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private int mActivatedListView = -1;

    /**
     * Filled by inject() in onCreate; onResume relies on it, so injection has to happen before the
     * first resume.
     */
    @Inject StartAppDataFetcher mStartAppDataFetcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its fields across configuration changes and onCreate is not
        // run again on recreation, so injection and the permission delegate are set up once per
        // instance.
        setRetainInstance(true);
        inject(this);
        mLocationPermissionDelegate = new NeedLocationPermissionDelegate();
    }

    /**
     * Needs an attached activity whose application is a CyneVioApplication; any other application
     * class makes the cast throw.
     */
    private void inject(InspectionListsFragment f) {
        ((CyneVioApplication) getActivity().getApplication()).getDependencyInjector().inject(f);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Callbacks fails fast here, not later at the first
        // callback.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // After recreation the new activity does not know a post is in progress, so the indicator
        // is shown again while the retained task is still running.
        if (mPostPropertiesTask != null && mPostPropertiesTask.isRunning()) {
            mCallbacks.showProgressIndicator(ProgressDialog.Type.PULL_FROM_SERVER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_inspection_lists, container, false);

        mOpenInspectionsListView = (ListView) rootView.findViewById(R.id.open_inspections_list_view);
        mScheduledInspectionsListView = (ListView) rootView.findViewById(R.id.scheduled_inspections_list_view);

        // Each empty view takes the place of its list whenever that adapter has no rows.
        mOpenInspectionsListView.setEmptyView(rootView.findViewById(R.id.no_open_inspections_view));
        mScheduledInspectionsListView.setEmptyView(rootView.findViewById(R.id.no_scheduled_inspections_view));

        // Adapters start without a cursor; onLoadFinished swaps the query results in.
        mOpenInspectionsAdapter = new InspectionListAdapter(getActivity(), null);
        mOpenInspectionsListView.setAdapter(mOpenInspectionsAdapter);

        mScheduledInspectionsAdapter = new InspectionListAdapter(getActivity(), null);
        mScheduledInspectionsListView.setAdapter(mScheduledInspectionsAdapter);

        mOpenInspectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // propertyId stays null when there is no cursor or the position cannot be reached,
                // and onItemSelected is still called with that null.
                String propertyId = null;
                Cursor cursor = mOpenInspectionsAdapter.getCursor();
                if ((cursor != null) && cursor.moveToPosition(position)) {
                    // Reads the same "id" column as COLUMN_ID (index 1) in the scheduled handler,
                    // but here it is looked up by name.
                    propertyId = cursor.getString(cursor.getColumnIndex("id"));
                }
                mCallbacks.onItemSelected(propertyId);
                // Recording the list and position here is what lets onSaveInstanceState keep the
                // selection across recreation.
                mActivatedListView = LIST_VIEW_OPEN_INSPECTIONS;
                mActivatedPosition = position;

                // clear the scheduled inspections list view selection so it doesn't
                // remain highlighted
                mScheduledInspectionsListView.clearChoices();
                mScheduledInspectionsListView.requestLayout();
            }
        });

        mScheduledInspectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String propertyId = null;
                Cursor cursor = mScheduledInspectionsAdapter.getCursor();
                if ((cursor != null) && cursor.moveToPosition(position)) {
                    propertyId = cursor.getString(InspectionListCursorLoader.COLUMN_ID);
                }
                mCallbacks.onItemSelected(propertyId);
                mActivatedListView = LIST_VIEW_SCHEDULED_INSPECTIONS;
                mActivatedPosition = position;

                // clear the open inspections list view selection so it doesn't
                // remain highlighted
                mOpenInspectionsListView.clearChoices();
                mOpenInspectionsListView.requestLayout();
            }
        });

        // Rows stay checked only in two-pane layouts, where the selection shows which property the
        // detail pane displays.
        setActivateOnItemClick(mCallbacks.isTwoPane());

        mAddInspectionButton = (Button) rootView.findViewById(R.id.add_inspection_button);
        mPastInspectionsButton = (Button) rootView.findViewById(R.id.past_inspections_button);

        mAddInspectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The generated dispatcher calls addInspection() at once when coarse location is
                // already granted; otherwise it asks for it, and the outcome comes back through
                // onRequestPermissionsResult.
                InspectionListsFragmentPermissionsDispatcher.addInspectionWithCheck(InspectionListsFragment.this);
            }
        });

        mPastInspectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPastInspectionsActivity();
            }
        });

        // initLoader reuses a loader that already exists under the ID, such as one kept for the
        // retained fragment, and only calls onCreateLoader when none exists.
        getLoaderManager().initLoader(OPEN_INSPECTIONS_CURSOR_LOADER_ID, null, this);
        getLoaderManager().initLoader(SCHEDULED_INSPECTIONS_CURSOR_LOADER_ID, null, this);

        // Restoration is keyed on the position entry; if the list entry were missing, getInt would
        // return 0 and the open inspections list would be chosen.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedListViewItem(savedInstanceState.getInt(STATE_ACTIVATED_LISTVIEW),
                                     savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        return rootView;
    }

    /**
     * Applies the same choice mode to both lists, so in two-pane mode each list keeps one checked
     * row.
     */
    private void setActivateOnItemClick(boolean activateOnItemClick) {
        mOpenInspectionsListView.setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        mScheduledInspectionsListView.setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onPause() {
        // Only the probe is cancelled; its onCancelled hides the indicator and enables the button
        // again, while a running PostPropertiesTask is left to finish.
        if (mContactServerTask != null) {
            mContactServerTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // The subscription check and data fetch run on every resume, including the return from
        // AddInspectionActivity.
        checkClientSubscription();
        fetchInspections();
    }

    /**
     * Skipped entirely while a post is running; otherwise a download needs both an auth token and
     * connectivity, and when the token is null only the log line is written.
     */
    public void fetchInspections() {
        if (mPostPropertiesTask == null || !mPostPropertiesTask.isRunning()) {
            String authToken = APIHelper.getInstance().getAuthorizationToken();
            if (authToken != null && Utility.gotConnectivity()) {
                mStartAppDataFetcher.download();
            } else {
                Log.d(TAG, "Fetcher not started. Auth token present: " + (authToken != null)
                        + ". Connected: " + Utility.gotConnectivity());
            }
        }
    }

    private void checkClientSubscription() {
        if (Utility.gotConnectivity()) {
            mStartAppDataFetcher.getClientSubscription();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the departing activity, so async results delivered later reach
        // only the no-op callbacks.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each entry is written only once it is set, so with nothing selected neither key exists
        // and onCreateView skips restoration.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }

        if (mActivatedListView != -1) {
            outState.putInt(STATE_ACTIVATED_LISTVIEW, mActivatedListView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ADD_INSPECTION:
                // Only an OK result from AddInspectionActivity leads to a post; a cancelled
                // activity, or any other request code, does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getStringExtra("extra_inspection_address");
                    String inspectionTime = data.getStringExtra("extra_inspection_time");

                    Log.d(TAG, String.format("AddInspectionActivity returned data: %s, %s",
                            address, inspectionTime));
                    try {
                        // The server request body holds the two extras under "address" and
                        // "inspectionTime"; org.json drops a key whose value is null instead of
                        // storing it.
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("address", address);
                        requestJson.put("inspectionTime", inspectionTime);
                        addInspection(requestJson);
                    } catch (JSONException e) {
                        Log.e(TAG, e);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Public entry point for the POST; it replaces mPostPropertiesTask with a fresh task, so
     * isRunning() always reflects the latest post.
     */
    public void addInspection(JSONObject requestJson) {
        mCallbacks.showProgressIndicator(ProgressDialog.Type.PULL_FROM_SERVER);
        mPostPropertiesTask = new PostPropertiesTask(this);
        mPostPropertiesTask.execute(requestJson);
    }

    /**
     * Runs after the permission step, whether it was granted or denied; it disables the button so
     * repeated taps cannot start a second probe before the first ends.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    void addInspection() {
        if (Utility.gotConnectivity()) {
            mCallbacks.showProgressIndicator(ProgressDialog.Type.PULL_FROM_SERVER);
            mAddInspectionButton.setEnabled(false);
            mContactServerTask = new ContactServerTask();
            mContactServerTask.execute();
        } else {
            Utility.showAlert(getActivity(),
                    getString(R.string.title_no_data_connection),
                    getString(R.string.message_add_inspection_no_data_connection));
        }
    }

    /**
     * Shows why the permission is needed; the request passed in lets the delegate go on with the
     * request or drop it.
     */
    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
    void showRationaleForCoarseLocation(PermissionRequest request) {
        mLocationPermissionDelegate.showRationaleForCoarseLocation(getActivity(), request);
    }

    /**
     * A denial still continues into addInspection(), so location is optional for adding an
     * inspection.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
    void showDeniedForCoarseLocation() {
        mLocationPermissionDelegate.showDeniedForCoarseLocation(getActivity());

        // Adding an inspection still proceeds without the location permission.
        addInspection();
    }

    /**
     * Unlike a plain denial, this path never calls addInspection(), so the add flow stops here.
     */
    @OnNeverAskAgain(Manifest.permission.ACCESS_COARSE_LOCATION)
    void showNeverAskForCoarseLocation() {
        mLocationPermissionDelegate.showNeverAskForCoarseLocation(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to generated method
        InspectionListsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The past inspections screen opens only with a data connection; otherwise an alert explains
     * why.
     */
    private void showPastInspectionsActivity() {
        if (Utility.gotConnectivity()) {
            Intent intent = new Intent(getActivity(), PastInspectionsListActivity.class);
            startActivity(intent);
        } else {
            Utility.showAlert(getActivity(),
                              getString(R.string.title_no_data_connection),
                              getString(R.string.message_show_past_inspections_no_data_connection));
        }
    }

    /**
     * Destroying a loader that has delivered data calls onLoaderReset, which empties both
     * adapters.
     */
    public  void clearListViews() {
        getLoaderManager().destroyLoader(OPEN_INSPECTIONS_CURSOR_LOADER_ID);
        getLoaderManager().destroyLoader(SCHEDULED_INSPECTIONS_CURSOR_LOADER_ID);
    }
    /**
     * restartLoader throws away the current loaders and runs both queries again;
     * PostPropertiesTask calls this after a 201 response so a new property appears.
     */
    public void refreshListViews() {
        getLoaderManager().restartLoader(OPEN_INSPECTIONS_CURSOR_LOADER_ID, null, this);
        getLoaderManager().restartLoader(SCHEDULED_INSPECTIONS_CURSOR_LOADER_ID, null, this);
    }

    /**
     * Any ID other than LIST_VIEW_OPEN_INSPECTIONS selects the scheduled list; with
     * INVALID_POSITION the previously stored position is unchecked in both lists before the fields
     * are overwritten.
     */
    private void setActivatedListViewItem(int activatedListViewId, int position) {
        ListView activatedListView;
        ListView deactivatedListView;

        if (activatedListViewId == LIST_VIEW_OPEN_INSPECTIONS) {
            activatedListView = mOpenInspectionsListView;
            deactivatedListView = mScheduledInspectionsListView;
        } else {
            activatedListView = mScheduledInspectionsListView;
            deactivatedListView = mOpenInspectionsListView;
        }

        if (position == ListView.INVALID_POSITION) {
            activatedListView.setItemChecked(mActivatedPosition, false);
            deactivatedListView.setItemChecked(mActivatedPosition, false);
        } else {
            activatedListView.setItemChecked(position, true);
            deactivatedListView.setItemChecked(ListView.INVALID_POSITION, false);
        }

        mActivatedPosition = position;
        mActivatedListView = activatedListViewId;
    }

    /**
     * The status filters the rows and the order string is appended to the SQL's ORDER BY, so
     * started inspections come newest first and scheduled ones soonest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            case OPEN_INSPECTIONS_CURSOR_LOADER_ID:
                loader = new InspectionListCursorLoader(getActivity(), InspectionStatusesTableHelper.STATUS_STARTED, "DESC");
                break;

            case SCHEDULED_INSPECTIONS_CURSOR_LOADER_ID:
                loader = new InspectionListCursorLoader(getActivity(), InspectionStatusesTableHelper.STATUS_SCHEDULED, "ASC");
                break;

            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }

        return loader;
    }

    /**
     * The finished cursor goes to whichever adapter matches the loader's ID; an unknown ID is
     * ignored.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case OPEN_INSPECTIONS_CURSOR_LOADER_ID:
                mOpenInspectionsAdapter.swapCursor(data);
                break;

            case SCHEDULED_INSPECTIONS_CURSOR_LOADER_ID:
                mScheduledInspectionsAdapter.swapCursor(data);
                break;

            default:
                break;
        }
    }

    /**
     * Removing the cursor from the adapter stops it reading a cursor the loader no longer
     * provides.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case OPEN_INSPECTIONS_CURSOR_LOADER_ID:
                mOpenInspectionsAdapter.swapCursor(null);
                break;

            case SCHEDULED_INSPECTIONS_CURSOR_LOADER_ID:
                mScheduledInspectionsAdapter.swapCursor(null);
                break;

            default:
                break;
        }
    }

    /**
     * Contract the host activity must implement: selection, layout mode, and showing or hiding the
     * progress indicator around server calls.
     */
    public interface Callbacks {
        void onItemSelected(String id);
        boolean isTwoPane();
        void showProgressIndicator(ProgressDialog.Type progressDialogType);
        void hideProgressIndicator();
    }

    /**
     * Used while no activity is attached; every method does nothing, and isTwoPane reports
     * single-pane.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }

        @Override
        public void showProgressIndicator(ProgressDialog.Type progressDialogType) {
        }

        @Override
        public void hideProgressIndicator() {
        }

        @Override
        public boolean isTwoPane() {
            return false;
        }
    };

    /**
     * Loads the properties with a given inspection status, one row per property, with the address
     * parts, the inspection time and one thumbnail filename.
     */
    public static class InspectionListCursorLoader extends SimpleCursorLoader {
        /**
         * The thumbnail subquery unions a property's cover images with all its images, and the
         * compound ORDER BY puts covers first, then lower rowids; LIMIT 1 takes the first.
         * Example: images at rowid 5 (on_cover 0) and rowid 7 (on_cover 1) give rowid 7's
         * filename; with no images the column is NULL. The trailing space lets the appended order
         * word follow datetime(...).
         */
        private static final String SQL =
                "SELECT p.rowid _id , p.id," +
                        " p.full_address," +
                        " p.address_street," +
                        " p.address_street_number," +
                        " p.address_route," +
                        " p.address_subpremise," +
                        " p.address_city," +
                        " p.inspection_time," +
                        " (SELECT filename FROM (" +
                            " SELECT rowid, id, on_cover, filename FROM property_images pi WHERE pi.property= p.id AND on_cover=1" +
                            " UNION" +
                            " SELECT rowid, id, on_cover, filename FROM property_images pi WHERE pi.property= p.id ORDER BY on_cover DESC, rowid ASC" +
                        ") LIMIT 1)" +
                        " FROM properties p WHERE p.inspection_status = ? ORDER BY datetime(p.inspection_time) ";

        /**
         * Indices follow the SELECT list: 0 is the _id alias of rowid, then id, the address fields
         * and the time, with the thumbnail at 9; adding or moving a selected column means changing
         * these.
         */
        public static final int COLUMN_ID = 1;
        public static final int COLUMN_FULL_ADDRESS = 2;
        public static final int COLUMN_STREET = 3;
        public static final int COLUMN_STREET_NUMBER = 4;
        public static final int COLUMN_ROUTE = 5;
        public static final int COLUMN_SUBPREMISE = 6;
        public static final int COLUMN_CITY = 7;
        public static final int COLUMN_TIME = 8;
        public static final int COLUMN_THUMBNAIL_FILENAME = 9;

        private String[] mSelectionArgs;
        private String mOrder;

        public InspectionListCursorLoader(Context context, int inspectionStatus, String order) {
            super(context);
            // rawQuery takes only String arguments, so the numeric status is turned into a string
            // to bind to the single placeholder.
            mSelectionArgs = new String[] {String.valueOf(inspectionStatus)};
            mOrder = order;
            Log.d(TAG, "query: " + SQL + mOrder + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(
                    SQL + mOrder,
                    mSelectionArgs);
        }
    }

    /**
     * Static class with an explicit fragment reference; since the fragment is retained, the same
     * instance is reached after the activity is recreated.
     */
    static class PostPropertiesTask extends AsyncTask<JSONObject, Void, PostPropertiesResult> {
        private boolean mIsRunning;
        private InspectionListsFragment mFragment;
        private JSONObject mRequestJson;
        private String mResponseJson;

        PostPropertiesTask(InspectionListsFragment fragment) {
            mFragment = fragment;
        }

        boolean isRunning() {
            return mIsRunning;
        }

        @Override
        protected PostPropertiesResult doInBackground(JSONObject... params) {
            Log.d(TAG, "Sync: PostPropertiesTask working");
            mIsRunning = true;
            PostPropertiesResult result = new PostPropertiesResult();
            mRequestJson = params[0];

            try {
                APIResponse resp = APIHelper.getInstance().doPost("properties", mRequestJson);
                mResponseJson = resp.getJSON();
                Log.d(TAG, "Response: " + mResponseJson);
                result.responseCode = resp.getResponseCode();
                // On success the property returned by the server is inserted and given prototype
                // rooms only when no row with that id exists yet, so posting an address that is
                // already stored adds nothing.
                if (resp.success()) {
                    JSONObject respObj = new JSONObject(mResponseJson);

                    // only a property not yet in the database is stored locally
                    String propertyId = respObj.getString("id");
                    PropertiesTableHelper propertiesHelper = new PropertiesTableHelper();
                    Property property = propertiesHelper.getById(propertyId);

                    if (property == null) {
                        propertiesHelper.insert(respObj);

                        // create the prototype rooms for the new property
                        StartAppDataFetcher.populatePropertyPrototypeRooms(propertyId);
                    }
                } else if (resp.getResponseCode() == 300) {
                    Log.d(TAG, "Received response code 300 from POST properties");
                    result.matchingAddresses = new JSONArray(mResponseJson);
                }
            } catch (Exception e) {
                Log.e(e);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Chooses the reaction in order: 201 refreshes the lists, 424 opens the manual details
         * dialog, 300 opens the address picker, a missing body shows the connection alert, and
         * anything else shows the server's error messages.
         */
        @Override
        protected void onPostExecute(PostPropertiesResult result) {
            mIsRunning = false;

            // UI work is skipped once the fragment has left its activity; only mIsRunning above is
            // always cleared.
            if (mFragment.isAdded() && mFragment.mCallbacks != null) {
                mFragment.mCallbacks.hideProgressIndicator();
                mFragment.mAddInspectionButton.setEnabled(true);
                if (result.responseCode == 201) {
                    ((InspectionListsFragment) mFragment.getFragmentManager()
                            .findFragmentById(R.id.inspection_lists_container))
                                    .refreshListViews();

                } else if (result.responseCode == 424) {
                    // The server was unable to get MLS data.
                    // The user will need to create the new inspection details manually.
                    Log.d(TAG, "No MLS data found. Send user to Add Inspection Details Activity");

                    try {
                        NewInspectionDetailsDialogFragment dialogFragment =
                                NewInspectionDetailsDialogFragment.newInstance(mRequestJson);
                        dialogFragment.show(mFragment.getFragmentManager(), "new_inspection_details_dialog");
                    } catch (JSONException e) {
                        Log.e(TAG, e);
                    }
                } else if (result.responseCode == 300) {
                    // multiple addresses found
                    Log.d(TAG, "Multiple addresses found");
                    SelectAddressDialogFragment dialogFragment =
                            SelectAddressDialogFragment.newInstance(mResponseJson, mRequestJson);
                    dialogFragment.show(mFragment.getFragmentManager(), "select_unit_dialog");
                } else if (mResponseJson == null) {
                    Utility.showAlert(mFragment.getActivity(), "Error",
                            "Unable to connect to server. Wait a few minutes, and try again.");
                } else {
                    try {
                        // Joins each "message" of the "errors" array with newlines; the alert
                        // appears only if there was at least one message, and a body without
                        // "errors" throws here and is just logged.
                        JSONObject o = new JSONObject(mResponseJson);
                        JSONArray errors = o.getJSONArray("errors");
                        StringBuilder sb = new StringBuilder();
                        for (int i=0; i<errors.length(); i++) {
                            JSONObject error = errors.getJSONObject(i);
                            sb.append(error.getString("message"));
                            sb.append("\n");
                        }
                        if (sb.length() > 0) {
                            Utility.showAlert(mFragment.getActivity(), "Error", sb.toString());
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
    }

    /**
     * responseCode keeps Java's default of 0 when no response code was read.
     */
    static class PostPropertiesResult {
        JSONArray matchingAddresses;
        int responseCode;
    }

    /**
     * Inner class that uses the fragment's fields directly; a successful GET of property types
     * serves only to confirm the server is reachable before AddInspectionActivity opens.
     */
    private class ContactServerTask extends AsyncTask<Void, Void, APIResponse> {
        @Override
        protected APIResponse doInBackground(Void... params) {
            return APIHelper.getInstance().doGet("property-types");
        }

        @Override
        protected void onCancelled() {
            mCallbacks.hideProgressIndicator();
            mAddInspectionButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(APIResponse response) {
            mCallbacks.hideProgressIndicator();
            mAddInspectionButton.setEnabled(true);

            // The response body is not used; success alone decides whether the add screen opens.
            if (response.success()) {
                Intent i = new Intent(getActivity(), AddInspectionActivity.class);
                startActivityForResult(i, REQUEST_CODE_ADD_INSPECTION);
            } else {
                if (!isCancelled()) {
                    String error;
                    // A timeout gets a fixed message; otherwise the server's message is used,
                    // falling back to the exception's text when there is no message.
                    if (response.isRequestTimedOut()) {
                        error = "Unable to connect to server. Wait a few minutes, and try again.";
                    } else {
                        error = response.getResponseMessage();
                        if (error == null && response.getException() != null) {
                            error = response.getException().toString();
                        }
                    }
                    Utility.showAlert(getActivity(), "Error", error);
                }
            }
        }
    }
}
