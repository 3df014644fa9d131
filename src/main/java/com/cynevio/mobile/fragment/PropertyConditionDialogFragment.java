/*
 * Lets the user edit a property's inspection summary in an AlertDialog. On first creation a loader
 * queries the stored summary from the local database and copies it into the text field. After
 * recreation the text saved in onSaveInstanceState is restored instead, so the stored value does
 * not overwrite the user's edits. OK writes the text back to the properties row through
 * AsyncResourceManager, and cancel discards it.
 */
package com.cynevio.mobile.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

/**
 * This fragment is shown as dialog for editing the property condition summary.
 */
public class PropertyConditionDialogFragment extends DialogFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = LogUtils.makeLogTag(PropertyConditionDialogFragment.class);

  /**
   * Argument key for the property row ID; newInstance writes it and onCreateDialog reads it.
   */
  public static final String ARG_PROPERTY_ID = "arg_property_id";

  private static final int DETAILS_LOADER = 1;

  /**
   * Bundle key for the unsaved text in the field, used across recreation.
   */
  private static final String KEY_CONDITION = "key_condition";

  private String mPropertyId;

  private AlertDialog mAlertDialog;

  private EditText mConditionEditText;

  public static PropertyConditionDialogFragment newInstance(String propertyId) {
    final PropertyConditionDialogFragment f = new PropertyConditionDialogFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PROPERTY_ID, propertyId);
    f.setArguments(args);
    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_property_condition, null);
    mPropertyId = getArguments().getString(ARG_PROPERTY_ID);

    // The OK handler puts the field text under inspection_summary and passes it, with the table
    // name and mPropertyId, to AsyncResourceManager.update.
    mAlertDialog = builder.setView(v)
        .setTitle(getString(R.string.title_property_condition_summary))
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            final ContentValues values = new ContentValues();
            values.put("inspection_summary",
                mConditionEditText.getText().toString());
            AsyncResourceManager.getInstance().update("properties", mPropertyId, values);
          }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        }).create();

    // Looked up after the dialog is built but before the restore and the loader callback below,
    // both of which write into it.
    mConditionEditText = (EditText) v.findViewById(R.id.conditionEditText);

    // A saved state means the loader is skipped, so the user's text wins over the database value;
    // a null saved string leaves the field empty.
    if (savedInstanceState != null) {
      String condition = savedInstanceState.getString(KEY_CONDITION);

      if (condition != null) {
        mConditionEditText.setText(condition);
      }
    } else {
      getLoaderManager().initLoader(DETAILS_LOADER, null, this);
    }

    return mAlertDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saves the current text, even if empty, so it can be restored when the dialog is recreated.
    outState.putString(KEY_CONDITION, mConditionEditText.getText().toString());
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case DETAILS_LOADER:
        return new PropertyConditionCursorLoader(getActivity(), mPropertyId);
      default:
        throw new IllegalArgumentException("Unknown loader id: " + id);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case DETAILS_LOADER:
        if (data.moveToFirst()) {
          // Only the first row is read, and a null summary leaves the field as it is.
          String condition = data.getString(PropertyConditionCursorLoader.COLUMN_PROPERTY_CONDITION);

          if (condition != null) {
            mConditionEditText.setText(condition);
          }
        }
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  private static class PropertyConditionCursorLoader extends SimpleCursorLoader {
    /**
     * The ? placeholder is bound to the property ID from mSelectionArgs, so the ID is never put
     * into the SQL text.
     */
    private static final String SQL = "SELECT inspection_summary FROM properties WHERE id = ?";

    private String[] mSelectionArgs;

    /**
     * Index of inspection_summary, the only column in the SELECT list.
     */
    public static final int COLUMN_PROPERTY_CONDITION = 0;

    public PropertyConditionCursorLoader(Context context, String propertyId) {
      super(context);
      mSelectionArgs = new String[] {propertyId};
      // Logs the query and its argument when the loader is created.
      Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
    }

    @Override
    public Cursor loadInBackground() {
      // Runs on the loader's background thread; the cursor it returns is delivered to
      // onLoadFinished.
      return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
    }
  }
}
