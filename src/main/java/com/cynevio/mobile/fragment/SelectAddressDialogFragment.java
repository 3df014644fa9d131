/*
 * Shows a single-choice dialog of addresses parsed from a JSON array string, followed by a
 * trailing "None of these" row, and reports the choice to the host activity. newInstance stores
 * the address array text and the request object as strings in the arguments, and onCreate parses
 * them back into fields. onCreateDialog builds the row labels and the dialog. onAttach binds the
 * host activity as Callbacks. When OK is pressed, the callback receives the chosen address object,
 * or null for the extra row, together with the parsed request object.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAddressDialogFragment
    extends DialogFragment {

  private static final String TAG = LogUtils.makeLogTag(SelectAddressDialogFragment.class);

  private static final String ARG_JSON_ADDRESSES = "arg_json_addresses";
  private static final String ARG_POST_PROPERTIES_REQUEST_JSON
      = "arg_post_properties_request_json";

  private ListAdapter mAdapter;
  private int mSelectedAddressIndex;

  private JSONArray mAddresses;
  private JSONObject mPostPropertiesRequestJSON;

  private Callbacks mCallbacks;

  public static SelectAddressDialogFragment newInstance(String jsonAddresses, JSONObject postPropertiesRequestJSON) {
    SelectAddressDialogFragment fragment = new SelectAddressDialogFragment();
    Bundle args = new Bundle();
    args.putString(ARG_JSON_ADDRESSES, jsonAddresses);
    // A Bundle has no slot for a JSONObject, so the object is stored as its text form and rebuilt
    // in onCreate.
    args.putString(ARG_POST_PROPERTIES_REQUEST_JSON, postPropertiesRequestJSON.toString());
    fragment.setArguments(args);
    return fragment;
  }

  public SelectAddressDialogFragment() {
    // requires an empty constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, both parsed fields stay null.
    if(getArguments() != null) {
      try {
        mAddresses = new JSONArray(getArguments().getString(ARG_JSON_ADDRESSES));
        mPostPropertiesRequestJSON = new JSONObject(getArguments().getString(ARG_POST_PROPERTIES_REQUEST_JSON));
      } catch (JSONException jsone) {
        // A parse failure is only logged, and any field not yet assigned stays null. mAddresses
        // may be set while the request object is not.
        Log.e(TAG, jsone);
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String addressType;
    // The extra capacity of one is for the "None of these" row added after the loop.
    ArrayList<String> addressDisplayChoices = new ArrayList<String>(mAddresses.length() + 1);

    for (int i = 0; i < mAddresses.length(); i++) {
      try {
        JSONObject address = mAddresses.getJSONObject(i);
        // The row label is the subpremise when getStringOrNull returns one, otherwise the street.
        // For example, {"subpremise":"4B","street":"Main St"} shows "4B".
        addressType = Utility.getStringOrNull(address, "subpremise");

        if (addressType != null)
          addressDisplayChoices.add(addressType);
        else
          addressDisplayChoices.add(address.getString("street"));

      } catch (JSONException jsone) {
        Log.e(TAG, jsone);
      }
    }

    // extra choice for the user if none of them actually match what he has exactly...
    addressDisplayChoices.add("None of these");

    mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout
        .simple_list_item_single_choice, addressDisplayChoices);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // The last row, "None of these", is preselected. With 3 addresses the list holds 4 rows and
    // index 3 is checked.
    mSelectedAddressIndex = addressDisplayChoices.size() - 1;

    builder.setSingleChoiceItems(mAdapter, mSelectedAddressIndex, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A tap only records the index; nothing is reported until OK is pressed.
            mSelectedAddressIndex = which;
          }
       })
          .setTitle("Select Unit Number")

          // Add action button
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
              // mCallbacks is assigned in onAttach; if it is null, OK just dismisses the dialog.
              if (mCallbacks != null) {
                JSONObject selectedAddress = null;
                // The extra row sits at index mAddresses.length(), so selectedAddress stays null.
                // With 3 addresses, index 3 gives null and indices 0 to 2 are looked up in the
                // array.
                if (mSelectedAddressIndex == mAddresses.length()) {
                  // we have a "None of these" option whose index corresponds
                  // with the length of the choices array
                } else {
                  try {
                    selectedAddress = mAddresses.getJSONObject(mSelectedAddressIndex);
                  } catch (JSONException jsone) {
                    Log.e(TAG, jsone);
                  }
                }
                mCallbacks.onSelectAddressDialogOKButtonClicked(selectedAddress, mPostPropertiesRequestJSON);
              }
            }
          })

          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel adds nothing beyond the dialog's default dismissal.
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
          });

    return builder.create();
  }

  public interface Callbacks{
    void onSelectAddressDialogOKButtonClicked(JSONObject address, JSONObject postPropertiesRequestJSON);
  }

  /**
   * Called when a fragment is first attached to its activity.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The cast fails if the host does not implement Callbacks. It is rethrown with a message
      // naming the activity.
      mCallbacks = (Callbacks) activity;
    } catch (ClassCastException cce) {
      throw new ClassCastException(activity.toString()
          + " must implement SelectAddressDialogFragment.Callbacks");
    }

  }
}
