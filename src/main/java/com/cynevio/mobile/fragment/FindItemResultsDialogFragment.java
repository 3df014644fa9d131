/*
 * Shows an alert dialog listing every property item with a given item id in a given property, with
 * its room and its media and concern counts, and reports the tapped row to a listener. newInstance
 * packs the two ids into arguments. onCreateDialog reads them, builds the dialog around a cursor
 * adapter that starts with no cursor, and starts the loader. The loader runs one SQL query off the
 * main thread, and onLoadFinished hands the cursor to the adapter. A tap reads the room and item
 * ids from that row, passes them to the listener chosen in onAttach and dismisses the dialog.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

/**
 * Dialog listing the property items of a given item, with their rooms
 */
public class FindItemResultsDialogFragment extends BaseAnalyticDialogFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = LogUtils.makeLogTag(FindItemResultsDialogFragment.class);

  public static final String ARG_ITEM_ID = "arg_item_id";
  public static final String ARG_PROPERTY_ID = "arg_property_id";

  /**
   * Receives the room id and property item id of the tapped row; implemented by the target
   * fragment or, when none is set, the host activity.
   */
  public interface FindItemResultsDialogListener {

    void onFindItemResultsDialogItemClick(String propertyRoomId,
        String propertyItemId);

  }

  /**
   * Set in onAttach, so it is in place before any row can be tapped.
   */
  private FindItemResultsDialogListener mListener;

  private static final int PROPERTY_ITEMS_LOADER = 0;

  private AlertDialog mAlertDialog;
  private PropertyItemsAdapter mAdapter;
  private String mItemId;
  private String mPropertyId;

  public static FindItemResultsDialogFragment newInstance(String itemId,
      String propertyId) {
    FindItemResultsDialogFragment f = new FindItemResultsDialogFragment();

    Bundle args = new Bundle();
    args.putString(ARG_ITEM_ID, itemId);
    args.putString(ARG_PROPERTY_ID, propertyId);
    f.setArguments(args);

    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // These fields must be set before initLoader below, because onCreateLoader builds the query
    // from them.
    mItemId = getArguments().getString(ARG_ITEM_ID);
    mPropertyId = getArguments().getString(ARG_PROPERTY_ID);
    // Rows appear only once onLoadFinished swaps a cursor in.
    mAdapter = new PropertyItemsAdapter(getActivity(), null);

    AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(getActivity());
    dialogBuilder.setTitle(R.string.title_find_item_results);
    // No click listener is passed here; the handler is attached to the dialog's list view after
    // create().
    dialogBuilder.setAdapter(mAdapter, null);
    dialogBuilder.setPositiveButton(getString(R.string.ok), null);
    mAlertDialog = dialogBuilder.create();
    mAlertDialog.getListView()
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
            Log.d(TAG, "onItemClick(), position: " + position);

            // CursorAdapter.getItem moves the adapter's cursor to the tapped position, so the two
            // id columns read below belong to that row.
            Cursor c = (Cursor) mAdapter.getItem(position);
            String propertyRoomId =
                c.getString(PropertyItemsCursorLoader.COLUMN_PROPERTY_ROOM_ID);
            String propertyItemId =
                c.getString(PropertyItemsCursorLoader.COLUMN_PROPERTY_ITEM_ID);

            mListener.onFindItemResultsDialogItemClick(propertyRoomId,
                propertyItemId);

            // The listener is notified before dismissal, so it runs while the dialog is still
            // showing.
            mAlertDialog.dismiss();
          }
        });

    // Starts or reconnects to loader 0; on a fresh start the manager calls onCreateLoader with
    // this id.
    getLoaderManager().initLoader(PROPERTY_ITEMS_LOADER, null, this);

    return mAlertDialog;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Verify that the target fragment or host activity implements the callback interface
    try {
      // A target fragment takes precedence over the activity; if the chosen one does not implement
      // the interface, the cast fails and is rethrown with a clearer message.
      mListener = (FindItemResultsDialogListener) getTargetFragment();
      if (mListener == null) {
        // No target fragment set, fall back to the host activity
        mListener = (FindItemResultsDialogListener) activity;
      }
    } catch (ClassCastException e) {
      throw new ClassCastException(
          "Must implement FindItemResultsDialogListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume; the helper adds the empty view only the first time.
    setListViewEmptyViewIfNeeded();
  }

  /**
   * The column constants are positions in the SELECT list, so reordering the query means updating
   * them; for example pr.name is the fifth selected expression, hence index 4.
   */
  private static class PropertyItemsCursorLoader extends SimpleCursorLoader {

    public static final int COLUMN_ROWID = 0;
    public static final int COLUMN_PROPERTY_ITEM_ID = 1;
    public static final int COLUMN_PROPERTY_ITEM_NAME = 2;
    public static final int COLUMN_PROPERTY_ROOM_ID = 3;
    public static final int COLUMN_PROPERTY_ROOM_NAME = 4;
    public static final int COLUMN_MEDIA_COUNT = 5;
    public static final int COLUMN_CONCERN_COUNT = 6;

    /**
     * pi.rowid is aliased to _id because CursorAdapter needs that column. An item linked to two
     * rooms yields two rows, one per room, sorted by room name then item name. The two subqueries
     * count media and problem rows per property item and give 0 when there are none.
     */
    private static final String SQL =
            "SELECT pi.rowid AS _id, pi.id, pi.name, pr.id, pr.name, \n" +
            "(SELECT count(*)\n" +
            "FROM property_item_media pim\n" +
            "WHERE pim.property_item = pi.id),\n" +
            "(SELECT count(*)\n" +
            "FROM property_problems pp\n" +
            "WHERE pp.property_item = pi.id)\n" +
            "FROM property_items pi\n" +
            "INNER JOIN property_room_items pri\n" +
            "ON pri.property_item = pi.id\n" +
            "INNER JOIN property_rooms pr\n" +
            "ON pr.id = pri.property_room\n" +
            "WHERE pi.item = ?\n" +
            "AND pi.property = ?\n" +
            "ORDER BY pr.name, pi.name";

    private String[] mSelectionArgs;

    public PropertyItemsCursorLoader(Context context, String itemId,
        String propertyId) {
      super(context);

      // The order must match the placeholders: the item id for pi.item, then the property id for
      // pi.property.
      mSelectionArgs = new String[]{itemId, propertyId};

      Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(
          mSelectionArgs));
    }

    @Override
    public Cursor loadInBackground() {
      // Runs on the loader's background thread; the cursor it returns is delivered to
      // onLoadFinished.
      return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
    }
  }

  class PropertyItemsAdapter extends CursorAdapter {

    PropertyItemsAdapter(Context context, Cursor c) {
      super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(context);
      return inflater
          .inflate(R.layout.find_item_result_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      String roomName =
          cursor.getString(PropertyItemsCursorLoader.COLUMN_PROPERTY_ROOM_NAME);
      String itemName =
          cursor.getString(PropertyItemsCursorLoader.COLUMN_PROPERTY_ITEM_NAME);
      int mediaCount =
          cursor.getInt(PropertyItemsCursorLoader.COLUMN_MEDIA_COUNT);
      int concernCount =
          cursor.getInt(PropertyItemsCursorLoader.COLUMN_CONCERN_COUNT);

      TextView roomAndItem =
          (TextView) view.findViewById(R.id.room_and_item_name);
      // For example, room "Kitchen" and item "Sink" display as "Kitchen - Sink".
      roomAndItem.setText(roomName + " - " + itemName);

      TextView mediaCountView = (TextView) view.findViewById(R.id.media_count);
      mediaCountView.setText(String.valueOf(mediaCount));

      TextView concernCountView =
          (TextView) view.findViewById(R.id.concern_count);
      concernCountView.setText(String.valueOf(concernCount));

    }

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Only loader id 0 is known; any other id is rejected.
    switch (id) {
      case PROPERTY_ITEMS_LOADER:
        Loader<Cursor> propertyItemsLoader =
            new PropertyItemsCursorLoader(getActivity(), mItemId, mPropertyId);
        return propertyItemsLoader;
      default:
        throw new IllegalArgumentException("Unknown loader id: " + id);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    try {
      switch (loader.getId()) {
        case PROPERTY_ITEMS_LOADER:
          // A null or empty result leaves the adapter's current cursor in place, so on a first
          // load the list stays empty and the empty view shows.
          if (data != null && data.moveToFirst()) {
            // changeCursor also closes the cursor it replaces.
            mAdapter.changeCursor(data);
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
      Log.e(e);
      // The exception is logged and then rethrown, so a failure here still propagates.
      throw e;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's cursor when the loader is reset, so the adapter no longer refers to data
    // the loader is discarding.
    mAdapter.changeCursor(null);
  }

  private void setListViewEmptyViewIfNeeded() {
    ListView listView = mAlertDialog.getListView();

    // This check keeps repeated onResume calls from adding a second empty view to the list's
    // parent.
    if (listView.getEmptyView() == null) {
      // The view is inflated without a parent and added to the list view's own container;
      // setEmptyView then switches between the two as the adapter's row count changes.
      View v = LayoutInflater.from(getActivity())
          .inflate(R.layout.find_item_results_empty_view, null);
      ((ViewGroup) listView.getParent()).addView(v);
      listView.setEmptyView(v);
    }
  }

}
