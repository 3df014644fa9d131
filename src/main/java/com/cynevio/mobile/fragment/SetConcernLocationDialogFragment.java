package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.AutocompleteArrayAdapter;
import com.cynevio.mobile.misc.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits a concern's location with autocomplete suggestions. OK reports the new trimmed location,
 * or null when nothing changed.
 */
public class SetConcernLocationDialogFragment
    extends BaseAnalyticDialogFragment {

  private static final String TAG = LogUtils.makeLogTag(SetConcernLocationDialogFragment.class);

  private static final String KEY_STATE_LOCATION = "key_state_location";
  private static final String ARG_LOCATION = "arg_location";
  private String mOriginalLocation;

  private AutoCompleteTextView mNewLocationNameField;
  private SetConcernLocationDialogListener mListener;

  AlertDialog mDialog;

  public static SetConcernLocationDialogFragment newInstance(String location) {
    SetConcernLocationDialogFragment f = new SetConcernLocationDialogFragment();

    Bundle args = new Bundle();
    args.putString(ARG_LOCATION, location);
    f.setArguments(args);

    return f;
  }

  public interface SetConcernLocationDialogListener {
    void onSetConcernLocationOKClicked(String newConcernLocation);
  }

  /**
   * Called when a fragment is first attached to its activity.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mListener = (SetConcernLocationDialogListener) activity;
    } catch (ClassCastException cce) {
      throw new ClassCastException(activity.toString() + " must implement SetConcernLocationDialogListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The original location is read again each time the dialog is built; it is the baseline for
    // getNewPropertyProblemLocation.
    mOriginalLocation = getArguments().getString(ARG_LOCATION);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Specify Location");

    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_consern_location, null);

    // Pre-populate the dialog with a possible new value for the concern's location
    initializeEditLocationField(view);

    // Text saved across recreation takes precedence over the original argument.
    if (savedInstanceState != null) {
      setLocation(savedInstanceState.getString(KEY_STATE_LOCATION));
    } else {
      setLocation(mOriginalLocation);
    }

    builder.setView(view)
            // Add action button
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int id) {
                mListener.onSetConcernLocationOKClicked(getNewPropertyProblemLocation());
              }
            })

            .setNegativeButton(R.string.cancel, null);

    // Kept so setOkButtonEnable can reach the positive button. It is still null while setLocation
    // runs above, so the first enable check is made in onResume.
    mDialog = builder.create();

    return mDialog;
  }

  private void initializeEditLocationField(View view) {

    // Populate the auto complete list with common locations from a
    // resource file
    String[] commonLocations = getActivity().getResources().getStringArray(R.array.common_concern_locations);

    ArrayList<String> commonLocationsList = new ArrayList<String>();
    commonLocationsList.addAll(Arrays.asList(commonLocations));
    // Skip the first entry of the common locations array
    commonLocationsList.remove(0);

    AutocompleteArrayAdapter commonLocationsAdapter = new AutocompleteArrayAdapter(getActivity(),
        R.layout.fragment_change_concern_location_dropdown,
        R.id.location_name_text_view,
        commonLocationsList);

    mNewLocationNameField = (AutoCompleteTextView) view.findViewById(R.id.property_location_add_auto_complete);
    mNewLocationNameField.setAdapter(commonLocationsAdapter);
    // Suggestions start after a single typed character.
    mNewLocationNameField.setThreshold(1);
    mNewLocationNameField.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {

        setOkButtonEnable(s);
      }
    });

  }

  @Override
  public void onResume() {
    super.onResume();
    // The dialog's buttons exist once it is shown, so the OK state is set here for the initial
    // text.
    setOkButtonEnable(mNewLocationNameField.getText());
  }

  /**
   * Attempts to enable and disable the 'OK' button based on whether the input
   * is empty or not.
   * @param cs    The value the user entered into the EditText field.
   */
  private void setOkButtonEnable(Editable cs) {
    // Whitespace-only input counts as empty and keeps OK disabled.
    boolean isValueEmpty = TextUtils.isEmpty(cs.toString().trim());
    if (mDialog != null) {
      mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!isValueEmpty);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // When we focus on the location name EditText field, drop down a list of
    // potential location names
    mNewLocationNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
          mNewLocationNameField.showDropDown();
        }
      }
    });

    // Set an OnTouchListener to the AutoCompleteTextView so we can always
    // be notified when user touches it (so as to get the filter list)
    mNewLocationNameField.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        mNewLocationNameField.showDropDown();
        // Returning false lets the field handle the touch normally, for cursor placement and
        // focus.
        return false;
      }
    });
  }

  @Override
  public void onStop() {
    super.onStop();

    // Release the listeners
    mNewLocationNameField.setOnFocusChangeListener(null);
    mNewLocationNameField.setOnTouchListener(null);
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_STATE_LOCATION, mNewLocationNameField.getText().toString());
  }

  private void setLocation(String location) {
    mNewLocationNameField.setText(location);
  }

  /**
   * Returns the trimmed text, or null when it equals the original. With no original, empty text
   * also gives null. For example, original "Attic" and typed " Attic " give null, while an
   * existing original and empty text give "".
   */
  private String getNewPropertyProblemLocation() {
    String newLocation = mNewLocationNameField.getText().toString().trim();

    if (mOriginalLocation == null) {
      if (newLocation.length() == 0)
        newLocation = null;

    } else if (mOriginalLocation.equals(newLocation)) {

      // There is no difference, so return null
      newLocation = null;
    }

    return newLocation;
  }

}
