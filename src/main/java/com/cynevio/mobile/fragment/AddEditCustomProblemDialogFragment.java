/*
 * Shows a dialog that adds a custom concern or observation to an item, or edits an existing one,
 * and reports the result through the Callbacks interface to the target fragment or, failing that,
 * the hosting activity. onCreateDialog reads the item and optional problem id from the arguments,
 * builds the form, ties three autocomplete fields to ProblemsTableHelper searches scoped to the
 * item id, and picks add or edit mode by whether a problem id was given. In edit mode a cursor
 * loader fills the form in onLoadFinished; in add mode the concern/observation toggle decides
 * which fields show. The positive button calls one of four callbacks, chosen by which of three
 * radio buttons is checked and which type is selected, and stays disabled while the trimmed
 * description is empty.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.FindItemCursorAdapter;
import com.cynevio.mobile.data.ProblemDetailsCursorLoader;
import com.cynevio.mobile.data.ProblemsTableHelper;
import com.cynevio.mobile.data.dto.Significance;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Acts as its own loader callback for the problem details and as the listener for the
 * concern/observation toggle group.
 */
public class AddEditCustomProblemDialogFragment extends BaseAnalyticDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(AddEditCustomProblemDialogFragment.class);

    /**
     * The item id and name are required: onCreateDialog passes them through checkNotNull, which
     * throws when either is missing. A problem id is optional, and supplying one switches the
     * dialog into edit mode.
     */
    public static final String ARG_ITEM_ID = "arg_item_id";
    public static final String ARG_ITEM_NAME = "arg_item_name";
    public static final String ARG_PROBLEM_ID = "arg_problem_id";
    /**
     * Holds the view id of the selected type button. It is only read back when adding, because in
     * edit mode the loaded problem decides the type.
     */
    private static final String STATE_SELECTED_TAB = "selected_tab";

    /**
     * Kept in a field so the lifecycle methods and the watcher can reach its title and positive
     * button after creation.
     */
    private AlertDialog mAlertDialog;
    private Callbacks mListener;

    private String mItemName;
    private String mItemId;
    private String mProblemId;

    private RadioGroup mTypeButtonGroup;
    private Button mTypeConcernButton;
    private Button mTypeObservationButton;

    private AutoCompleteTextView mDescription;
    private FindItemCursorAdapter mDescriptionsAdapter;
    private Spinner mSignificance;
    private AutoCompleteTextView mImpact;
    private FindItemCursorAdapter mImpactsAdapter;
    private EditText mAdditional;
    private EditText mUrl;
    /**
     * Backs the significance spinner, so spinner position i always corresponds to
     * mSignificances.get(i). The positive button uses this to read the chosen id, and
     * onLoadFinished uses it to find the position of a loaded id.
     */
    private List<Significance> mSignificances;
    private AutoCompleteTextView mSuggestion;
    /**
     * Enables the positive button only while the trimmed description is non-empty; it is
     * registered in onResume and removed in onPause.
     */
    private TextWatcher mRequiredFieldTextWatcher;
    private ProblemsTableHelper mProblemsTableHelper;
    private FindItemCursorAdapter mSuggestionsAdapter;
    private Spinner mRepairCost;
    private View mRepairCostLayout;

    /**
     * These three radio buttons choose the action: update the existing problem, add a shared
     * problem (no property id), or add a one-use problem tied to the current property id.
     */
    private RadioButton mUpdateRadioButton;
    private RadioButton mAddSharedRadioButton;
    private RadioButton mAddOneUseRadioButton;

    @Inject
    PreferencesHelper mPreferencesHelper;

    /**
     * Read once in onCreate; when false, the repair cost row is hidden in every mode.
     */
    private boolean mRepairCostEnabled;

    private static final int DETAILS_LOADER = 1;

    /**
     * Callback interface that the target fragment or the hosting activity must implement.
     */
    public interface Callbacks {
        /**
         * propertyId is null for a shared concern and the current property id for a one-use
         * concern; repaircost is null when no cost was picked.
         */
        void onAddCustomConcern(final String description, final int significanceId, final String impact,
                                final String suggestion, final String additional, final String url,
                                final Integer repaircost, final String propertyId);

        void onAddCustomObservation(final String description, final String url, final String propertyId);

        /**
         * Called only when the update radio button is checked; problemId is the id passed in the
         * arguments.
         */
        void onEditCustomConcern(final String problemId, final String description, final int significanceId,
                                 final String impact, final String suggestion, final String additional,
                                 final String url, final Integer repaircost);

        void onEditCustomObservation(final String ProblemId, final String description, final String url);
    }

    /**
     * @param args must contain the item id and item name; the problem id should be provided if editing
     * @return the new instance
     */
    public static AddEditCustomProblemDialogFragment newInstance(final Bundle args) {
        Log.d(TAG, "newInstance(), args: " + args);
        final AddEditCustomProblemDialogFragment f = new AddEditCustomProblemDialogFragment();
        // The values are stored as fragment arguments, so onCreateDialog can read them again after
        // the fragment is recreated.
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must run before the next line, which reads the injected preferences helper;
        // onCreateDialog depends on it as well.
        final CyneVioApplication app = (CyneVioApplication) getActivity().getApplication();
        app.getDependencyInjector().inject(this);

        mRepairCostEnabled = mPreferencesHelper.getRepairCostEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads the type buttons' views, so this only works once onCreateDialog has created them.
        int selectedSectionId = getSelectedTab();
        outState.putInt(STATE_SELECTED_TAB, selectedSectionId);
    }

    /**
     * Decides by the selected flag rather than the RadioGroup's checked state, and falls back to
     * the concern button when observation is not selected.
     */
    public int getSelectedTab() {
        if (mTypeObservationButton.isSelected()) {
            return mTypeObservationButton.getId();
        } else {
            return mTypeConcernButton.getId();
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog(), savedInstanceState: " + savedInstanceState);
        final Bundle arguments = getArguments();
        mItemName = Preconditions.checkNotNull(arguments.getString(ARG_ITEM_NAME));
        mItemId = Preconditions.checkNotNull(arguments.getString(ARG_ITEM_ID));
        // May be null; null means add mode for the rest of this method.
        mProblemId = arguments.getString(ARG_PROBLEM_ID);

        if (Build.VERSION.SDK_INT >= 21) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_problem, null);

        mAlertDialog = builder.setView(rootView).setPositiveButton(getString(R.string.ok),
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "mAlertDialog positive button onClick()");
                        final Integer repairCost;
                        // Spinner position 0 means no cost and maps to null; any later position is
                        // sent as the cost itself. For example, position 3 becomes repairCost 3,
                        // and onLoadFinished restores it by selecting position 3.
                        if (mRepairCost.getSelectedItemPosition() > 0) {
                            repairCost = mRepairCost.getSelectedItemPosition();
                        } else {
                            repairCost = null;
                        }

                        // The watcher only enables this button when this trimmed text is
                        // non-empty, so the description passed on is never blank.
                        final String description = mDescription.getText().toString().trim();

                        // Add shared sends a null property id and add one-use sends the current
                        // property id. Each path sends every concern field for a selected concern,
                        // but only the description and URL for an observation.
                        if (mAddSharedRadioButton.isChecked()) {
                            if (mTypeConcernButton.isSelected()) {
                                mListener.onAddCustomConcern(description,
                                        mSignificances.get(mSignificance.getSelectedItemPosition()).id,
                                        mImpact.getText().toString(), mSuggestion.getText().toString(),
                                        mAdditional.getText().toString(), mUrl.getText().toString(),
                                        repairCost, null);
                            } else {
                                mListener.onAddCustomObservation(description, mUrl.getText().toString(), null);
                            }
                        } else if (mAddOneUseRadioButton.isChecked()) {
                            if (mTypeConcernButton.isSelected()) {
                                mListener.onAddCustomConcern(description,
                                        mSignificances.get(mSignificance.getSelectedItemPosition()).id,
                                        mImpact.getText().toString(), mSuggestion.getText().toString(),
                                        mAdditional.getText().toString(), mUrl.getText().toString(), repairCost,
                                        CyneVioApplication.getCurrentPropertyId());
                            } else {
                                mListener.onAddCustomObservation(description, mUrl.getText().toString(),
                                        CyneVioApplication.getCurrentPropertyId());
                            }
                        } else {
                            // Reached when the update radio button is checked, which
                            // onCreateDialog only does in edit mode, so mProblemId is the id being
                            // edited.
                            if (mTypeConcernButton.isSelected()) {
                                mListener.onEditCustomConcern(mProblemId, description,
                                        mSignificances.get(mSignificance.getSelectedItemPosition()).id,
                                        mImpact.getText().toString(), mSuggestion.getText().toString(),
                                        mAdditional.getText().toString(), mUrl.getText().toString(), repairCost);
                            } else {
                                mListener.onEditCustomObservation(mProblemId, description,
                                        mUrl.getText().toString());
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // cancel
            }
        }).create();

        mTypeButtonGroup = (RadioGroup) rootView.findViewById(R.id.typeToggleGroup);

        // The type buttons are looked up inside the group; onCheckedChanged casts every child of
        // the group to Button.
        mTypeConcernButton = (Button) mTypeButtonGroup.findViewById(R.id.btn_concern);

        mTypeObservationButton = (Button) mTypeButtonGroup.findViewById(R.id.btn_observation);

        mDescription = (AutoCompleteTextView) rootView.findViewById(R.id.description);
        // The adapter starts with no cursor. The filter query provider supplies a new cursor for
        // each typed constraint, and the "description" column is shown in text1.
        mDescriptionsAdapter = new FindItemCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[] { "description" },
                new int[] { android.R.id.text1 },
                0);
        mDescription.setAdapter(mDescriptionsAdapter);
        mDescriptionsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Matches are limited to the current item. mProblemsTableHelper is only assigned
                // further down this method, but filtering runs only once the user types in the
                // shown dialog.
                return mProblemsTableHelper.searchDescriptions(constraint, mItemId);
            }
        });
        // Without this converter the completion text would come from the cursor object itself, not
        // from the chosen description.
        mDescriptionsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cur) {
                int index = cur.getColumnIndex("description");
                return cur.getString(index);
            }
        });
        mDescription.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                Cursor c = null;
                try {
                    // The item at a position is the adapter's cursor moved to that row, so its
                    // description column fills the field.
                    c = (Cursor) listView.getItemAtPosition(position);
                    mDescription.setText(c.getString(c.getColumnIndex("description")));
                } finally {
                    if (c != null) c.close();
                }

            }
        });

        mSignificance = (Spinner) rootView.findViewById(R.id.significance);
        mImpact = (AutoCompleteTextView) rootView.findViewById(R.id.impact);
        // Impact suggestions work the same way as descriptions, using the "impact" column and
        // searchImpacts.
        mImpactsAdapter = new FindItemCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1, null,
                new String[]{"impact"},
                new int[]{android.R.id.text1},
                0);
        mImpact.setAdapter(mImpactsAdapter);
        mImpactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return mProblemsTableHelper.searchImpacts(constraint,mItemId);
            }
        });
        mImpactsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                int index = cursor.getColumnIndex("impact");
                return cursor.getString(index);
            }
        });
        mImpact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                Cursor c = null;
                try {
                    c = (Cursor) listView.getItemAtPosition(position);
                    mImpact.setText(c.getString(c.getColumnIndex("impact")));
                } finally {
                    if (c != null) c.close();
                }
            }
        });

        mAdditional = (EditText) rootView.findViewById(R.id.additional);
        mUrl = (EditText) rootView.findViewById(R.id.url);
        // setup spinner
        mSignificances = StatusAndSignificanceUtils.getSignificancesOrderedByDisplayOrder();
        final ArrayAdapter<Significance> sigAdapter = new ArrayAdapter<Significance>(getActivity(),
                android.R.layout.simple_spinner_item, mSignificances);
        sigAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSignificance.setAdapter(sigAdapter);

        mSuggestion = (AutoCompleteTextView) rootView.findViewById(R.id.suggestion);
        mProblemsTableHelper = new ProblemsTableHelper();
        // add required field validation on description field
        mRequiredFieldTextWatcher = new DescriptionChangedWatcher();
        // Suggestion completions also follow the description pattern, using the "suggestion"
        // column and searchSuggestions.
        mSuggestionsAdapter = new FindItemCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1, null,
                new String[]{"suggestion"},
                new int[]{android.R.id.text1},
                0);
        mSuggestion.setAdapter(mSuggestionsAdapter);
        mSuggestionsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return mProblemsTableHelper.searchSuggestions(constraint,mItemId);
            }
        });
        mSuggestionsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cur) {
                int index = cur.getColumnIndex("suggestion");
                return cur.getString(index);
            }
        });
        mSuggestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                Cursor c = null;
                try {
                    c = (Cursor) listView.getItemAtPosition(position);
                    mSuggestion.setText(c.getString(c.getColumnIndex("suggestion")));
                } finally {
                    if (c != null) c.close();
                }
            }
        });

        mRepairCost = (Spinner) rootView.findViewById(R.id.repair_cost);
        mRepairCostLayout = rootView.findViewById(R.id.repair_cost_layout);
        // Hidden here in every mode when the preference is off; later visibility updates keep the
        // same rule for concerns.
        mRepairCostLayout.setVisibility(mRepairCostEnabled ? View.VISIBLE : View.GONE);
        mUpdateRadioButton = (RadioButton) rootView.findViewById(R.id.update_radio_button);
        mAddSharedRadioButton = (RadioButton) rootView.findViewById(R.id.add_shared_radio_button);
        mAddOneUseRadioButton = (RadioButton) rootView.findViewById(R.id.add_one_use_radio_button);

        // populate if editing
        if (mProblemId == null) {
            mAlertDialog.setTitle(getString(R.string.title_add_custom_concern, mItemName));
            // In add mode an admin sees only "add shared" and it is checked. A non-admin sees no
            // action buttons, and "add one-use" is checked behind the scenes, so their additions
            // always carry the current property id.
            if (mPreferencesHelper.isUserAdminUser()) {
                mUpdateRadioButton.setVisibility(View.GONE);
                mAddSharedRadioButton.setVisibility(View.VISIBLE);
                mAddSharedRadioButton.setChecked(true);
            } else {
                mUpdateRadioButton.setVisibility(View.GONE);
                mAddSharedRadioButton.setVisibility(View.GONE);
                mAddOneUseRadioButton.setVisibility(View.GONE);
                mAddOneUseRadioButton.setChecked(true);
            }

            // Set default check button (from saved state if possible/applicable.)
            if(savedInstanceState != null) {
                // On recreation, the type saved by onSaveInstanceState is restored; on first
                // creation, concern is the default.
                if(savedInstanceState.containsKey(STATE_SELECTED_TAB)) {
                    int id = savedInstanceState.getInt(STATE_SELECTED_TAB);
                    setSelectedType(id);
                }
            } else {
                setSelectedType(mTypeConcernButton.getId());
            }
            // The toggle listeners are only set in add mode, so the type cannot be switched while
            // editing.
            setTypeButtonListeners();
        } else {
            mAlertDialog.setTitle(getString(R.string.title_update_custom_concern, mItemName));
            // Update is the default action in edit mode; onLoadFinished may change the action and
            // relabel the buttons once the details arrive.
            mUpdateRadioButton.setChecked(true);
            getLoaderManager().initLoader(DETAILS_LOADER, null, this);
        }

        // Resizing keeps the form fields visible above the soft keyboard. The window is checked
        // because getWindow can return null.
        if (mAlertDialog.getWindow() != null) {
            mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return mAlertDialog;
    }

    /**
     * Sets the selected flag directly instead of calling RadioGroup.check, so onCheckedChanged
     * does not fire; the field visibility is then updated by hand. The id must belong to a child
     * of the group.
     */
    private void setSelectedType(int viewId) {
        View radioButton =  mTypeButtonGroup.findViewById(viewId);
        radioButton.setSelected(true);
        updateFieldsVisibility();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The target fragment takes priority, and the activity is used only when there is none. A
        // host that doesn't implement Callbacks fails here with a clearer message.
        try {
            mListener = (Callbacks) getTargetFragment();
            if (mListener == null) {
                mListener = (Callbacks) activity;
            }
        } catch (final ClassCastException cce) {
            throw new ClassCastException(
                    "Must implement AddEditCustomProblemDialogFragment.Callbacks");
        }
    }

    @Override
    public void onDestroyView() {
        // The suggestion adapters own their last query cursors; close them with the dialog.
        for (FindItemCursorAdapter adapter : new FindItemCursorAdapter[] {
                mDescriptionsAdapter, mImpactsAdapter, mSuggestionsAdapter }) {
            // Adapters not created yet are skipped; changeCursor(null) closes the cursor each
            // adapter currently holds.
            if (adapter != null) {
                adapter.changeCursor(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResume, so the watcher is never registered twice across pause and resume.
        mDescription.removeTextChangedListener(mRequiredFieldTextWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The watcher only reacts to later edits, so the initial state is computed here. For
        // example, a description of "  " trims to length 0 and leaves OK disabled.
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(mDescription.getText().toString().trim().length() > 0);
        mDescription.addTextChangedListener(mRequiredFieldTextWatcher);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Mirrors the group's checked state into every child's selected flag, which
        // getSelectedTab, updateFieldsVisibility and the positive button all read.
        for (int i = 0; i < group.getChildCount(); i++) {
            final Button view = (Button) group.getChildAt(i);
            view.setSelected(view.getId() == checkedId);
        }
    }

    @Override
    public void onClick(View view) {
        Button button = (Button) view;

        // A click on the already-selected type does nothing. Otherwise check() triggers
        // onCheckedChanged, which updates the selected flags before updateFieldsVisibility reads
        // them.
        if (!button.isSelected()) {
            ((RadioGroup)button.getParent()).check(button.getId());
            updateFieldsVisibility();
        }
    }

    /**
     * Also resets the dialog title, since it differs between concern and observation.
     */
    private void updateFieldsVisibility() {
        if (mTypeConcernButton.isSelected()) {
            setConcernFieldsVisibility();
        } else {
            setObservationFieldsVisibility();
        }
    }

    private void setConcernFieldsVisibility() {
        mSignificance.setVisibility(View.VISIBLE);
        mImpact.setVisibility(View.VISIBLE);
        mSuggestion.setVisibility(View.VISIBLE);
        mAdditional.setVisibility(View.VISIBLE);
        // The repair cost row still follows the preference, even for concerns.
        mRepairCostLayout.setVisibility(mRepairCostEnabled ? View.VISIBLE : View.GONE);
        mAlertDialog.setTitle(getString(R.string.title_add_custom_concern, mItemName));
    }

    private void setObservationFieldsVisibility() {
        mSignificance.setVisibility(View.GONE);
        mImpact.setVisibility(View.GONE);
        mSuggestion.setVisibility(View.GONE);
        mAdditional.setVisibility(View.GONE);
        mRepairCostLayout.setVisibility(View.GONE);
        mAlertDialog.setTitle(getString(R.string.title_add_custom_observation, mItemName));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only DETAILS_LOADER is known. It yields null without a problem id, but onCreateDialog
        // only starts it in edit mode.
        switch (id) {
            case DETAILS_LOADER:
                Loader<Cursor> detailsLoader = null;
                if (mProblemId != null) {
                    detailsLoader = new ProblemDetailsCursorLoader(getActivity(), mProblemId);
                }
                return detailsLoader;

            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()) {
            case DETAILS_LOADER:
                // An empty result leaves the form as onCreateDialog set it up.
                if (data.moveToFirst()) {
                    // Column layout read here: 0 description, 1 significance id, 3 impact, 4
                    // suggestion, 5 repair cost, 6 additional, 7 URL; a non-null value in column 8
                    // marks the problem as inspection-specific.
                    final String description = data.getString(0);
                    final int significanceId = data.getInt(1);
                    final String impact = data.getString(3);
                    final String suggestion = data.getString(4);
                    final String additional = data.getString(6);
                    final String url = data.getString(7);
                    final int repairCost = data.getInt(5);
                    boolean isInspectionSpecific = data.getString(8) != null;

                    mDescription.setText(description);

                    // a significance id of 100 marks an observation
                    if (significanceId != 100) {
                        mAlertDialog.setTitle(getString(R.string.title_update_custom_concern, mItemName));

                        // A linear search maps the loaded id to a spinner position; if no
                        // significance matches, the spinner keeps its current selection.
                        for (int i = 0; i < mSignificances.size(); i++) {
                            Significance s = mSignificances.get(i);

                            if (s.id == significanceId) {
                                mSignificance.setSelection(i);
                                break;
                            }
                        }

                        // The type is fixed to concern and the other type is disabled; the toggle
                        // listeners were never set in edit mode.
                        mTypeConcernButton.setSelected(true);
                        mTypeObservationButton.setEnabled(false);
                        // Admins choose between updating and creating a new shared copy. For an
                        // inspection-specific concern the update label says one-use and the
                        // one-use add option is hidden.
                        if (mPreferencesHelper.isUserAdminUser()) {
                            if (isInspectionSpecific) {
                                mUpdateRadioButton.setText(R.string.update_one_use_concern_button_text);
                                mUpdateRadioButton.setChecked(true);
                                mAddSharedRadioButton.setText(R.string.create_concern_from_one_use_button_text);
                                mAddOneUseRadioButton.setVisibility(View.GONE);
                            } else {
                                mUpdateRadioButton.setText(R.string.update_shared_concern_button_text);
                                mAddSharedRadioButton.setText(R.string.create_concern_from_shared_button_text);
                            }
                        } else {
                            mUpdateRadioButton.setVisibility(View.GONE);
                            mAddSharedRadioButton.setVisibility(View.GONE);
                            mAddOneUseRadioButton.setVisibility(View.GONE);
                            // Non-admins see no choice: an inspection-specific concern is updated
                            // in place, while a shared one results in a new one-use concern
                            // instead of an edit.
                            if (isInspectionSpecific) {
                                mUpdateRadioButton.setChecked(true);
                            } else {
                                mAddOneUseRadioButton.setChecked(true);
                            }
                        }
                    } else {
                        mAlertDialog.setTitle(getString(R.string.title_update_custom_observation, mItemName));
                        mTypeObservationButton.setSelected(true);
                        mTypeConcernButton.setEnabled(false);
                        mSignificance.setVisibility(View.GONE);
                        mImpact.setVisibility(View.GONE);
                        mSuggestion.setVisibility(View.GONE);
                        mAdditional.setVisibility(View.GONE);
                        mRepairCostLayout.setVisibility(View.GONE);

                        // Same admin labelling as for concerns, with the observation texts.
                        if (mPreferencesHelper.isUserAdminUser()) {
                            if (isInspectionSpecific) {
                                mUpdateRadioButton.setText(R.string.update_one_use_observation_button_text);
                                mUpdateRadioButton.setChecked(true);
                                mAddSharedRadioButton.setText(R.string.create_observation_from_one_use_button_text);
                                mAddOneUseRadioButton.setVisibility(View.GONE);
                            } else {
                                mUpdateRadioButton.setText(R.string.update_observation_button_text);
                                mAddSharedRadioButton.setText(R.string.create_observation_button_text);
                            }
                        } else {
                            mUpdateRadioButton.setVisibility(View.GONE);
                            mAddSharedRadioButton.setVisibility(View.GONE);
                            mAddOneUseRadioButton.setVisibility(View.GONE);

                            // For a non-admin, an edited observation always becomes a new one-use
                            // observation, whether or not the original was inspection-specific.
                            mAddOneUseRadioButton.setChecked(true);
                        }
                    }
                    // concern
                    mImpact.setText(impact);
                    mSuggestion.setText(suggestion);
                    mAdditional.setText(additional);
                    mUrl.setText(url);

                    // cost
                    mRepairCost.setSelection(repairCost);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to do
    }

    private void setTypeButtonListeners() {
        // The group listener keeps the selected flags in sync, and the click listeners change the
        // type and update the fields.
        mTypeButtonGroup.setOnCheckedChangeListener(this);
        mTypeConcernButton.setOnClickListener(this);
        mTypeObservationButton.setOnClickListener(this);
    }

    /**
     * Kept as one instance so the same object can be added in onResume and removed in onPause.
     */
    private class DescriptionChangedWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable editable) {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(editable.toString().trim().length() > 0);
        }
    }
}
