/*
 * Shows which rooms, systems and items of one property are still incomplete. onCreate reads the
 * property id from the launching intent and starts a cursor loader whose query runs in the
 * background; onLoadFinished clears the layout and hands the cursor to render. render walks the
 * rows, which the query sorts by room then system, adding a header view whenever the room or
 * system name changes and an item view for each incomplete item. A header's checkmark or warning
 * icon is set only after all of that group's rows have been seen.
 */
package com.cynevio.mobile.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;

import java.util.Arrays;

public class InspectionCompletenessActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.makeLogTag(InspectionCompletenessActivity.class);

	private static final int INSPECTION_STATUS_LOADER = 0;

	/**
	 * Intent extra carrying the id of the property whose rooms are listed; it becomes the only
	 * query argument.
	 */
	public static final String EXTRA_PROPERTY_ID = "extra_property_id";
	
	private String		mPropertyId;
	/**
	 * Container that receives room, system and item views in row order, so its children form a
	 * flat, grouped list.
	 */
	private LinearLayout	mLayoutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspection_completeness);
		
		mLayoutView = (LinearLayout) findViewById(R.id.layout);

		mPropertyId = getIntent().getStringExtra(EXTRA_PROPERTY_ID);
		
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The loader calls back into this activity; onCreateLoader reads mPropertyId, so the id
		// must be set before this call.
		getSupportLoaderManager().initLoader(INSPECTION_STATUS_LOADER, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the toolbar's Up button is handled here; every other item falls through to the
		// superclass result.
		boolean handled = true;
		
		switch(item.getItemId()) {
		case android.R.id.home: /* button in the toolbar */
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Loads the room, system and item rows of a property, with their status and limitation count.
	 */
	private static class InspectionCompletenessCursorLoader extends SimpleCursorLoader {

		/**
		 * Rows are ordered by room type, room, system and item so that render sees each room's
		 * rows together and each system's rows together within a room; render relies on this
		 * grouping. limitation_count counts the item's limitation rows, zero when there are none.
		 */
		private static final String SQL =
				"SELECT pr.name room_name, ic.name system_name, pi.name item_name, " +
						"pi.status item_status, pri.status room_item_status, " +
						"(SELECT count(*) FROM property_item_limitations pil " +
						"WHERE pil.property_item = pi.id) AS limitation_count " +
						"FROM property_items pi " +
						"INNER JOIN property_rooms pr ON pri.property_room = pr.id " +
						"INNER JOIN room_types rt ON pr.type = rt.id " +
						"INNER JOIN items i ON pi.item = i.id " +
						"INNER JOIN item_collections ic ON i._root_item_collection = ic.id " +
						"INNER JOIN property_room_items pri ON pi.id = pri.property_item " +
						"WHERE pr.property = ? " +
						"ORDER BY rt._rowid_, pr._rowid_, system_name, item_name";

		/**
		 * Column positions follow the SELECT list order and must change with it.
		 */
		public static final int COLUMN_ROOM_NAME = 0;
		public static final int COLUMN_SYSTEM_NAME = 1;
		public static final int COLUMN_ITEM_NAME = 2;
		public static final int COLUMN_ITEM_STATUS = 3;
		public static final int COLUMN_ROOM_ITEM_STATUS = 4;
		public static final int COLUMN_LIMITATION_COUNT = 5;
		
		private String[] mSelectionArgs;

		public InspectionCompletenessCursorLoader(Context context, String aPropertyId) {
			super(context);
			// The property id fills the single placeholder in the WHERE clause.
			mSelectionArgs = new String[] { aPropertyId };
			Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
		}

		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's background thread; the returned cursor goes to onLoadFinished.
			return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case INSPECTION_STATUS_LOADER:
			return new InspectionCompletenessCursorLoader(this, mPropertyId);

		default:
			// Only one loader id is ever started, so any other id is a programming error.
			throw new IllegalArgumentException("Unknown loader id: " + id);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			Log.d(TAG, "Found " + data.getCount() + " items");

			switch (loader.getId()) {
			case INSPECTION_STATUS_LOADER:
				// The cursor may be delivered again, for example after a configuration change,
				// already iterated; rewinding before the first row lets render's moveToNext loop
				// start at row zero.
				data.moveToPosition(-1);
				// Cleared so a repeated delivery replaces the list instead of appending a second
				// copy.
				mLayoutView.removeAllViews();
				render(data);
				break;
			}
		} catch (Exception e) {
			Log.e(e);
			// Logged then rethrown so the failure still surfaces instead of leaving an empty
			// screen.
			throw e;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	public void render(Cursor data) {
		Log.d(TAG, "render()");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Trackers for the open room and system group; the flags start true and flip to false on
		// the first incomplete item of the group.
		String currentRoomName = null;
		String currentSystemName = null;
		View currentRoomView = null;
		View currentSystemView = null;
		boolean currentRoomIsComplete = true;
		boolean currentSystemIsComplete = true;
		
		while (data.moveToNext()) {
			String roomName = data.getString(InspectionCompletenessCursorLoader.COLUMN_ROOM_NAME);
			String systemName = data.getString(InspectionCompletenessCursorLoader.COLUMN_SYSTEM_NAME);
			String itemName = data.getString(InspectionCompletenessCursorLoader.COLUMN_ITEM_NAME);
			// Completeness is judged from the room-item status, not the item's own status column.
			int status = data.getInt(InspectionCompletenessCursorLoader.COLUMN_ROOM_ITEM_STATUS);
			int limitationCount = data.getInt(InspectionCompletenessCursorLoader.COLUMN_LIMITATION_COUNT);

			Log.d(TAG, String.format("Found row: room=\'%s\', system=\'%s\', item=\'%s\', " +
					"status=%d, limitations=%s", roomName, systemName, itemName, status, limitationCount));

			// A change of room name closes the previous room, whose icon can only be decided now
			// that all its rows have been read. Example: rows Kitchen/Plumbing,
			// Kitchen/Electrical, Bath/Plumbing yield headers Kitchen, Plumbing, Electrical, Bath,
			// Plumbing.
			if (roomName != null && !roomName.equals(currentRoomName)) {
				// Update status on the previous room.
				if (currentRoomView != null) {
					ImageView currentRoomStatusImage = (ImageView) currentRoomView.findViewById(R.id.room_status);
					if (currentRoomIsComplete) {
						currentRoomStatusImage.setImageResource(R.drawable.icon_detail_checkmark);
					} else {
						currentRoomStatusImage.setImageResource(R.drawable.icon_detail_warning);
					}
				}
				currentRoomIsComplete = true;
				currentRoomName = roomName;
				// Resetting the system name makes the next row open a fresh system header under
				// the new room.
				currentSystemName = null;
				currentRoomView = inflater.inflate(R.layout.view_completeness_room_entry, null);

				TextView tv = (TextView) currentRoomView.findViewById(R.id.room_name);
				tv.setText(roomName);
				mLayoutView.addView(currentRoomView);
			}

			// A new room always starts a new system entry, even for the system the previous room
			// ended with.
			if (systemName != null && !systemName.equals(currentSystemName)) {
				// Update status on the previous system.
				if (currentSystemView != null) {
					ImageView currentSystemStatusImage = (ImageView) currentSystemView.findViewById(R.id.system_status);
					if (currentSystemIsComplete) {
						currentSystemStatusImage.setImageResource(R.drawable.icon_detail_checkmark);
					} else {
						currentSystemStatusImage.setImageResource(R.drawable.icon_detail_warning);
					}
				}
				currentSystemIsComplete = true;
				currentSystemName = systemName;
				currentSystemView = inflater.inflate(R.layout.view_completeness_system_entry, null);

				TextView tv = (TextView) currentSystemView.findViewById(R.id.system_name);
				tv.setText(systemName);
				mLayoutView.addView(currentSystemView);
			}

			// An item counts as incomplete unless it is satisfactory, not applicable, or not
			// tested with at least one limitation. Example: not tested with limitationCount 0 is
			// incomplete, with limitationCount 2 it is complete.
			if (status != StatusAndSignificanceUtils.getSatisfactoryStatusId() &&
				status != StatusAndSignificanceUtils.getNotApplicableStatusId() &&
				(status != StatusAndSignificanceUtils.getNotTestedStatusId() || limitationCount <= 0))
			{
				Log.d(TAG, "Item is not complete");
				
				// One incomplete item marks both its room and its system with a warning.
				currentRoomIsComplete = false;
				currentSystemIsComplete = false;
				// Only incomplete items get a row; complete ones add nothing to the layout.
				View currentItemView = inflater.inflate(R.layout.view_completeness_item_entry, null);

				TextView tv = (TextView) currentItemView.findViewById(R.id.item_name);
				tv.setText(itemName);
				mLayoutView.addView(currentItemView);
				
			} else {
				Log.d(TAG, "Item is complete");
			}
		}

		// Update status on the last room and system.
		if (currentRoomView != null) {
			// The last room and system never see a following name change, so their icons are set
			// here; with no rows both views stay null and nothing is set.
			ImageView currentRoomStatusImage = (ImageView) currentRoomView.findViewById(R.id.room_status);
			currentRoomStatusImage.setImageResource(currentRoomIsComplete
					? R.drawable.icon_detail_checkmark : R.drawable.icon_detail_warning);
		}
		if (currentSystemView != null) {
			ImageView currentSystemStatusImage = (ImageView) currentSystemView.findViewById(R.id.system_status);
			currentSystemStatusImage.setImageResource(currentSystemIsComplete
					? R.drawable.icon_detail_checkmark : R.drawable.icon_detail_warning);
		}
	}
}
