/*
 * Shows and edits the stored values of one specification for a property item, or the room's
 * location text, and writes any changes when the fragment pauses. onCreate loads the specification
 * from its id argument, or builds an alphanumeric location specification when no id is given.
 * onCreateView reads the stored rows into mHasSpecificationMap and builds a switch, text field,
 * radio group or grid according to the type; their listeners record edits in mNewSingleValue or in
 * the multi-value adapter. onPause compares those edits with mOriginalSingleValue and then
 * inserts, updates or deletes rows in property_item_specifications, or updates the room
 * description, and tells the host activity through Callbacks. The pause handlers depend on the map
 * and adapter that onCreateView sets.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.InspectionSpecificationValueAdapter;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.PropertyItemSpecificationsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.SpecificationsTableHelper;
import com.cynevio.mobile.domain.HasSpecification;
import com.cynevio.mobile.domain.PropertyItemSpecification;
import com.cynevio.mobile.domain.PropertyRoom;
import com.cynevio.mobile.domain.Specification;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A fragment representing a single Property Item Specification
 */
public class RoomItemsSpecificationDetailFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(RoomItemsSpecificationDetailFragment.class);

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onSpecificationValuesChanged() {

        }
    };

    /**
     * Currently selected Specification to display
     */
    private Specification mSpecification;

    /**
     * The stored values of the specification for the property item
     */
    private ArrayList<? extends HasSpecification> mHasSpecificationMap;

    /**
     * The callback for onSpecificationValuesChanged changed
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The parent Property Room to read from
     */
    private String mPropertyRoomId;

    /**
     * The Property Item the specification belongs to
     */
    private String mPropertyItemId;

    /**
     * The original local value for an Enum-SingleValue or Boolean Specification
     */
    private String mOriginalSingleValue;

    /**
     * The new, local value for an Enum-SingleValue or Boolean Specification
     */
    private String mNewSingleValue;

    /*
     * Enum-MultiValue values
     */
    private InspectionSpecificationValueAdapter mMultiValueAdapter;

    /**
     * The fragment argument representing the room itemp Specification
     * Id that this fragment represents.
     */
    public static final String ARG_SPECIFICATION_ID = "arg_property_specification_id";

    /**
     * The fragment argument representing the room item Id to which the specification is attached
     */
    public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";

    /**
     * The fragment argument representing the parent room Id to which the specification is attached
     */
    public static final String ARG_PROPERTY_ROOM_ID = "arg_property_room_id";

    /**
     * A callback interface that all activities containing this fragment must
     * implement
     */
    public interface Callbacks {
        /**
         * Called after a pause has handled a change, so the host can refresh whatever shows these
         * values.
         */
        void onSpecificationValuesChanged();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RoomItemsSpecificationDetailFragment () {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be set before creation; any of the three ids may be absent and
        // so null.
        String specificationId = getArguments().getString(ARG_SPECIFICATION_ID);
        mPropertyRoomId = getArguments().getString(ARG_PROPERTY_ROOM_ID);
        mPropertyItemId = getArguments().getString(ARG_PROPERTY_ITEM_ID);


        Log.d(TAG, "propertyRoomId: " + mPropertyRoomId);
        Log.d(TAG, "propertyItemId: " + mPropertyItemId);
        Log.d(TAG, "specificationId: " + specificationId);


        // Without a specification id the fragment edits the room's location instead; later code
        // recognizes this case by mSpecification.getId() returning null.
        if (specificationId != null)  {
            /**
             * Specification
             */

            SpecificationsTableHelper specHelper = new SpecificationsTableHelper();
            mSpecification = specHelper.getById(specificationId);

        } else {
            /**
             * Set room location...
             */
            mSpecification = new Specification();
            mSpecification.setName(getString(R.string.label_location));
            // The alphanumeric type makes onCreateView build a single-line text field for the
            // location and makes onPause use the text change rules.
            mSpecification.setType("alphanumeric");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only a multi-value enum gets its own layout; every other type, including the location
        // case, shares the plain detail layout.
        int layoutId = (mSpecification != null && "enum".equals(mSpecification.getType()) && mSpecification.isMultiValue()) ?
                R.layout.fragment_inspection_specification_detail_enum_multi_value :
                R.layout.fragment_inspection_specification_detail;

        View rootView = inflater.inflate(layoutId, container, false);

        // The input widget for the specification's type is added to this container further down.
        final FrameLayout valuesFrame = (FrameLayout) rootView.findViewById(R.id.specification_value_container);



        if (mSpecification != null) {

            // A stored specification reads its existing rows for this item. The location case
            // wraps the room description in a one-element list, so the text-field code below can
            // read it like a stored value.
            if (mSpecification.getId() != null) {
                PropertyItemSpecificationsTableHelper propSpecHelper = new PropertyItemSpecificationsTableHelper();
                mHasSpecificationMap = propSpecHelper.getBySpecificationIdAndPropertyItemId(mSpecification.getId(), mPropertyItemId);
            } else {
                /**
                 * Set room location...
                 */
                PropertyRoomsTableHelper prth = new PropertyRoomsTableHelper();
                PropertyRoom propertyRoom = prth.getById(mPropertyRoomId);

                ArrayList<PropertyItemSpecification> locationSpecList = new ArrayList<PropertyItemSpecification>();
                PropertyItemSpecification locationSpec = new PropertyItemSpecification();
                locationSpec.setValue(propertyRoom.getDescription());
                locationSpecList.add(locationSpec);
                mHasSpecificationMap = locationSpecList;
            }

            TextView label = ((TextView) rootView.findViewById(R.id.specificaton_name));
            label.setText(mSpecification.getName());

            /**
             * Boolean:
             */
            if ("boolean".equals(mSpecification.getType())) {
                final Switch toggle = new Switch(getActivity());
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                toggle.setLayoutParams(layoutParams);

                // An empty map leaves mOriginalSingleValue null, which the pause handler reads as
                // "insert a row" rather than "update row 0".
                if (mHasSpecificationMap.size() > 0) {
                    mOriginalSingleValue = mHasSpecificationMap.get(0).getValue();
                    // Boolean.valueOf gives true only for "true" in any letter case, so a null or
                    // other stored text shows as off.
                    toggle.setChecked(Boolean.valueOf(mOriginalSingleValue));
                }

                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Every flip sets the new value, even a flip back to the original;
                        // handleBooleanValue then sees equal strings and writes nothing.
                        mNewSingleValue = String.valueOf(toggle.isChecked());
                    }
                });

                valuesFrame.addView(toggle);
            }

            /**
             * Alphanumeric & Numeric:
             */
            else if ("alphanumeric".equals(mSpecification.getType())
                    || "numeric".equals(mSpecification.getType())) {
                final EditText et = new EditText(getActivity());

                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                et.setLayoutParams(layoutParams);
                et.setHint(R.string.enter_value);
                et.setSingleLine();

                /**
                 * Numeric:
                 */
                if ("numeric".equals(mSpecification.getType())) {
                    // setRawInputType changes the keyboard offered without changing how the field
                    // displays its text.
                    et.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    et.setFilters(new InputFilter[]{
                            new InputFilter() {

                                // Returning "" drops the whole inserted chunk and returning null
                                // accepts it unchanged. With dest "3.5", typing "." is rejected
                                // because indexOf finds the existing dot at 1. A lone "." into an
                                // empty field is rejected, and any character other than a digit or
                                // dot is rejected.
                                public CharSequence filter(CharSequence source, int start,
                                                           int end, Spanned dest, int dstart, int dend) {
                                    for (int i = start; i < end; i++) {
                                        if (source.charAt(i) == '.'
                                                && dest.toString().indexOf('.') > 0) {
                                            return "";
                                        } else if (source.length() == 1
                                                && source.charAt(0) == '.'
                                                && dest.length() == 0) {
                                            return "";
                                        } else if (!Character.isDigit(source.charAt(i))
                                                && source.charAt(i) != '.') {
                                            return "";
                                        }
                                    }

                                    return null;
                                }

                            }
                    });
                }

                if (mHasSpecificationMap.size() > 0) {
                    mOriginalSingleValue = mHasSpecificationMap.get(0).getValue();
                    et.setText(mOriginalSingleValue);
                }

                // The watcher is added after the initial setText, so loading the stored value is
                // not counted as an edit and mNewSingleValue stays null until the user types.
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mNewSingleValue = et.getText().toString();
                    }
                });

                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // hasFocus is not checked, so the soft keyboard is dismissed both when the
                        // field gains focus and when it loses it.
                        Utility.dismissSoftKeyboard(getActivity(), et);
                    }
                });

                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // A null event comes from the soft keyboard action; for a hardware Enter,
                        // only ACTION_DOWN is handled, so the key-up does not act a second time.
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                                Utility.dismissSoftKeyboard(getActivity(), et);
                                // Returning true consumes Done or Enter; other actions fall
                                // through to the default handling.
                                return true;
                            }
                        }
                        return false;
                    }
                });

                valuesFrame.addView(et);
            }

            /**
             * Picklist:
             */
            else if ("enum".equals(mSpecification.getType())) {

                Button addNewValueButton = (Button) rootView.findViewById(R.id.add_new_button);
                // A non-strict enum lets the user add a value outside the predefined list through
                // the add-new dialog.
                if (! mSpecification.isStrict()) {
                    addNewValueButton.setVisibility(View.VISIBLE);
                    addNewValueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAddNewItemDialog();
                        }
                    });
                }

                /***
                 * Enum MultiValue:
                 */
                if (mSpecification.isMultiValue()) {
                    GridView gridView = (GridView) inflater.inflate(R.layout.inspection_specifications_gridview, null );

                    // The adapter keeps the selection state for the grid; handleEnumMultiValues
                    // later reads its pending additions and deletions on pause.
                    mMultiValueAdapter = new InspectionSpecificationValueAdapter(getActivity(), mSpecification, mHasSpecificationMap);

                    gridView.setAdapter(mMultiValueAdapter);
                    valuesFrame.addView(gridView);
                }

                /**
                 * Enum SingleValue
                 */
                else {

                    final RadioGroup group = (RadioGroup) inflater.inflate(R.layout.template_specification_enum_single_value_group, null);

                    float density = getResources().getDisplayMetrics().density;

                    // 16 dp converted to pixels; for example, at density 2.0 the margin is 32 px.
                    int margin = (int) (16 * density);

                    // LinkedHashSet keeps the predefined order and drops duplicates. When exactly
                    // one row is stored and its value is no longer in the predefined list, that
                    // value is appended so it still appears checked.
                    LinkedHashSet<String> allValues = new LinkedHashSet<String>(mSpecification.getValues());
                    if (mHasSpecificationMap.size() == 1 ) {
                        String assignedValue = mHasSpecificationMap.get(0).getValue();
                        if (assignedValue != null && !allValues.contains(assignedValue)) {
                            allValues.add(mHasSpecificationMap.get(0).getValue());
                        }
                    }

                    for(Iterator<String> allValuesIterator = allValues.iterator(); allValuesIterator.hasNext();) {
                        String value = allValuesIterator.next();
                        RadioButton rb = new RadioButton(getActivity());
                        RadioGroup.LayoutParams params =
                                new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.setMargins(margin, margin, 0, margin);

                        rb.setLayoutParams(params);
                        group.addView(rb);

                        rb.setText(value);

                        // mOriginalSingleValue gets the same row-0 value on each pass, and the
                        // button whose text equals it starts checked.
                        if (mHasSpecificationMap.size() > 0) {
                            mOriginalSingleValue = mHasSpecificationMap.get(0).getValue();
                            if (value.equals(mOriginalSingleValue)) {
                                rb.setChecked(true);
                            }
                        }

                        // The listener is attached after setChecked, so the initial check does not
                        // set mNewSingleValue; unchecks are ignored, so only the newly picked
                        // button's text is kept.
                        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    mNewSingleValue = buttonView.getText().toString();
                                }
                            }
                        });
                    }

                    valuesFrame.addView(group);

                    Button resetButton = (Button) rootView.findViewById(R.id.reset_button);
                    resetButton.setVisibility(View.VISIBLE);
                    resetButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // clearCheck unchecks every button, and their listeners ignore
                            // unchecks, so the value set next is what the pause handler sees.
                            group.clearCheck();
                            // With no stored value, clearing means nothing to write (null);
                            // otherwise "" tells handleEnumSingleValue to delete the stored row,
                            // which then exists as row 0.
                            if (mOriginalSingleValue == null) {
                                mNewSingleValue = null;
                            } else {
                                mNewSingleValue = "";
                            }
                        }
                    });
                }
            }
        }

        return rootView;
    }

    public void showAddNewItemDialog() {
        // The pending choice is saved and cleared while the dialog is open, so cancelling the
        // dialog puts the earlier pending choice back.
        final String history = mNewSingleValue;
        mNewSingleValue = null;
        EditTextDialogFragment dialog = new EditTextDialogFragment();
        // Only cancel() restores the saved value; dismiss() leaves mNewSingleValue null.
        dialog.onCancel(new DialogInterface() {
            @Override
            public void cancel() {
                mNewSingleValue = history;
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.setTitle(R.string.add_new);
        dialog.show(getFragmentManager(), "addNew");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof RoomItemsSpecificationDetailFragment.Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (RoomItemsSpecificationDetailFragment.Callbacks) activity;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Changes are written on every pause rather than by a save action, so leaving the screen
        // or backgrounding the app commits them.
        if (mSpecification != null) {

            /**
             * FIXME: Can we convert this to a Factory?
             */
            if (mSpecification.getId() != null) {
                // Types other than boolean, alphanumeric, numeric and enum match no branch, and
                // nothing is written for them.
                if (mSpecification.getType().equals("boolean")) {
                    handleBooleanValue();
                } else if (mSpecification.getType().equals("alphanumeric")
                        || mSpecification.getType().equals("numeric")) {
                    handleAlphanumericValue();
                } else if (mSpecification.getType().equals("enum")) {
                    if (mSpecification.isMultiValue()) {
                        handleEnumMultiValues();
                    } else {
                        handleEnumSingleValue();
                    }
                }
            } else {
                /**
                 * Set room location...
                 */
                Log.d(TAG, "Set room location...");
                handleRoomLocationValue();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the callbacks to the interface's dummy implementation
        mCallbacks = sDummyCallbacks;
    }

    private void handleBooleanValue() {
        Log.d(TAG, "Specification type: boolean");
        // Null means the switch was never flipped; equal to the original means it was flipped
        // back, for example "true" to "false" to "true".
        if (mNewSingleValue == null || mNewSingleValue.equals(mOriginalSingleValue)){
            Log.d(TAG, "Boolean value not changed");
        } else {
            // With no stored row, a new row is inserted synchronously; otherwise row 0 of the map
            // is updated through the background manager.
            if (mOriginalSingleValue == null) { //insert
                Log.d(TAG, String.format("New boolean value set to %s", mNewSingleValue));
                insertSingleValue();
            } else { //update
                Log.d(TAG, String.format("Boolean value changed from %s to %s", mOriginalSingleValue, mNewSingleValue));
                ContentValues vals = getContentValues(mSpecification.getId(), mPropertyItemId, mNewSingleValue);
                AsyncResourceManager.getInstance().update(
                        getTableName(),
                        mHasSpecificationMap.get(0).getId(),
                        vals);
            }

            mCallbacks.onSpecificationValuesChanged();
        }
    }

    /**
     * Stores the first value and keeps its row as the original, so a later pause updates that
     * row instead of inserting another one.
     */
    private void insertSingleValue() {
        ContentValues vals = getContentValues(mSpecification.getId(), mPropertyItemId, mNewSingleValue);
        // The insert is synchronous, unlike the writes elsewhere, so the row exists before the map
        // is reloaded. A null result leaves mOriginalSingleValue null, so the field stays in its
        // insert state.
        if (ResourceManager.getInstance().insert(getTableName(), vals) != null) {
            // Reloading gives row 0 a real id, which later updates and deletes in this fragment
            // use.
            mHasSpecificationMap = new PropertyItemSpecificationsTableHelper()
                    .getBySpecificationIdAndPropertyItemId(mSpecification.getId(), mPropertyItemId);
            mOriginalSingleValue = mNewSingleValue;
        }
        // Cleared on both outcomes, so a pause without a further edit writes nothing.
        mNewSingleValue = null;
    }

    /**
     * Every write of item specification values in this fragment targets this table name.
     */
    public String getTableName() {
        return "property_item_specifications";
    }

    private void handleAlphanumericValue() {
        Log.d(TAG, "Specification type: alphanumeric/numeric");
        if (mNewSingleValue == null || mNewSingleValue.equals(mOriginalSingleValue)){
            Log.d(TAG, "Alphanumeric value not changed");
        } else {
            // Trimming happens after the change check. For example, original "Oak" and new " Oak "
            // differ, and the trim gives "Oak", so no row is written, but the callback at the end
            // still fires.
            mNewSingleValue = mNewSingleValue.trim();

            // Only whitespace typed where nothing was stored counts as no change and skips the
            // callback.
            if (mOriginalSingleValue == null && mNewSingleValue.isEmpty()) {
                Log.d(TAG, "Alphanumeric value not changed");
            } else {
                if (mOriginalSingleValue == null) { //insert
                    Log.d(TAG, String.format("New alphanumeric value set to %s", mNewSingleValue));
                    insertSingleValue();
                } else if (! mOriginalSingleValue.equals(mNewSingleValue)) { //Value changed
                    // Clearing a stored value deletes its row instead of storing an empty string.
                    if (mNewSingleValue.isEmpty()) { //delete
                        Log.d(TAG, String.format("Alphanumeric value was %s, but is now cleared", mOriginalSingleValue));
                        AsyncResourceManager.getInstance().delete(
                                getTableName(),
                                mHasSpecificationMap.get(0).getId());
                    } else { //update
                        Log.d(TAG, String.format("Alphanumeric value changed from '%s' to '%s'", mOriginalSingleValue, mNewSingleValue));
                        ContentValues vals = getContentValues(mSpecification.getId(), mPropertyItemId, mNewSingleValue);
                        AsyncResourceManager.getInstance().update(
                                getTableName(),
                                mHasSpecificationMap.get(0).getId(),
                                vals);
                    }
                }

                mCallbacks.onSpecificationValuesChanged();
            }
        }
    }

    private void handleEnumSingleValue() {
        Log.d(TAG, "Specification type: enum-singleValue");
        // Null means no radio button was picked; "" comes only from the reset button.
        if (mNewSingleValue == null){
            Log.d(TAG, "Enum-singleValue value not changed");
        } else {
            // An insert needs both no stored value and a non-empty pick. Because reset gives ""
            // only when a stored value exists, the delete below has a row 0 to remove.
            if (mOriginalSingleValue == null && !mNewSingleValue .isEmpty()) { //insert
                Log.d(TAG, String.format("New enum-singleValue value set to %s", mNewSingleValue));
                insertSingleValue();
            } else {
                if (mNewSingleValue.isEmpty()) { //delete
                    Log.d(TAG, String.format("Enum single-value value was %s, but is now cleared", mOriginalSingleValue));
                    AsyncResourceManager.getInstance().delete(
                            getTableName(),
                            mHasSpecificationMap.get(0).getId());
                } else if (! mOriginalSingleValue.equals(mNewSingleValue)) { //update
                    Log.d(TAG, String.format("Enum-singleValue value changed from %s to %s", mOriginalSingleValue, mNewSingleValue));

                    ContentValues vals = getContentValues(mSpecification.getId(), mPropertyItemId, mNewSingleValue);
                    AsyncResourceManager.getInstance().update(
                            getTableName(),
                            mHasSpecificationMap.get(0).getId(),
                            vals);
                }
            }

            // Fires for any non-null pick, including picking the original again, where no write
            // happens.
            mCallbacks.onSpecificationValuesChanged();
        }
    }

    private void handleEnumMultiValues() {

        // Both lists come from the adapter built in onCreateView for multi-value enums; the casts
        // need the adapter to return ArrayList instances.
        ArrayList<String> newValues = (ArrayList<String>) mMultiValueAdapter.getValuesToAdd();
        ArrayList<String> deletedIds = (ArrayList<String>) mMultiValueAdapter.getIdsToDelete();

        Log.d(TAG, "New property-specification values: " + newValues);
        Log.d(TAG, "Deleted property-specification ids: " + deletedIds);

        // Each added value becomes its own row and each removed value is deleted by row id; the
        // host is told only when at least one of the two lists is non-empty.
        for (String value : newValues) {
            ContentValues vals = getContentValues(mSpecification.getId(), mPropertyItemId, value);
            AsyncResourceManager.getInstance().insert(getTableName(), vals);
        }

        for (String id : deletedIds) {
            AsyncResourceManager.getInstance().delete(getTableName(), id);
        }

        if (newValues.size() > 0 || deletedIds.size() > 0) {
            mCallbacks.onSpecificationValuesChanged();
        }
    }


    private void handleRoomLocationValue() {
        Log.d(TAG, "handleRoomLocationValue()");

        // Follows the same rules as the text field: untouched or unchanged text is skipped, and
        // whitespace-only input where no description existed is ignored.
        if (mNewSingleValue == null || mNewSingleValue.equals(mOriginalSingleValue)){
            Log.d(TAG, "Room location value not changed");
        } else {
            mNewSingleValue = mNewSingleValue.trim();

            if (mOriginalSingleValue == null && mNewSingleValue.isEmpty()) {
                Log.d(TAG, "Room location value not changed");
            } else {
                Log.d(TAG, "Setting room location value to '" + mNewSingleValue + "'");
                // The location is written to the room's description column, keyed by
                // mPropertyRoomId, rather than as an item specification row.
                ContentValues values = new ContentValues();
                values.put("description", mNewSingleValue);

                AsyncResourceManager.getInstance().update(
                        "property_rooms",
                        mPropertyRoomId,
                        values);

                mCallbacks.onSpecificationValuesChanged();
            }
        }
    }

    /**
     * Builds one property_item_specifications row from the specification id, the value text and
     * resourceId, which goes into the property_item column.
     */
    private ContentValues getContentValues(String specificationId, String resourceId, String value) {
        ContentValues vals = new ContentValues();
        vals.put("specification",
                specificationId);
        vals.put("property_item",
                resourceId);
        vals.put("value", value);

        return vals;
    }

    /**
     * Checks the given value against the specification's values.
     */
    public boolean valueIsSelected(@NonNull String value) {
        // An inactive single-value specification gives false at once. Otherwise the check goes to
        // the multi-value adapter when one exists, or else to the specification's own values;
        // since only multi-value enums create the adapter, single-value enums always use the
        // specification.
        if ( ! mSpecification.isMultiValue() && ! mSpecification.isActive()) {
            return false;
        } else if (mMultiValueAdapter != null) {
            return mMultiValueAdapter.valueIsUnique(value);
        } else {
            return mSpecification.isValueUnique(value);
        }
    }

    /**
     * Stores a newly added value for the specification.
     */
    public void addNewValue(String text) {
        // A multi-value addition is inserted straight away in the background rather than queued in
        // the adapter's pending list.
        if (mSpecification.isMultiValue()) {
            ContentValues vals = getContentValues(mSpecification.getId(), mPropertyItemId, text);
            AsyncResourceManager.getInstance().insert(getTableName(), vals);
        } else {
            // For a single value, the first value goes through insertSingleValue, which also
            // records it as the original. Later values update row 0 directly and leave
            // mOriginalSingleValue as it was.
            if (mOriginalSingleValue == null) { //insert
                Log.d(TAG, String.format("New enum-singleValue value set to %s", text));
                mNewSingleValue = text;
                insertSingleValue();
            } else { //update
                Log.d(TAG, String.format("Enum-singleValue value changed from %s to %s", mOriginalSingleValue, text));
                ContentValues vals = getContentValues(mSpecification.getId(), mPropertyItemId, text);
                AsyncResourceManager.getInstance().update(
                        getTableName(),
                        mHasSpecificationMap.get(0).getId(),
                        vals);
            }
        }
    }
}
