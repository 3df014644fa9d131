/*
 * Lets the user edit the list of free-text locations and the room of one property problem, then
 * hands the edits to the hosting activity. The problem id from the arguments drives a details
 * loader whose single row fills the location list, the item name and the original room id. Only
 * after that row arrives is the rooms loader started, using the property id the row supplied.
 * Locations live in a ConcernLocationsAdapter that is rebuilt whenever a location is added here,
 * and it is saved across recreation together with its modified flag. When Done is pressed, the
 * activity, which must implement the listener, pulls the new room id and location string back
 * through the getters; each getter returns null when its value is unchanged.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.AutocompleteArrayAdapter;
import com.cynevio.mobile.adapter.ConcernLocationsAdapter;
import com.cynevio.mobile.manager.PropertyProblemManager;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment view contains look for dialog, where user can change concern location for specified property item.
 */
public class ChangeProblemLocationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument key: newInstance stores the problem id under it and onCreateView reads it back.
     */
    public static final String ARG_PROPERTY_PROBLEM_ID = "arg_property_problem_id";
    /**
     * Loader ids double as the switch keys in onCreateLoader and onLoadFinished, so each value
     * must stay distinct.
     */
    private static final int PROPERTY_PROBLEM_DETAILS_LOADER = 1;
    private static final String TAG = LogUtils.makeLogTag(ChangeProblemLocationFragment.class);
    /**
     * Saved-state keys; the modified flag is kept so getNewPropertyProblemLocation still reports
     * edits made before recreation.
     */
    private static final String KEY_STATE_LOCATIONS = "key_state_locations";
    private static final String KEY_STATE_IS_DATA_MODIFIED = "key_state_is_data_modified";
    private static final int PROPERTY_ROOMS_LOADER = 2;
    /**
     * Filled from the details row; it stays null until that loader delivers.
     */
    private String mItemId;
    private RecyclerView mLocationListRecyclerView;
    private AutoCompleteTextView mNewLocationNameField;
    private TextView mPropertyItemTextView;
    private Spinner mPropertyRoomSpinner;
    private CursorAdapter mPropertyRoomsCursorAdapter;
    private ConcernLocationsAdapter mLocationsAdapter;
    private ChangeProblemLocationListener mListener;
    private String mPropertyProblemId;
    private TextView mNoItemsTextView;
    private ImageView mAddLocationImageView;
    /**
     * Room the problem had when loaded, used both to preselect the spinner and to make
     * getNewPropertyRoomId return null when the selection is unchanged.
     */
    private String mOrigPropertyRoomId;
    /**
     * Taken from the details row and passed to the rooms loader, which is only started after this
     * is assigned.
     */
    private String mPropertyId;

    /**
     * Putting the id in the arguments lets it survive fragment recreation, and onCreateView
     * depends on it being there.
     */
    public static ChangeProblemLocationFragment newInstance(String propertyProblemId) {
        ChangeProblemLocationFragment fragment = new ChangeProblemLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROPERTY_PROBLEM_ID, propertyProblemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the Done action never appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_change_concern_location_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_change_concern_location, container, false);
        mPropertyItemTextView = (TextView) root.findViewById(R.id.propertyItemTextView);
        // getArguments() is null unless the fragment was built through newInstance, so the call
        // would fail for any other construction.
        mPropertyProblemId = getArguments().getString(ARG_PROPERTY_PROBLEM_ID);
        initializeRoomsSpinner(root);
        initializeLocationSectionUI(root);
        // A restored list is installed before the loaders run; because mLocationsAdapter is then
        // non-null, onLoadFinished keeps these edits instead of reloading the stored value.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STATE_LOCATIONS)) {
            setDataToRecyclerView(savedInstanceState.getStringArrayList(KEY_STATE_LOCATIONS),
                    savedInstanceState.getBoolean(KEY_STATE_IS_DATA_MODIFIED));
        }

        // Starts the chain: the details result later starts the rooms loader.
        getLoaderManager().initLoader(PROPERTY_PROBLEM_DETAILS_LOADER, null, this);
        return root;
    }

    /**
     * Initialize room spinner.
     *
     * @param root {@link View} parent view.
     */
    private void initializeRoomsSpinner(View root) {
        mPropertyRoomSpinner = (Spinner) root.findViewById(R.id.propertyRoomSpinner);

        // Starts with no cursor until the rooms loader swaps one in; it binds the room "name"
        // column to the dropdown text, and flag 0 registers no content observer.
        mPropertyRoomsCursorAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, null, new String[]{"name"},
                new int[]{android.R.id.text1}, 0);
        mPropertyRoomSpinner.setAdapter(mPropertyRoomsCursorAdapter);
    }

    /**
     * Initialize location section UI components.
     *
     * @param root {@link View} parent view.
     */
    private void initializeLocationSectionUI(View root) {
        mLocationListRecyclerView = (RecyclerView) root.findViewById(R.id.property_location_recycler_view);

        // The first entry of the resource array is removed so it is never offered as a suggestion.
        String[] commonLocations = getResources().getStringArray(R.array.common_concern_locations);
        ArrayList<String> commonLocationsList = new ArrayList<>();
        commonLocationsList.addAll(Arrays.asList(commonLocations));
        commonLocationsList.remove(0);

        AutocompleteArrayAdapter commonLocationsAdapter = new AutocompleteArrayAdapter(getActivity(), R.layout.fragment_change_concern_location_dropdown, R.id.location_name_text_view, commonLocationsList);
        mNewLocationNameField = (AutoCompleteTextView) root.findViewById(R.id.property_location_add_auto_complete);
        mNewLocationNameField.setAdapter(commonLocationsAdapter);
        // A threshold of 1 filters after a single character; showCommonLocations shows the full
        // list even while the field is empty.
        mNewLocationNameField.setThreshold(1);

        mAddLocationImageView = (ImageView) root.findViewById(R.id.property_location_add_image_view);
        mAddLocationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so whitespace-only input adds nothing, although the field
                // is still cleared below.
                String location = mNewLocationNameField.getText().toString().trim();
                if (!location.isEmpty()) {
                    // Appends to the current list and rebuilds the adapter marked as modified. For
                    // example, ["Wall"] plus "Ceiling" gives two entries, and
                    // getNewPropertyProblemLocation now returns a string for them.
                    ArrayList<String> data = mLocationsAdapter.getData();
                    data.add(location);

                    setDataToRecyclerView(data, true);

                    dropKeyboardFocus(mAddLocationImageView);
                }
                // Clearing fires afterTextChanged, which disables the add button again.
                mNewLocationNameField.getText().clear();
            }
        });
        mNewLocationNameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                setAddButtonEnable(s);
            }
        });
        // Focus change fires only when focus is gained, so a touch on an already focused field is
        // handled by the touch listener below.
        mNewLocationNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCommonLocations();
                }
            }
        });
        mNewLocationNameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showCommonLocations();
                // Returning false lets the field still handle the touch normally, so focus and
                // cursor placement keep working.
                return false;
            }
        });
        mNoItemsTextView = (TextView) root.findViewById(R.id.no_items_text_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the button state in line with whatever text the field holds when the fragment
        // resumes, rather than the layout default.
        setAddButtonEnable(mNewLocationNameField.getText());
    }

    /**
     * Enable or disable Add button according to entered text.
     *
     * @param s text to be analyzed.
     */
    private void setAddButtonEnable(Editable s) {
        // Whitespace-only text counts as empty, matching the trimming done by the add click
        // handler.
        boolean isValueEmpty = TextUtils.isEmpty(s.toString().trim());
        mAddLocationImageView.setEnabled(!isValueEmpty);
    }

    /**
     * Hides the soft keyboard.
     *
     * @param view whose window the keyboard is hidden from.
     */
    private void dropKeyboardFocus(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Handle no items message.
     */
    private void handleNoItemsMessage() {
        int visibility;
        int curListItems = mLocationsAdapter.getItemCount();
        if (curListItems == 0) {
            visibility = View.VISIBLE;
        } else {
            // INVISIBLE rather than GONE keeps the message's space in the layout.
            visibility = View.INVISIBLE;
        }

        mNoItemsTextView.setVisibility(visibility);
    }

    /**
     * Displays the list of common locations below input field.
     */
    private void showCommonLocations() {
        if (mNewLocationNameField != null) {
            // Posting defers showDropDown until the current focus or touch event has been
            // processed on the UI thread.
            mNewLocationNameField.post(new Runnable() {
                @Override
                public void run() {
                    mNewLocationNameField.showDropDown();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = getActivity();
        try {
            // The host activity must implement the listener; otherwise attaching fails immediately
            // with a ClassCastException.
            mListener = (ChangeProblemLocationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement ChangeProblemLocationDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null if neither saved state nor the details loader has supplied a list
        // yet; nothing is saved then, and after recreation the list comes from the database.
        if (mLocationsAdapter != null) {
            outState.putStringArrayList(KEY_STATE_LOCATIONS, mLocationsAdapter.getData());
            outState.putBoolean(KEY_STATE_IS_DATA_MODIFIED, mLocationsAdapter.isDataModified());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            case PROPERTY_PROBLEM_DETAILS_LOADER:
                loader = new PropertyProblemDetailsCursorLoader(getActivity(), mPropertyProblemId);
                break;
            case PROPERTY_ROOMS_LOADER:
                // mPropertyId was set from the details row just before this loader was
                // initialised.
                loader = new PropertyRoomsCursorLoader(getActivity(), mPropertyId);
                break;
            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case PROPERTY_PROBLEM_DETAILS_LOADER:
                // The inner joins yield no row when the problem id is unknown or its item or room
                // row is missing. The rooms loader is then never started, so the spinner stays
                // empty and getNewPropertyRoomId returns null.
                if (!data.moveToFirst()) {
                    // No row: start with an empty list so adding a location and Done still work.
                    if (mLocationsAdapter == null) {
                        setDataToRecyclerView(new ArrayList<String>(), false);
                    }
                    break;
                }
                String location = data.getString(PropertyProblemDetailsCursorLoader.COLUMN_PROPERTY_PROBLEM_LOCATION);
                // A redelivered result must not overwrite a list the user already edited or that
                // was restored, so the list is only built the first time.
                if (mLocationsAdapter == null) {
                    if (location == null || location.isEmpty()) {
                        setDataToRecyclerView(new ArrayList<String>(), false);
                    } else {
                        ArrayList<String> locationList = new ArrayList<>();
                        // Splits the single stored location string into separate list entries.
                        PropertyProblemManager.splitAndAddAllLocations(locationList, location);
                        setDataToRecyclerView(locationList, false);
                    }
                }

                mPropertyItemTextView.setText(data.getString(PropertyProblemDetailsCursorLoader.COLUMN_PROPERTY_ITEM_NAME));
                mItemId = data.getString(PropertyProblemDetailsCursorLoader.COLUMN_ITEM_ID);
                mOrigPropertyRoomId = data.getString(PropertyProblemDetailsCursorLoader.COLUMN_PROPERTY_ROOM_ID);
                mPropertyId = data.getString(PropertyProblemDetailsCursorLoader.COLUMN_PROPERTY_ID);

                // initLoader reuses an existing rooms loader on redelivery instead of creating
                // another one.
                getLoaderManager().initLoader(PROPERTY_ROOMS_LOADER, null, this);
                break;
            case PROPERTY_ROOMS_LOADER:
                mPropertyRoomsCursorAdapter.swapCursor(data);
                // Preselects the original room by scanning the loaded ids. For example, with ids
                // [r1, r2, r3] and an original r2, the selection becomes position 1; with no
                // match, the spinner keeps its current selection.
                for (int i = 0; i < mPropertyRoomSpinner.getCount(); i++) {
                    Cursor c = (Cursor) mPropertyRoomSpinner.getItemAtPosition(i);
                    String roomId = c.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_ID);
                    if (roomId.equals(mOrigPropertyRoomId)) {
                        mPropertyRoomSpinner.setSelection(i);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Set data to recycler view as locations adapter
     *
     * @param locationList data to be set.
     */
    private void setDataToRecyclerView(ArrayList<String> locationList, boolean isDataModified) {
        // A fresh adapter is built on every call, carrying the caller's modified flag, and the
        // empty-list message is refreshed to match it.
        mLocationsAdapter = new ConcernLocationsAdapter(locationList, isDataModified);
        mLocationListRecyclerView.setAdapter(mLocationsAdapter);
        handleNoItemsMessage();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //no-op
    }

    /**
     * Getter for new property room id for property problem location change. If user did not change room, callee gets
     * null.
     *
     * @return {@link String} new room value.
     */
    public String getNewPropertyRoomId() {
        // With no rooms loaded, the selected position is invalid and getItemAtPosition returns
        // null, giving the null result below.
        int selectedRoomPosition = mPropertyRoomSpinner.getSelectedItemPosition();
        Cursor roomCursor = (Cursor) mPropertyRoomSpinner.getItemAtPosition(selectedRoomPosition);
        if (roomCursor == null) {
            return null;
        }
        String selectedRoomId = roomCursor.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_ID);

        // Example: original "r2" with "r2" selected returns null; selecting "r3" returns "r3".
        if (selectedRoomId.equals(mOrigPropertyRoomId)) {
            selectedRoomId = null;
        }
        return selectedRoomId;
    }

    /**
     * Getter for new property problem location. If location did not change, callee gets null.
     *
     * @return {@link String} new location of corresponding drop down list items.
     */
    public String getNewPropertyProblemLocation() {
        String locationsString = null;
        // This requires that the details loader has delivered or that state has been restored,
        // because mLocationsAdapter is null until then.
        boolean isModified = mLocationsAdapter.isDataModified();
        if (isModified) {
            // Joins the list entries back into the single stored string.
            locationsString = PropertyProblemManager.convertCollectionToString(mLocationsAdapter.getData());
        }
        return locationsString;
    }

    /**
     * Getter for item id.
     *
     * @return {@link String} associated item id.
     */
    public String getItemId() {
        return mItemId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // The listener reads the new values from this fragment before back navigation removes
            // it. A room change is saved in the background and its status task finishes the
            // screen once the result is set, so only a location change goes back here.
            boolean roomChanged = getNewPropertyRoomId() != null;
            mListener.onChangeProblemLocationSaveClick(this);
            if (!roomChanged) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface ChangeProblemLocationListener {
        /**
         * Called when the user confirms the location change.
         *
         * @param fragment to get changes from.
         */
        void onChangeProblemLocationSaveClick(ChangeProblemLocationFragment fragment);
    }

    /**
     * Loads one row for the problem, joining its item, its room and the room's property.
     */
    private static class PropertyProblemDetailsCursorLoader extends SimpleCursorLoader {
        private static final String SQL = "" +
                "SELECT pp.location, pi.name, i.id, pr.id, pr.property " +
                "FROM property_problems pp " +
                "INNER JOIN property_items pi ON pp.property_item = pi.id " +
                "INNER JOIN items i ON pi.item = i.id " +
                "INNER JOIN property_rooms pr ON pp.property_room = pr.id " +
                "WHERE pp.id = ?";
        /**
         * The indexes follow the SELECT column order (location, name, item id, room id, property),
         * not the order in which these constants are declared.
         */
        static final int COLUMN_PROPERTY_PROBLEM_LOCATION = 0;
        static final int COLUMN_ITEM_ID = 2;
        static final int COLUMN_PROPERTY_ITEM_NAME = 1;
        static final int COLUMN_PROPERTY_ID = 4;
        static final int COLUMN_PROPERTY_ROOM_ID = 3;
        private String[] mSelectionArgs;

        PropertyProblemDetailsCursorLoader(Context context, String propertyProblemId) {
            super(context);
            mSelectionArgs = new String[]{propertyProblemId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread, with the problem id bound as the single
            // query parameter.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    private static class PropertyRoomsCursorLoader extends SimpleCursorLoader {

        /**
         * The "_id" alias on the rowid is needed because CursorAdapter requires a column with that
         * name.
         */
        public static final int COLUMN_ROW_ID = 0;
        public static final int COLUMN_ROOM_ID = 1;
        public static final int COLUMN_ROOM_NAME = 2;

        private static final boolean DISTINCT = false;

        private static final String[] COLUMNS = {
                "pr._rowid_ _id",
                "pr.id",
                "pr.name"
        };

        private static final String TABLES = "property_rooms pr INNER JOIN room_types rt ON pr.type = rt.id";

        private static final String WHERE = "pr.property = ?";

        private static final String GROUP_BY = null;

        private static final String HAVING = null;

        /**
         * Rooms are ordered by their room type's rowid and then by their own rowid.
         */
        private static final String ORDER_BY = "rt._rowid_, pr._rowid_";

        private static final String LIMIT = null;

        /**
         * Built once when the class is loaded; the null parts are left out of the query.
         */
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT,
                TABLES,
                COLUMNS,
                WHERE,
                GROUP_BY,
                HAVING,
                ORDER_BY,
                LIMIT
        );

        private String[] mSelectionArgs;

        PropertyRoomsCursorLoader(Context context, String propertyId) {
            super(context);
            mSelectionArgs = new String[]{propertyId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the background thread, with the property id bound to the WHERE placeholder.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

}
