/*
 * Lets the user move a media file to another room and item of a property through two spinners,
 * each filled by a cursor loader that queries SQLite. getArgs reads the starting ids from the
 * intent extras, and the loaders read them in onCreateLoader. When rooms load, the starting room
 * is selected. Each room selection restarts the item loader for that room, and the item list then
 * reselects by id, then by last chosen name, else the first entry. On the done action,
 * applyChanges rewrites the problem-media and item-media rows and finishes with RESULT_OK.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.PropertyItemMediaTableHelper;
import com.cynevio.mobile.data.PropertyProblemMediaTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.domain.PropertyItemMedia;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.Arrays;

import junit.framework.Assert;

/**
 * Lets the user change the photo location: the property room and/or property item assigned to a media file.
 */
public class ChangeMediaLocationActivity extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Tag for the debug line each loader logs with its SQL and selection args.
   */
  private static final String TAG = LogUtils.makeLogTag(ChangeMediaLocationActivity.class);

  /**
   * Intent extra keys. getArgs asserts all of these except PROPERTY_PROBLEM_MEDIA_ID, which may be
   * absent.
   */
  public static final String PROPERTY_ID = "property_id";
  public static final String PROPERTY_ROOM_ID = "property_room_id";
  public static final String PROPERTY_ITEM_ID = "property_item_id";
  public static final String PROPERTY_PROBLEM_MEDIA_ID = "property_problem_media_id";
  public static final String PROPERTY_ITEM_MEDIA_ID = "property_item_media_id";

  /**
   * Loader ids, matched by both onCreateLoader and onLoadFinished.
   */
  private static final int PROPERTY_ROOMS_LOADER = 10;
  private static final int PROPERTY_ROOM_ITEMS_LOADER = 20;

  private String mPropertyId;
  private String mPropertyRoomId;
  private String mPropertyItemId;
  private String mPropertyProblemMediaId;
  private String mPropertyItemMediaId;
  /**
   * Name of the item last selected in the item spinner. When the item list reloads for another
   * room, setCurrentItemSelected uses it to pick an item with the same name.
   */
  private String mPropertyItemName;
  private String mCurrentPropertyRoomId;

  @BindView(R.id.propertyRoomSpinner)
  Spinner mRoomSpinner;
  @BindView(R.id.propertyItemSpinner)
  Spinner mItemSpinner;

  private SimpleCursorAdapter mRoomAdapter;
  private SimpleCursorAdapter mItemAdapter;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_change_photo_location);
    ButterKnife.bind(this);

    // getArgs must run before initLoaders, because onCreateLoader reads mPropertyId and
    // mCurrentPropertyRoomId. initSpinners must also come first, because onLoadFinished swaps
    // cursors into the adapters it creates.
    getArgs();
    initActionBar();
    initSpinners();
    initLoaders();
  }

  private void initActionBar() {
    // noinspection ConstantConditions
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
    }
  }

  private void initLoaders() {
    getSupportLoaderManager().initLoader(PROPERTY_ROOMS_LOADER, null, this);
    // The first item query uses the starting room id copied into mCurrentPropertyRoomId by
    // getArgs.
    getSupportLoaderManager().initLoader(PROPERTY_ROOM_ITEMS_LOADER, null, this);
  }

  private void getArgs() {
    Bundle args = getIntent().getExtras();

    // A missing key leaves its field null. For the asserted fields this stops creation below. A
    // null problem media id makes applyChanges skip the problem-media delete.
    if (args.containsKey(PROPERTY_ID)) {
      mPropertyId = args.getString(PROPERTY_ID);
    }
    if (args.containsKey(PROPERTY_ROOM_ID)) {
      mPropertyRoomId = args.getString(PROPERTY_ROOM_ID);
    }
    if (args.containsKey(PROPERTY_ITEM_ID)) {
      mPropertyItemId = args.getString(PROPERTY_ITEM_ID);
    }
    if (args.containsKey(PROPERTY_PROBLEM_MEDIA_ID)) {
      mPropertyProblemMediaId = args.getString(PROPERTY_PROBLEM_MEDIA_ID);
    }
    if (args.containsKey(PROPERTY_ITEM_MEDIA_ID)) {
      mPropertyItemMediaId = args.getString(PROPERTY_ITEM_MEDIA_ID);
    }

    // TODO notify user about incorrect args
    Assert.assertNotNull(mPropertyId);
    // A null here throws an AssertionFailedError out of onCreate.
    Assert.assertNotNull(mPropertyRoomId);
    Assert.assertNotNull(mPropertyItemId);
    Assert.assertNotNull(mPropertyItemMediaId);

    // room whose items are loaded; updated when the user selects another room
    mCurrentPropertyRoomId = mPropertyRoomId;
  }

  private void initSpinners() {
    // Both adapters start with no cursor until onLoadFinished swaps one in. The column "name" is
    // shown in text1, and flag 0 registers no content observer.
    mRoomAdapter = new SimpleCursorAdapter(this,
        android.R.layout.simple_spinner_dropdown_item,
        null,
        new String[]{"name"},
        new int[]{android.R.id.text1},
        0);

    mRoomSpinner.setAdapter(mRoomAdapter);
    mRoomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // This also fires after setCurrentRoomSelected picks the starting room programmatically.
        // restartLoader drops the old loader, so onCreateLoader builds a new one with the updated
        // room id.
        mCurrentPropertyRoomId = getSelectedPointId(mRoomSpinner,
            PropertyRoomsCursorLoader.COLUMN_ROOM_ID);
        getSupportLoaderManager()
            .restartLoader(PROPERTY_ROOM_ITEMS_LOADER, null, ChangeMediaLocationActivity.this);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    mItemAdapter = new SimpleCursorAdapter(this,
        android.R.layout.simple_spinner_dropdown_item,
        null,
        new String[]{"name"},
        new int[]{android.R.id.text1},
        0);

    mItemSpinner.setAdapter(mItemAdapter);
    mItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // keep item name for fallback matching
        Cursor c = (Cursor) mItemSpinner.getItemAtPosition(position);
        // Index 2 is pi.name in the item query.
        mPropertyItemName = c.getString(PropertyRoomItemsCursorLoader.COLUMN_ROOM_NAME);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_change_concern_location_fragment, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both home and done leave the screen; only done saves first.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.action_done) {
      applyChanges();
      onBackPressed();
    } else {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  private void applyChanges() {
    // Null when a spinner has no selected row, e.g. an empty or not yet loaded list. Nothing is
    // then written, and applyChanges does not call setResult or finish.
    String newPropertyRoomId = getSelectedPointId(mRoomSpinner,
        PropertyRoomsCursorLoader.COLUMN_ROOM_ID);
    String newPropertyItemId = getSelectedPointId(mItemSpinner,
        PropertyRoomsCursorLoader.COLUMN_ROOM_ID);
    if (newPropertyRoomId == null || newPropertyItemId == null) {
      return;
    }

    // True when either the room or the item differs. Example: same item id but another room gives
    // true, so the problem-media link is deleted but no item media is copied.
    boolean isSpotUpdated = !(newPropertyRoomId.equals(mPropertyRoomId) &&
        mPropertyItemId.equals(newPropertyItemId));

    // delete problem media file from old location; done before returning, so the usage count
    // below no longer includes this link
    if (mPropertyProblemMediaId != null && isSpotUpdated) {
      ResourceManager.getInstance()
          .delete("property_problem_media", mPropertyProblemMediaId);
    }

    // copy photo to the new item and delete the old one if no problem uses it
    if (!mPropertyItemId.equals(newPropertyItemId)) {
      PropertyProblemMediaTableHelper ppmth = new PropertyProblemMediaTableHelper();
      PropertyItemMediaTableHelper pimth = new PropertyItemMediaTableHelper();

      // The old row supplies media type and filename, so the new row refers to the same file.
      PropertyItemMedia oldMediaFile = pimth.getById(mPropertyItemMediaId);

      ContentValues values = new ContentValues();
      values.put("media_type", oldMediaFile.getMediaType());
      values.put("property_item", newPropertyItemId);
      values.put("filename", oldMediaFile.getFilename());

      AsyncResourceManager.getInstance().insert("property_item_media", values);

      // The old item media row is removed only when no problem media still counts it. The count is
      // taken after the problem-media delete above has been done.
      int usages = ppmth.countForMedia(oldMediaFile.getId());
      // When usages is 0, no problem media counts the old row any longer, so it is deleted.
      if (usages <= 0) {
        AsyncResourceManager.getInstance().delete(
            "property_item_media",
            oldMediaFile.getId(),
            null,
            true
        );
      }
    }

    // Reached only when both spinners had a selection.
    setResult(Activity.RESULT_OK);
    finish();
  }

  /**
   * Returns the string at columnIdx of the spinner's selected cursor row, or null when nothing is
   * selected. Both queries put the id at index 1, so one index serves either spinner.
   */
  private String getSelectedPointId(Spinner roomSpinner, int columnIdx) {
    // noinspection ConstantConditions
    Cursor room = (Cursor) roomSpinner.getSelectedItem();
    if (room == null) {
      return null;
    }
    return room.getString(columnIdx);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> loader;

    // Each loader captures the field values at creation time, which is why a room change needs
    // restartLoader to pick up the new room id.
    switch (id) {
      case PROPERTY_ROOMS_LOADER:
        loader = new PropertyRoomsCursorLoader(this, mPropertyId);
        break;
      case PROPERTY_ROOM_ITEMS_LOADER:
        loader = new PropertyRoomItemsCursorLoader(this, mCurrentPropertyRoomId);
        break;
      default:
        throw new IllegalArgumentException("Unknown loader id: " + id);
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case PROPERTY_ROOMS_LOADER:
        mRoomAdapter.swapCursor(data);
        // Selecting the room fires the room listener, which reloads the items for it.
        setCurrentRoomSelected();
        break;
      case PROPERTY_ROOM_ITEMS_LOADER:
        mItemAdapter.swapCursor(data);
        setCurrentItemSelected();
        break;
      default:
        break;
    }
  }

  @SuppressWarnings("StatementWithEmptyBody")
  private void setCurrentItemSelected() {
    int idColumnIndex = PropertyRoomItemsCursorLoader.COLUMN_ROOM_ID;
    int nameColumnIndex = PropertyRoomItemsCursorLoader.COLUMN_ROOM_NAME;

    // The empty branch is intended: isMatchingForColumn already set the selection on a match, and
    // the name is tried only if the id fails. Example: "Window" chosen in room A, then room B has
    // its own "Window" row with another id; the id search fails and the name search selects it.
    if (isMatchingForColumn(idColumnIndex, mPropertyItemId) ||
        isMatchingForColumn(nameColumnIndex, mPropertyItemName)) {
    } else {
      // fall back to the first item when neither id nor name matches
      mItemSpinner.setSelection(0);
    }
  }

  /**
   * Selects the first item row whose column equals columnValue and returns true. Returns false for
   * an empty list or a null columnValue, since equals(null) is false.
   */
  private boolean isMatchingForColumn(int columnIndex, String columnValue) {
    boolean isMatching = false;

    for (int i = 0; i < mItemSpinner.getCount(); i++) {
      Cursor c = (Cursor) mItemSpinner.getItemAtPosition(i);
      String value = c.getString(columnIndex);
      if (value.equals(columnValue)) {
        mItemSpinner.setSelection(i);
        isMatching = true;
        break;
      }
    }

    return isMatching;
  }

  private void setCurrentRoomSelected() {
    // Always looks for the starting room mPropertyRoomId. If no row matches, the spinner keeps its
    // default selection.
    for (int i = 0; i < mRoomSpinner.getCount(); i++) {
      Cursor c = (Cursor) mRoomSpinner.getItemAtPosition(i);
      String cursorRoomId = c.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_ID);
      if (cursorRoomId.equals(mPropertyRoomId)) {
        mRoomSpinner.setSelection(i);
        break;
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  /**
   * Loads a property's rooms in room-type row order, then room row order. The inner join leaves
   * out rooms whose type has no room_types row.
   */
  private static class PropertyRoomsCursorLoader extends SimpleCursorLoader {

    // Query params
    private static final String[] COLUMNS = {
        "pr._rowid_ _id",
        "pr.id",
        "pr.name"
    };

    private static final String TABLES =
        "property_rooms pr " +
            "INNER JOIN room_types rt " +
            "ON pr.type = rt.id";

    private static final String WHERE = "pr.property = ?";

    private static final boolean DISTINCT = false;
    private static final String ORDER_BY = "rt._rowid_, pr._rowid_";
    private static final String GROUP_BY = null;
    private static final String HAVING = null;
    private static final String LIMIT = null;

    /**
     * Built once when the class is initialised; the property id is bound as a "?" argument.
     */
    private static final String SQL = SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

    /**
     * Indexes follow the COLUMNS order. The "_id" alias gives SimpleCursorAdapter the row id
     * column it needs.
     */
    public static final int COLUMN_ROW_ID = 0;
    public static final int COLUMN_ROOM_ID = 1;
    public static final int COLUMN_ROOM_NAME = 2;

    private String[] mSelectionArgs;

    PropertyRoomsCursorLoader(Context context, String propertyId) {
      super(context);

      mSelectionArgs = new String[]{ propertyId };

      Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
    }

    @Override
    public Cursor loadInBackground() {
      // Runs off the main thread; the cursor is passed to onLoadFinished.
      return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
    }
  }

  /**
   * Loads the items linked to one room through property_room_items, sorted by item name.
   */
  private static class PropertyRoomItemsCursorLoader extends SimpleCursorLoader {

    // Query params
    private static final String[] COLUMNS = {
        "pi._rowid_ _id",
        "pi.id",
        "pi.name"
    };

    private static final String TABLES =
        "property_items pi  INNER JOIN property_room_items pri  " +
            "ON pi.id = property_item";
    private static final String WHERE = "pri.property_room = ?";

    private static final boolean DISTINCT = false;
    private static final String ORDER_BY = "pi.name";
    private static final String GROUP_BY = null;
    private static final String HAVING = null;
    private static final String LIMIT = null;

    private static final String SQL = SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

    public static final int COLUMN_ROW_ID = 0;
    /**
     * In this query, index 1 holds pi.id and index 2 holds pi.name.
     */
    public static final int COLUMN_ROOM_ID = 1;
    public static final int COLUMN_ROOM_NAME = 2;

    private String[] mSelectionArgs;

    PropertyRoomItemsCursorLoader(Context context, String propertyRoomId) {
      super(context);

      mSelectionArgs = new String[]{ propertyRoomId };

      Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
    }

    @Override
    public Cursor loadInBackground() {
      return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
    }
  }
}
