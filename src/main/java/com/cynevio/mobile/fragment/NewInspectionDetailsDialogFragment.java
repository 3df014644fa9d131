/*
 * Shows a dialog that collects a property's type and room layout for a new inspection and hands
 * the result to the hosting activity as JSON. newInstance stores the address and inspection time
 * as arguments, onCreate copies them into fields, and onCreateView wires the widgets and starts
 * two loaders that read the property_types and room_types tables. Property types fill the spinner
 * through a cursor adapter, while room types are kept as a name-to-id map that getData uses to tag
 * each room. Form state survives recreation through onSaveInstanceState and onActivityCreated,
 * which also restarts both loaders.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.Utility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment must implement the
 * {@link com.cynevio.mobile.fragment.NewInspectionDetailsDialogFragment.Callbacks} interface to handle interaction
 * events. Use the {@link NewInspectionDetailsDialogFragment#newInstance} factory method to create an instance of
 * this fragment.
 *
 */
public class NewInspectionDetailsDialogFragment extends BaseAnalyticDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(NewInspectionDetailsDialogFragment.class);

    /**
     * These keys name the fragment arguments and are also the JSON keys read by newInstance and
     * written back by getData, so the incoming and outgoing objects share them.
     */
    private static final String ARG_ADDRESS = "address";
    private static final String ARG_INSPECTION_TIME = "inspectionTime";

    /**
     * Loader ids passed to the LoaderManager; onCreateLoader and onLoadFinished switch on them to
     * tell the two queries apart.
     */
    private static final int PROPERTY_TYPES_LOADER = 1;
    private static final int ROOM_TYPES_LOADER = 2;

    /**
     * Filled from the arguments in onCreate and copied unchanged into the JSON from getData; they
     * stay null if no arguments were set.
     */
    private String mPropertyAddress;
    private String mInspectionTime;

    private Spinner mPropertyTypeSpinner;
    private CursorAdapter mPropertyTypeCursorAdapter;

    private EditText mBedroomsEditText;
    private CheckBox mMasterBedroomCheckbox;

    private EditText mFullBathroomsEditText;
    private EditText mPartialBathroomsEditText;
    private CheckBox mMasterBathroomCheckbox;

    private CheckBox mAtticCheckbox;
    private CheckBox mDiningRoomCheckbox;
    private CheckBox mFamilyRoomCheckbox;
    private CheckBox mHallwayAndStairsCheckbox;
    private CheckBox mKitchenCheckbox;
    private CheckBox mLivingRoomCheckbox;

    private CheckBox mBasementCheckbox;
    private CheckBox mPartialBasementCheckbox;
    private CheckBox mCrawlSpaceCheckbox;
    private CheckBox mLaundryRoomMudroomCheckbox;
    private CheckBox mUtilityRoomCheckbox;

    private CheckBox mExteriorCheckbox;
    private CheckBox mRoofCheckbox;
    private CheckBox mGuestHouseCheckbox;
    private CheckBox mOutbuildingShedCheckbox;
    private CheckBox mAttachedGarageCheckbox;
    private CheckBox mDetachedGarageCheckbox;
    private CheckBox mCarportCheckbox;

    private EditText mOtherRoomEditText;
    private ImageButton mAddOtherRoomButton;
    private LinearLayout mOtherRoomsLayout;

    /**
     * Custom room names the user has added, kept separately from the row views so they can be
     * saved, restored and sent. It is null until the first add or a restore that finds a saved
     * set, so every reader checks for null first.
     */
    private Set<String> mOtherRoomNamesSet;

    /**
     * Maps a room type's display name to its id, as read from room_types. Entries are only added
     * or overwritten by populateRoomTypesMap and never removed.
     */
    private Map<String, String> mRoomTypesMap = new HashMap<String, String>();

    /**
     * Set in onAttach and cleared in onDetach; the OK button does nothing while it is null.
     */
    private Callbacks mListener;

    /**
     * Bundle keys for the saved form state; each is written in onSaveInstanceState and read back
     * under the same key in onActivityCreated.
     */
    private static final String STATE_PROPERTY_TYPE = "state_property_type";
    private static final String STATE_BEDROOMS = "state_bedrooms";
    private static final String STATE_MASTER_BEDROOM = "state_master_bedroom";
    private static final String STATE_FULL_BATHROOMS = "state_full_bathrooms";
    private static final String STATE_PARTIAL_BEDROOMS = "state_partial_bathrooms";
    private static final String STATE_MASTER_BATHROOM = "state_master_bathroom";
    private static final String STATE_ATTIC = "state_attic";
    private static final String STATE_DINING_ROOM = "state_dining_room";
    private static final String STATE_FAMILY_ROOM = "state_family_room";
    private static final String STATE_HALLWAY_AND_STAIRS = "state_hallway_and_stairs";
    private static final String STATE_KITCHEN = "state_kitchen";
    private static final String STATE_LIVING_ROOM = "state_living_room";
    private static final String STATE_BASEMENT = "state_basement";
    private static final String STATE_PARTIAL_BASEMENT = "state_partial_basement";
    private static final String STATE_CRAWL_SPACE = "state_crawl_space";
    private static final String STATE_LAUNDRY_ROOM_MUDROOM = "state_laundry_room_mudroom";
    private static final String STATE_UTILITY_ROOM = "state_utility_room";
    private static final String STATE_EXTERIOR = "state_exterior";
    private static final String STATE_ROOF = "state_roof";
    private static final String STATE_GUEST_HOUSE = "state_guest_house";
    private static final String STATE_OUTBUILDING_SHED = "state_outbuilding_shed";
    private static final String STATE_ATTACHED_GARAGE = "state_attached_garage";
    private static final String STATE_DETACHED_GARAGE = "state_detached_garage";
    private static final String STATE_CARPORT = "state_carport";
    private static final String STATE_OTHER_ROOM = "state_other_room";
    private static final String STATE_OTHER_ROOM_SET = "state_other_room_set";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param data JSON object containing the following fields:
     *             {@value ARG_ADDRESS} String The property address.
     *             {@value ARG_INSPECTION_TIME} String The inspection time.
     * @return A new instance of fragment NewInspectionDetailsDialogFragment.
     */
    public static NewInspectionDetailsDialogFragment newInstance(JSONObject data) throws JSONException {
        // getString throws JSONException if either key is absent, so the caller gets an exception
        // instead of a fragment with missing arguments.
        NewInspectionDetailsDialogFragment fragment = new NewInspectionDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, data.getString(ARG_ADDRESS));
        args.putString(ARG_INSPECTION_TIME, data.getString(ARG_INSPECTION_TIME));
        fragment.setArguments(args);
        return fragment;
    }

    public NewInspectionDetailsDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the address and time stay null; getData then puts null for them, and
        // org.json drops a key whose value is null, so they are left out of the result.
        if (getArguments() != null) {
            mPropertyAddress = getArguments().getString(ARG_ADDRESS);
            mInspectionTime = getArguments().getString(ARG_INSPECTION_TIME);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_new_inspection_details_dialog, container, false);

        // getDialog() is non-null only when the fragment is shown as a dialog, so this line, like
        // every other getDialog() call here, requires that.
        getDialog().setTitle("Create New Inspection");

        mPropertyTypeSpinner = (Spinner) rootView.findViewById(R.id.propertyTypeSpinner);

        // The adapter starts with a null cursor; onLoadFinished swaps in the property_types
        // cursor. It binds the "name" column to the dropdown text, and CursorAdapter needs an
        // "_id" column, which the loader's "rowid _id" alias provides.
        mPropertyTypeCursorAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, null,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);

        mPropertyTypeSpinner.setAdapter(mPropertyTypeCursorAdapter);

        // prepare the loaders. Either re-connect with an existing ones, or start new ones
        getLoaderManager().initLoader(PROPERTY_TYPES_LOADER, null, this);
        // initLoader reuses a loader that already exists under the same id, so its data may be
        // delivered again without a new query.
        getLoaderManager().initLoader(ROOM_TYPES_LOADER, null, this);

        mBedroomsEditText = (EditText) rootView.findViewById(R.id.bedroomsEditText);
        mBedroomsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The master bedroom option is enabled only while the text parses as an int. An
                // empty field gives false; "0" gives true, but then getData adds no bedrooms, so
                // the flag has no effect.
                mMasterBedroomCheckbox.setEnabled(isNumber(s.toString()));
            }
        });

        mFullBathroomsEditText = (EditText) rootView.findViewById(R.id.bathroomsFullEditText);
        mFullBathroomsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as for bedrooms: the master bathroom option follows whether the
                // full-bathroom count parses as an int.
                mMasterBathroomCheckbox.setEnabled(isNumber(s.toString()));
            }
        });
        mPartialBathroomsEditText = (EditText) rootView.findViewById(R.id.bathroomsParitalEditText);

        // These lookups run after the watchers above are attached. The watchers only run on later
        // text changes, so the checkbox fields are already set by the time they are used.
        mMasterBedroomCheckbox = (CheckBox) rootView.findViewById(R.id.masterBedroomCheckbox);
        mMasterBathroomCheckbox = (CheckBox) rootView.findViewById(R.id.masterBathroomCheckbox);

        mAtticCheckbox = (CheckBox) rootView.findViewById(R.id.atticCheckbox);
        mDiningRoomCheckbox = (CheckBox) rootView.findViewById(R.id.diningRoomCheckbox);
        mFamilyRoomCheckbox = (CheckBox) rootView.findViewById(R.id.familyRoomCheckbox);
        mHallwayAndStairsCheckbox = (CheckBox) rootView.findViewById(R.id.hallwayAndStairsCheckbox);
        mKitchenCheckbox = (CheckBox) rootView.findViewById(R.id.kitchenCheckbox);
        mLivingRoomCheckbox = (CheckBox) rootView.findViewById(R.id.livingRoomCheckbox);

        mBasementCheckbox = (CheckBox) rootView.findViewById(R.id.basementCheckbox);
        mPartialBasementCheckbox = (CheckBox) rootView.findViewById(R.id.partialBasementCheckbox);
        mCrawlSpaceCheckbox = (CheckBox) rootView.findViewById(R.id.crawlSpaceCheckbox);
        mLaundryRoomMudroomCheckbox = (CheckBox) rootView.findViewById(R.id.laundryRoomMudroomCheckbox);
        mUtilityRoomCheckbox = (CheckBox) rootView.findViewById(R.id.utilityRoomCheckbox);

        mExteriorCheckbox = (CheckBox) rootView.findViewById(R.id.exteriorCheckbox);
        mRoofCheckbox = (CheckBox) rootView.findViewById(R.id.roofCheckbox);
        mGuestHouseCheckbox = (CheckBox) rootView.findViewById(R.id.guestHouseCheckbox);
        mOutbuildingShedCheckbox = (CheckBox) rootView.findViewById(R.id.outbuildingShedCheckbox);
        mAttachedGarageCheckbox = (CheckBox) rootView.findViewById(R.id.attachedGarageCheckbox);
        mDetachedGarageCheckbox = (CheckBox) rootView.findViewById(R.id.detachedGarageCheckbox);
        mCarportCheckbox = (CheckBox) rootView.findViewById(R.id.carportCheckbox);

        mOtherRoomEditText = (EditText) rootView.findViewById(R.id.otherRoomEditText);
        mAddOtherRoomButton = (ImageButton) rootView.findViewById(R.id.addOtherRoomButton);
        mOtherRoomsLayout = (LinearLayout) rootView.findViewById(R.id.otherRoomsLayout);
        mOtherRoomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add button is shown only while there is text, which keeps empty names from
                // being added through it.
                int visibility = (s.length() > 0) ? View.VISIBLE : View.INVISIBLE;
                mAddOtherRoomButton.setVisibility(visibility);
            }
        });
        mAddOtherRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String otherRoomName = mOtherRoomEditText.getText().toString();
                // Clearing the field fires the watcher above and hides the add button again.
                mOtherRoomEditText.setText(null);

                Log.d(TAG, "Add other room " + otherRoomName);
                // The set is created lazily on the first add; a HashSet is needed because
                // onSaveInstanceState casts it to HashSet to store it as Serializable.
                if (mOtherRoomNamesSet == null) {
                    mOtherRoomNamesSet = new HashSet<String>();
                }
                mOtherRoomNamesSet.add(otherRoomName);
                addOtherRoomView(otherRoomName);

                // scroll to bottom
                Handler handler = new Handler();
                // The scroll is posted to run after this click handler returns, giving the layout
                // a chance to place the new row before its bottom is read. The cast requires the
                // layout's root view to be a ScrollView.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) getView()).smoothScrollTo(0, mOtherRoomsLayout.getBottom());
                    }
                });

            }
        });

        rootView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getData returns null after showing an alert when no property type is selected;
                // in that case the dialog stays open so the user can correct it.
                if (mListener != null) {
                    JSONObject data = getData();
                    if (data != null) {
                        mListener.onNewInspectionDetailsDialogOKButtonClicked(data);
                        getDialog().dismiss();
                    }
                }
            }
        });

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    /**
     * Inflates one row for a custom room, tags it with the name and adds it to the list. Its
     * remove button drops the name from the set and this exact row from the layout, so the set and
     * the rows change together. Called both on add and when rebuilding rows from the restored set.
     */
    private void addOtherRoomView(final String otherRoomName) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the template's own layout parameters are not applied
        // until addView gives it those of mOtherRoomsLayout.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.template_other_room_entry, null);
        layout.setTag(otherRoomName);
        TextView otherRoomNameView = (TextView) layout.findViewById(R.id.otherRoomLabel);
        otherRoomNameView.setText(otherRoomName);
        ImageButton removeOtherRoomButton = (ImageButton) layout.findViewById(R.id.removeOtherRoomButton);
        removeOtherRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOtherRoomNamesSet.remove(otherRoomName);
                mOtherRoomsLayout.removeView(layout);
            }
        });
        mOtherRoomsLayout.addView(layout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Resize the dialog when the soft keyboard is shown
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time if the host activity does not implement
            // Callbacks, rather than later when OK is pressed.
            mListener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The spinner position is saved rather than an id, so it restores the right type only if
        // the property_types rows come back in the same order; the query has no ORDER BY.
        outState.putInt(STATE_PROPERTY_TYPE, mPropertyTypeSpinner.getSelectedItemPosition());

        outState.putString(STATE_BEDROOMS, mBedroomsEditText.getText().toString());
        outState.putBoolean(STATE_MASTER_BEDROOM, mMasterBedroomCheckbox.isChecked());

        outState.putString(STATE_FULL_BATHROOMS, mFullBathroomsEditText.getText().toString());
        outState.putString(STATE_PARTIAL_BEDROOMS, mPartialBathroomsEditText.getText().toString());
        outState.putBoolean(STATE_MASTER_BATHROOM, mMasterBathroomCheckbox.isChecked());

        outState.putBoolean(STATE_ATTIC, mAtticCheckbox.isChecked());
        outState.putBoolean(STATE_DINING_ROOM, mDiningRoomCheckbox.isChecked());
        outState.putBoolean(STATE_FAMILY_ROOM, mFamilyRoomCheckbox.isChecked());
        outState.putBoolean(STATE_HALLWAY_AND_STAIRS, mHallwayAndStairsCheckbox.isChecked());
        outState.putBoolean(STATE_KITCHEN, mKitchenCheckbox.isChecked());
        outState.putBoolean(STATE_LIVING_ROOM, mLivingRoomCheckbox.isChecked());

        outState.putBoolean(STATE_BASEMENT, mBasementCheckbox.isChecked());
        outState.putBoolean(STATE_PARTIAL_BASEMENT, mPartialBasementCheckbox.isChecked());
        outState.putBoolean(STATE_CRAWL_SPACE, mCrawlSpaceCheckbox.isChecked());
        outState.putBoolean(STATE_LAUNDRY_ROOM_MUDROOM, mLaundryRoomMudroomCheckbox.isChecked());
        outState.putBoolean(STATE_UTILITY_ROOM, mUtilityRoomCheckbox.isChecked());

        outState.putBoolean(STATE_EXTERIOR, mExteriorCheckbox.isChecked());
        outState.putBoolean(STATE_ROOF, mRoofCheckbox.isChecked());
        outState.putBoolean(STATE_GUEST_HOUSE, mGuestHouseCheckbox.isChecked());
        outState.putBoolean(STATE_OUTBUILDING_SHED, mOutbuildingShedCheckbox.isChecked());
        outState.putBoolean(STATE_ATTACHED_GARAGE, mAttachedGarageCheckbox.isChecked());
        outState.putBoolean(STATE_DETACHED_GARAGE, mDetachedGarageCheckbox.isChecked());
        outState.putBoolean(STATE_CARPORT, mCarportCheckbox.isChecked());

        // The text still being typed is saved too, as are the added names below; the set is stored
        // only when it exists, so a restore without it leaves the field null.
        outState.putString(STATE_OTHER_ROOM, mOtherRoomEditText.getText().toString());
        if (mOtherRoomNamesSet != null) {
            outState.putSerializable(STATE_OTHER_ROOM_SET, (HashSet) mOtherRoomNamesSet);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state is applied here, after onCreateView has built the views. restartLoader
        // discards the earlier loaders' data and runs both queries again.
        if (savedInstanceState != null) {
            getLoaderManager().restartLoader(PROPERTY_TYPES_LOADER, null, this);
            getLoaderManager().restartLoader(ROOM_TYPES_LOADER, null, this);
            // The position is applied at once to whatever cursor the adapter holds at this moment.
            mPropertyTypeSpinner.setSelection(savedInstanceState.getInt(STATE_PROPERTY_TYPE));

            // Setting the counts fires their watchers first, which re-enables the master
            // checkboxes before their checked state is restored on the next lines.
            mBedroomsEditText.setText(savedInstanceState.getString(STATE_BEDROOMS));
            mMasterBedroomCheckbox.setChecked(savedInstanceState.getBoolean(STATE_MASTER_BEDROOM));

            mFullBathroomsEditText.setText(savedInstanceState.getString(STATE_FULL_BATHROOMS));
            mPartialBathroomsEditText.setText(savedInstanceState.getString(STATE_PARTIAL_BEDROOMS));
            mMasterBathroomCheckbox.setChecked(savedInstanceState.getBoolean(STATE_MASTER_BATHROOM));

            mAtticCheckbox.setChecked(savedInstanceState.getBoolean(STATE_ATTIC));
            mDiningRoomCheckbox.setChecked(savedInstanceState.getBoolean(STATE_DINING_ROOM));
            mFamilyRoomCheckbox.setChecked(savedInstanceState.getBoolean(STATE_FAMILY_ROOM));
            mHallwayAndStairsCheckbox.setChecked(savedInstanceState.getBoolean(STATE_HALLWAY_AND_STAIRS));
            mKitchenCheckbox.setChecked(savedInstanceState.getBoolean(STATE_KITCHEN));
            mLivingRoomCheckbox.setChecked(savedInstanceState.getBoolean(STATE_LIVING_ROOM));

            mBasementCheckbox.setChecked(savedInstanceState.getBoolean(STATE_BASEMENT));
            mPartialBasementCheckbox.setChecked(savedInstanceState.getBoolean(STATE_PARTIAL_BASEMENT));
            mCrawlSpaceCheckbox.setChecked(savedInstanceState.getBoolean(STATE_CRAWL_SPACE));
            mLaundryRoomMudroomCheckbox.setChecked(savedInstanceState.getBoolean(STATE_LAUNDRY_ROOM_MUDROOM));
            mUtilityRoomCheckbox.setChecked(savedInstanceState.getBoolean(STATE_UTILITY_ROOM));

            mExteriorCheckbox.setChecked(savedInstanceState.getBoolean(STATE_EXTERIOR));
            mRoofCheckbox.setChecked(savedInstanceState.getBoolean(STATE_ROOF));
            mGuestHouseCheckbox.setChecked(savedInstanceState.getBoolean(STATE_GUEST_HOUSE));
            mOutbuildingShedCheckbox.setChecked(savedInstanceState.getBoolean(STATE_OUTBUILDING_SHED));
            mAttachedGarageCheckbox.setChecked(savedInstanceState.getBoolean(STATE_ATTACHED_GARAGE));
            mDetachedGarageCheckbox.setChecked(savedInstanceState.getBoolean(STATE_DETACHED_GARAGE));
            mCarportCheckbox.setChecked(savedInstanceState.getBoolean(STATE_CARPORT));

            mOtherRoomEditText.setText(savedInstanceState.getString(STATE_OTHER_ROOM));
            // The rows are rebuilt from the restored names because the row views themselves are
            // not part of the saved state.
            mOtherRoomNamesSet = (HashSet) savedInstanceState.getSerializable(STATE_OTHER_ROOM_SET);
            if (mOtherRoomNamesSet != null) {
                for (String otherRoomName : mOtherRoomNamesSet) {
                    addOtherRoomView(otherRoomName);
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader;
        // Any id other than the two constants throws, so a new loader needs both a constant here
        // and a case in onLoadFinished.
        switch (id) {
            case PROPERTY_TYPES_LOADER:
                cursorLoader = new PropertyTypesCursorLoader(getActivity());
                break;
            case ROOM_TYPES_LOADER:
                cursorLoader = new RoomTypesCursorLoader(getActivity());
                break;
            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            Log.d(TAG, "Found " + data.getCount() + " items for loader id:" + loader.getId());
            switch (loader.getId()) {
                case PROPERTY_TYPES_LOADER:
                    // changeCursor hands the new cursor to the spinner and closes the previous
                    // one.
                    mPropertyTypeCursorAdapter.changeCursor(data);
                    break;

                case ROOM_TYPES_LOADER:
                    // An id that matches neither case is logged and ignored.
                    populateRoomTypesMap(data);
                    break;
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown unchanged; the rethrow compiles without a
            // throws clause because only unchecked exceptions can reach it.
            Log.e(e);
            throw e;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void populateRoomTypesMap(Cursor data) {
        // A null or empty cursor leaves mRoomTypesMap unchanged, which can still be empty.
        if (data != null && data.getCount() > 0) {
            // Reads every row from the cursor's current position onward. On a fresh cursor that is
            // the start, so every row is read; a name that appears twice keeps the id of the last
            // row with that name.
            while (data.moveToNext()) {
                String name = data.getString(RoomTypesCursorLoader.COLUMN_ROOM_TYPE_NAME);
                String id = data.getString(RoomTypesCursorLoader.COLUMN_ROOM_TYPE_ID);
                mRoomTypesMap.put(name, id);
            }
        }
    }

    /**
     * Builds the JSON sent to the listener: address, inspection time, the selected property type's
     * id, and a "propertyRooms" array of objects with a "type" id and an optional "name". It
     * returns null only when no property type is selected. If a JSONException occurs it is logged
     * and the partly filled object is returned.
     */
    private JSONObject getData() {
        JSONObject data = new JSONObject();

        try {
            data.put(ARG_ADDRESS, mPropertyAddress);
            data.put(ARG_INSPECTION_TIME, mInspectionTime);
            // INVALID_POSITION means nothing is selected, for example while the adapter still has
            // no rows.
            if (mPropertyTypeSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                Utility.showAlert(getActivity(), "Error", "Invalid Home Type selection.");
                data = null;
            } else {
                // CursorAdapter.getItem moves the shared cursor to that position and returns it,
                // so the id is read from the selected row.
                Cursor cursor = (Cursor) mPropertyTypeCursorAdapter
                        .getItem(mPropertyTypeSpinner.getSelectedItemPosition());
                data.put("propertyType", cursor.getString(PropertyTypesCursorLoader.COLUMN_PROPERTY_TYPE_ID));
                final JSONArray propertyRooms = new JSONArray();
                data.put("propertyRooms", propertyRooms);

                try {
                    // Empty or non-numeric text throws NumberFormatException, which the empty
                    // catch turns into "no bedrooms"; a negative number also adds none because the
                    // loop does not run. For "3" with the master box checked, the names are
                    // "Master Bedroom", then Utility.ordinal(2) and Utility.ordinal(3) each
                    // followed by " Bedroom".
                    int noOfBedRooms = Integer.parseInt(mBedroomsEditText.getText().toString());
                    for (int i=0; i<noOfBedRooms; i++) {
                        JSONObject propertyRoom = new JSONObject();
                        // Room types are looked up by display name in mRoomTypesMap, which stays
                        // empty until the ROOM_TYPES_LOADER has delivered a non-empty cursor. Each
                        // name used here or in a string resource below must match a
                        // room_types.name exactly. If a name has no match, get returns null, and
                        // org.json drops a key whose value is null, so that room is sent without
                        // "type".
                        propertyRoom.put("type", mRoomTypesMap.get("Bedroom"));
                        // Only the first room can be the master one; the others are named from
                        // their 1-based position, so with the master box unchecked the first is
                        // named from Utility.ordinal(1).
                        if (i == 0 && mMasterBedroomCheckbox.isChecked()) {
                            propertyRoom.put("name", "Master Bedroom");
                        } else {
                            propertyRoom.put("name", Utility.ordinal(i+1) + " Bedroom");
                        }
                        propertyRooms.put(propertyRoom);
                    }
                } catch (NumberFormatException nfe) {

                }

                try {
                    // Full bathrooms follow the bedroom rules: unparsable text adds nothing, and
                    // only index 0 can take the master name.
                    int no = Integer.parseInt(mFullBathroomsEditText.getText().toString());
                    for (int i=0; i<no; i++) {
                        JSONObject propertyRoom = new JSONObject();
                        propertyRoom.put("type", mRoomTypesMap.get("Bathroom"));
                        if (i == 0 && mMasterBathroomCheckbox.isChecked()) {
                            propertyRoom.put("name", "Master Bathroom");
                        } else {
                            propertyRoom.put("name", Utility.ordinal(i+1) + " Bathroom");
                        }
                        propertyRooms.put(propertyRoom);
                    }
                } catch (NumberFormatException nfe) {

                }

                try {
                    // Partial bathrooms have no master option, so each is named from its 1-based
                    // position.
                    int no = Integer.parseInt(mPartialBathroomsEditText.getText().toString());
                    for (int i=0; i<no; i++) {
                        JSONObject propertyRoom = new JSONObject();
                        propertyRoom.put("type", mRoomTypesMap.get("Partial Bathroom"));
                        propertyRoom.put("name", Utility.ordinal(i+1) + " Partial Bathroom");
                        propertyRooms.put(propertyRoom);
                    }
                } catch (NumberFormatException nfe) {

                }

                // Each checked fixed room adds one entry with only a "type", looked up by the
                // label's string resource, so the label text must equal a room_types name. These
                // entries carry no "name".
                if (mAtticCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_attic)));
                    propertyRooms.put(propertyRoom);
                }

                if (mDiningRoomCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_dining_room)));
                    propertyRooms.put(propertyRoom);
                }

                if (mFamilyRoomCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_family_room)));
                    propertyRooms.put(propertyRoom);
                }

                if (mHallwayAndStairsCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_hallway_and_stairs)));
                    propertyRooms.put(propertyRoom);
                }

                if (mKitchenCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_kitchen)));
                    propertyRooms.put(propertyRoom);
                }

                if (mLivingRoomCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_living_room)));
                    propertyRooms.put(propertyRoom);
                }

                if (mBasementCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_basement)));
                    propertyRooms.put(propertyRoom);
                }

                if (mPartialBasementCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_partial_basement)));
                    propertyRooms.put(propertyRoom);
                }

                if (mCrawlSpaceCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_crawl_space)));
                    propertyRooms.put(propertyRoom);
                }

                if (mLaundryRoomMudroomCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_laundry_room_mudroom)));
                    propertyRooms.put(propertyRoom);
                }

                if (mUtilityRoomCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_utility_room)));
                    propertyRooms.put(propertyRoom);
                }

                if (mExteriorCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_exterior_ground_view)));
                    propertyRooms.put(propertyRoom);
                }

                if (mRoofCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_exterior_roof_view)));
                    propertyRooms.put(propertyRoom);
                }

                if (mGuestHouseCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_guest_house)));
                    propertyRooms.put(propertyRoom);
                }

                if (mOutbuildingShedCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_outbuilding_shed)));
                    propertyRooms.put(propertyRoom);
                }

                if (mAttachedGarageCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_attached_garage)));
                    propertyRooms.put(propertyRoom);
                }

                if (mDetachedGarageCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_detached_garage)));
                    propertyRooms.put(propertyRoom);
                }

                if (mCarportCheckbox.isChecked()) {
                    JSONObject propertyRoom = new JSONObject();
                    propertyRoom.put("type", mRoomTypesMap.get(getString(R.string.label_carport)));
                    propertyRooms.put(propertyRoom);
                }

                // Custom rooms all share the "Other Room" type and keep the user's text as "name".
                // HashSet gives no set order, so their order in the array can differ from the
                // order they were added.
                if (mOtherRoomNamesSet != null) {
                    for (String otherRoomName : mOtherRoomNamesSet) {
                        JSONObject propertyRoom = new JSONObject();
                        propertyRoom.put("type", mRoomTypesMap.get("Other Room"));
                        propertyRoom.put("name", otherRoomName);
                        propertyRooms.put(propertyRoom);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e);
        }

        return data;
    }

    /**
     * Returns true when the whole string parses as a Java int, so signs are accepted and values
     * beyond the int range, blanks and empty text give false.
     */
    private static boolean isNumber(String str) {
        boolean result = true;
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    /**
     * Loads every row of property_types for the spinner. The SQL is built once, when the class is
     * initialised, from constants, and the COLUMN_ indexes below must follow the order of COLUMNS.
     */
    private static class PropertyTypesCursorLoader extends SimpleCursorLoader {

        private static final boolean DISTINCT = false;

        private static final String TABLES = "property_types";

        private static final String[] COLUMNS = {
                "rowid _id",
                "id",
                "name"
        };

        private static final String WHERE = null;

        private static final String GROUP_BY = null;

        private static final String HAVING = null;

        private static final String ORDER_BY = null;

        private static final String LIMIT = null;

        private static final String SQL = SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS,
                WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        public static final int COLUMN_ROW_ID = 0;
        public static final int COLUMN_PROPERTY_TYPE_ID = 1;
        public static final int COLUMN_PROPERTY_TYPE_NAME = 2;

        public PropertyTypesCursorLoader(Context context) {
            super(context);
            Log.d(TAG, "query: " + SQL);
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread against the application's shared database and
            // returns the raw cursor.
            SQLiteDatabase db = CyneVioApplication.getDatabase();
            return db.rawQuery(SQL, null);
        }
    }

    /**
     * Loads every id and name from room_types. It has no _id column because its cursor only fills
     * mRoomTypesMap and is never given to an adapter.
     */
    private static class RoomTypesCursorLoader extends SimpleCursorLoader {

        private static final boolean DISTINCT = false;

        private static final String TABLES = "room_types";

        private static final String[] COLUMNS = {
                "id",
                "name"
        };

        private static final String WHERE = null;

        private static final String GROUP_BY = null;

        private static final String HAVING = null;

        private static final String ORDER_BY = null;

        private static final String LIMIT = null;

        private static final String SQL = SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS,
                WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        /**
         * Indexes into the query result, fixed by the order of COLUMNS above: id first, then name.
         */
        public static final int COLUMN_ROOM_TYPE_ID = 0;
        public static final int COLUMN_ROOM_TYPE_NAME = 1;

        public RoomTypesCursorLoader(Context context) {
            super(context);
            Log.d(TAG, "query: " + SQL);
        }

        @Override
        public Cursor loadInBackground() {
            SQLiteDatabase db = CyneVioApplication.getDatabase();
            return db.rawQuery(SQL, null);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Callbacks {
        /**
         * Receives the object built by getData; it is called only with a non-null object, and the
         * dialog is dismissed right after it returns.
         */
        void onNewInspectionDetailsDialogOKButtonClicked(JSONObject data);
    }

}
