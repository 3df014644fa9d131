/*
 * Turns the base dialog's text field into an autocomplete field for entering a room name,
 * suggesting the names returned by RoomTypesTableHelper.
 */
package com.cynevio.mobile.fragment;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.AutocompleteArrayAdapter;
import com.cynevio.mobile.data.RoomTypesTableHelper;

public class EnterRoomNameDialog extends EditTextDialogFragment {

  @Override
  protected int getLayoutId() {
    return R.layout.dialog_enter_room_name;
  }

  @Override
  protected EditText initEditTextField(final View rootView) {
    final AutoCompleteTextView textView = (AutoCompleteTextView) rootView.findViewById(R.id.text);

    // Each suggestion is drawn with the platform's single-line list item layout.
    AutocompleteArrayAdapter adapter = new AutocompleteArrayAdapter(getActivity(),
        android.R.layout.simple_list_item_1,
        new RoomTypesTableHelper()
            .getNames());
    textView.setAdapter(adapter);

    return textView;
  }

}
