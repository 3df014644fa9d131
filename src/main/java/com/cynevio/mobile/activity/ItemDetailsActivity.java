/*
 * Shows the detail pages of the items in one property room, one ItemDetailsFragment per page in a
 * ViewPager, with an action-bar drop-down that lists the same items plus a final "add new item"
 * entry. One loader fetches the room's property items and another fetches the room name for the
 * title. Each items result gets an extra "add" row appended, and that merged cursor is shared by
 * the drop-down adapter and a freshly built pager adapter. The pager hides the last row, so page
 * positions and drop-down positions line up. Adding, renaming and deleting an item run database
 * writes through AsyncWorkManager and then reload the items or finish the activity, and coach-mark
 * overlays can walk the user through the current page.
 */
package com.cynevio.mobile.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.DefaultLimitationsTableHelper;
import com.cynevio.mobile.data.PropertyItemsCursorLoader;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyProblemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.domain.Item;
import com.cynevio.mobile.fragment.EditTextDialogFragment;
import com.cynevio.mobile.fragment.EnterItemNameDialog;
import com.cynevio.mobile.fragment.FindItemDialogFragment;
import com.cynevio.mobile.fragment.ItemDetailsFragment;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.CoachMarksHelper;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.cynevio.mobile.misc.UpdateItemStatusAsyncTask;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;

import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;

/**
 * Listens for three things: the rename dialog (onTextChanged), the find-item dialog
 * (onFindItemDialogPositiveClick) and the callbacks of both cursor loaders.
 */
public class ItemDetailsActivity extends AppCompatActivity implements EditTextDialogFragment.EditTextDialogListener, LoaderManager.LoaderCallbacks<Cursor>,
        FindItemDialogFragment.FindItemDialogListener {

    /**
     * Special id of the adapter item to add new items
     */
    private static final int ADD_NEW_ITEM_ID = -1;

    /**
     * Filled by the dependency injector in onCreate. It is read only when an item is added, to
     * copy that item's default limitations.
     */
    @Inject
    DefaultLimitationsTableHelper defaultLimitationsTableHelper;

    private static final String TAG = LogUtils.makeLogTag(ItemDetailsActivity.class);
    /**
     * Required extra: onCreate reads it through getExtras() with no null check, and both loaders
     * query with it.
     */
    public static final String ARG_PROPERTY_ROOM_ID = "arg_property_room_id";
    public static final String ARG_PROPERTY_ITEM_NAME = "arg_property_item_name";
    /**
     * Also used as a fragment argument key in ItemPagerAdapter.getItem, and rewritten in the
     * intent by setCurrentItemInActivity.
     */
    public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";
    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on.
     */
    private static final int PROPERTY_ITEMS_LOADER = 0;
    private static final int PROPERTY_ROOM_LOADER = 1;

    private ViewPager mViewPager;
    /**
     * The instance made in onCreate has no cursor and is never attached to the pager. It exists so
     * changeCursor can be called on it before the first load. Each items load replaces it with a
     * new adapter.
     */
    private ItemPagerAdapter mItemPagerAdapter;
    /**
     * Rows hold the item id in column 1 and the name in column 2, plus the appended add row, so it
     * has one row more than the pager has pages.
     */
    private CursorAdapter mPropertyItemsAdapter;
    /**
     * The room is fixed for the activity's life. The item id changes when the user picks from the
     * drop-down or adds an item, and rename and delete act on it.
     */
    private String mPropertyRoomId, mPropertyItemId;

    @Inject
    PropertyItemsTableHelper propertyItemsTableHelper;

    @Inject
    PropertyRoomItemsTableHelper propertyRoomItemsTableHelper;

    @Inject
    PropertyRoomsTableHelper propertyRoomsTableHelper;

    /**
     * Listener for the pull down menu of item names in the action bar
     */
    private ActionBar.OnNavigationListener mPullDownNavigationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyneVioApplication app = (CyneVioApplication) getApplication();
        // Injection must happen before the loaders and helpers are used below.
        app.getDependencyInjector().inject(this);

        setContentView(R.layout.activity_item_details);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Placeholder adapter without data; see mItemPagerAdapter.
        mItemPagerAdapter = new ItemPagerAdapter(this, getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Swiping a page selects the same index in the drop-down. This is correct only because
        // both adapters read the same cursor in the same order.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        // Only when UploadErrorDialogActivity started this activity for a result and there is no
        // auth token: shows a toast and opens the inspection list. The setup below still runs.
        if (startedFromService() && !loggedIn()) {
            Toast.makeText(this, "You are not logged in", Toast.LENGTH_SHORT).show();
            startInspectionListActivity();
        }

        // Both ids must be read before configureActionBar, because initLoader calls onCreateLoader
        // at once and that reads mPropertyRoomId.
        mPropertyRoomId = getIntent().getExtras().getString(ARG_PROPERTY_ROOM_ID);
        mPropertyItemId = getIntent().getExtras().getString(ARG_PROPERTY_ITEM_ID);

        configureActionBar();

        // Shown automatically unless disabled app-wide. They can still be forced from the menu.
        if (!CyneVioApplication.isCoachmarksDisabled()) {
            showCoachMarks();
        }
    }

    private void configureActionBar() {
        // Hide the title, instead the item name will be displayed in the pull down
        final ActionBar actionBar = getSupportActionBar();
        // Empty until the room loader finishes, which sets the room name as the title.
        actionBar.setTitle("");

        // Instead of item title display in tabs, display item names in a pull down menu
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Cursor is supplied later by the property items loader
        mPropertyItemsAdapter = new SimpleCursorAdapter(
                this, R.layout.actionbar_spinner_dropdown_item, null,
                new String[]{"name"},
                new int[]{android.R.id.text1}, 0);

        // With initLoader, an existing loader is reused after a configuration change and its last
        // result is delivered again, instead of running a new query.
        getSupportLoaderManager().initLoader(PROPERTY_ITEMS_LOADER, null, this);
        getSupportLoaderManager().initLoader(PROPERTY_ROOM_LOADER, null, this);

        // Created after the adapter it reads from. Both are handed to the action bar together
        // below.
        mPullDownNavigationListener = new PullDownNavigationListener();

        // Tell the action bar to show the pull down menu of item names
        actionBar.setListNavigationCallbacks(mPropertyItemsAdapter, mPullDownNavigationListener);
    }

    /**
     * Records the drop-down selection so that a recreated activity, which rereads the extra in
     * onCreate, opens on this item.
     */
    private void setCurrentItemInActivity(String newItemId) {
        mPropertyItemId = newItemId;
        // So if the user rotates the device the item displayed in fragment will be reloaded
        // instead of reverting to last selected in menu
        getIntent().putExtra(ARG_PROPERTY_ITEM_ID, mPropertyItemId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // Returns without asking the parent to refresh its room list.
            case android.R.id.home:
                // Go back to parent activity
                returnToParent(false);
                break;
            case R.id.action_delete_item:
                confirmDeleteItem();
                break;
            // The dialog is titled with action_edit_item_name. onTextChanged acts only when it
            // receives that same title id, and it then renames the item in mPropertyItemId.
            case R.id.action_edit_item_name:
                EnterItemNameDialog dialog = new EnterItemNameDialog();
                dialog.setTitle(R.string.action_edit_item_name);
                String currentItemName = getCurrentItemName();
                dialog.setText(currentItemName);
                dialog.show(getSupportFragmentManager(), "editItemName");
                break;
            // Passing true shows the marks immediately and ignores the single-shot record.
            case R.id.action_show_tips:
                showCoachMarks(true);
                break;
            default:
                // Unhandled menu ids go to the superclass, which also decides the return value.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void confirmDeleteItem() {
        // On OK, the dialog runs doDeleteItem through the hosting activity.
        DeleteItemDialogFragment deleteItemDialogFragment = new DeleteItemDialogFragment();
        deleteItemDialogFragment.show(getSupportFragmentManager(), "deleteItem");
    }

    private String getCurrentItemName() {
        // CursorAdapter.getItem moves the shared cursor to this index and returns it, so column 2
        // is the name of the selected row.
        int index = getSupportActionBar().getSelectedNavigationIndex();
        Cursor propertyItemsCursor = (Cursor) mPropertyItemsAdapter.getItem(index);
        return propertyItemsCursor.getString(2);
    }

    /**
     * Navigate back to parent activity
     *
     * @param refreshRooms True if the parent activity should reload the list of rooms
     *                     for this property.
     */
    private void returnToParent(boolean refreshRooms) {
        // The parent activity is the one declared for this activity in the manifest.
        Intent parentIntent = NavUtils.getParentActivityIntent(this);

        // Read by the parent. Only false is passed in the shown code.
        parentIntent.putExtra("arg_refresh_rooms", refreshRooms);
        // CLEAR_TOP with SINGLE_TOP pops activities above an existing parent and gives it this
        // intent, instead of stacking a new parent.
        parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(parentIntent);
        // Finishing removes this screen, so Back does not return to it.
        finish();
    }

    @Override
    public void onFindItemDialogPositiveClick(FindItemDialogFragment dialog) {
        final Item addedItem = dialog.getFoundItem();
        // Database writes happen in the setAsyncWork lambda, and the result is handled in the
        // setAsyncResult lambda.
        AsyncWorkManager.withResults()
                .setAsyncWork(() -> doAddItemId(addedItem, mPropertyRoomId))
                .setAsyncResult(result -> {
                    // Null means doAddItemId found the room is not on the current property. A
                    // non-null result is the property item id, whether new or reused.
                    if (result != null) {
                        String propertyItemId = (String) result;
                        // Update UI to reflect new item
                        sendAnalyticEvent("AddItem");
                        // Set before the reload so onLoadFinished finds the new item's row and
                        // opens its page.
                        mPropertyItemId = propertyItemId;
                        getSupportLoaderManager().restartLoader(PROPERTY_ITEMS_LOADER, null, this);
                    } else {
                        Utility.showToast(ItemDetailsActivity.this, R.string.app_error);
                    }
                })
                .build();
    }

    /**
     * @param addedItem - Item to add to property (or property room)
     * @param propertyRoomId - PropertyRoom to add item to
     * @return Database id of the property item, or null if the room is not on the current property
     */
    private String doAddItemId(final Item addedItem, String propertyRoomId) {
        // Becomes true only when the room belongs to the current property. Otherwise the method
        // returns null.
        boolean isAddedItem = false;
        String newPropertyItemId = null;

        // Id of an existing property item on this property for the same item, if any
        String propertyItemId = propertyItemsTableHelper.getIdForSharedItem(addedItem.getId(), CyneVioApplication.getCurrentPropertyId());

        // Guards against adding to a room whose id is not on the current property.
        int roomCount = propertyRoomsTableHelper.getCountForRoomAndProperty(CyneVioApplication.getCurrentPropertyId(), propertyRoomId);

        if (roomCount > 0) {
            Log.d(TAG, "Added a " + addedItem);

            // If no property item for this catalogue item exists yet, one is created with the
            // satisfactory status. Otherwise the existing one is reused, so one property item can
            // be linked to several rooms.
            if (propertyItemId == null) {
                ContentValues propertyItemValues = new ContentValues();
                propertyItemValues.put("item", addedItem.getId());
                propertyItemValues.put("name", addedItem.getName());
                propertyItemValues.put("status", StatusAndSignificanceUtils.getSatisfactoryStatusId());
                propertyItemValues.put("property", CyneVioApplication.getCurrentPropertyId());
                // The return value of insert becomes the id used for the room link and
                // limitations.
                newPropertyItemId = ResourceManager.getInstance().insert("property_items", propertyItemValues);
            } else {
                newPropertyItemId = propertyItemId;
            }

            // Links the item to the room only once. Adding an item already in the room changes
            // nothing and still returns its id.
            boolean roomContains = propertyRoomItemsTableHelper.getId(propertyRoomId, newPropertyItemId) != null;
            if (!roomContains) {
                ContentValues propertyRoomItemsValues = new ContentValues();
                propertyRoomItemsValues.put("status", StatusAndSignificanceUtils.getSatisfactoryStatusId());
                propertyRoomItemsValues.put("property_room", propertyRoomId);
                propertyRoomItemsValues.put("property_item", newPropertyItemId);

                ResourceManager.getInstance().insert("property_room_items", propertyRoomItemsValues);

                // Attach the item's default limitations to the property item
                ArrayList<String> defaultLimitations = defaultLimitationsTableHelper.getLimitationsForItem(addedItem.getId());
                if (defaultLimitations.size() > 0) {
                    // This runs whenever a new room link is made, including when the property item
                    // was reused from another room.
                    for (String defaultLimitation : defaultLimitations) {
                        ContentValues pilValues = new ContentValues();
                        pilValues.put("limitation", defaultLimitation);
                        pilValues.put("property_item", newPropertyItemId);
                        ResourceManager.getInstance().insert("property_item_limitations", pilValues);
                    }
                }
            }
            isAddedItem = true;
        }

        // When the room check failed, null is returned even if a property item id was looked up.
        if (!isAddedItem) {
            newPropertyItemId = null;
        }
        return newPropertyItemId;
    }

    /**
     * Tracks application analytic info about specified event.
     */
    private void sendAnalyticEvent(String action) {
        // The screen name is derived from this class, so every event from this activity shares the
        // category and screen.
        AnalyticHelper.sendEvent("MultipleNavigation", action, AnalyticUtils.getScreenNameActivity(getClass()));
    }

    @Override
    public void onTextChanged(int title, String text) {
        ContentValues values = new ContentValues();
        // Rename is the only text dialog handled. Other title ids are ignored.
        if (title == R.string.action_edit_item_name) {
            values.put("name", text);

            // Updates the property_items row for the current item, then restarts the items loader
            // so both the drop-down and the pages show the new name.
            AsyncWorkManager.withResults()
                    .setAsyncWork( () -> { return ResourceManager.getInstance().update("property_items", mPropertyItemId, values); } )
                    .setAsyncResult( updating -> { getSupportLoaderManager().restartLoader(PROPERTY_ITEMS_LOADER, null, this); })
                    .build();
        }
    }

    /**
     * Does the delete item and returns a boolean indicating whether
     * to end this activity immediately. Runs synchronously, so call it from a background task.
     * @return true if this activity should finish
     */
    private boolean doDeleteItem() {
        boolean finish = false;
        // This local helper hides the injected field of the same name, so this method uses its own
        // instance.
        PropertyRoomItemsTableHelper propertyRoomItemsTableHelper = new PropertyRoomItemsTableHelper();
        String propertyRoomItemId = propertyRoomItemsTableHelper.getId(mPropertyRoomId, mPropertyItemId);

        // Nothing is deleted, and false is returned, unless both ids are set and a room link
        // exists.
        if (mPropertyRoomId != null && mPropertyItemId != null && propertyRoomItemId != null) {
            finish = true;
            ResourceManager.getInstance().delete("property_room_items", propertyRoomItemId);

            // The count is taken after the link is removed. Zero means no other room uses the
            // item, so the property item itself is deleted.
            if (propertyRoomItemsTableHelper.getCountForPropertyItem(mPropertyItemId) == 0) {
                ResourceManager.getInstance().delete("property_items", mPropertyItemId);
            } else {
                // The item is still in other rooms: remove only its problems in this room
                PropertyProblemsTableHelper propertyProblemsTableHelper = new PropertyProblemsTableHelper();
                // Only problems recorded against this room are removed. The item's problems in
                // other rooms stay.
                ArrayList<String> propertyProblemIds = propertyProblemsTableHelper.getIdsForPropertyItemAndPropertyRoom(mPropertyItemId, mPropertyRoomId);
                for (String propertyProblemId : propertyProblemIds) {
                    ResourceManager.getInstance().delete("property_problems", propertyProblemId);
                }
                // For example, an item in rooms A and B with two problems in A: deleting from A
                // removes the link and both problems, starts the status update task and returns
                // false. An item only in A loses its link and its row, and true is returned.
                if (propertyProblemIds.size() > 0) {
                    // Recompute the item status in the background
                    String propertyId = CyneVioApplication.getCurrentPropertyId();
                    new UpdateItemStatusAsyncTask(this, true).execute(new String[]{mPropertyItemId, propertyId});
                    finish = false;
                }
            }
        }
        return finish;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader;
        switch (id) {
            case PROPERTY_ITEMS_LOADER:
                // Query over the items linked to this room. Its rows carry the item id in column 1
                // and the name in column 2.
                cursorLoader = new PropertyItemsCursorLoader(this, mPropertyRoomId, false);
                break;
            case PROPERTY_ROOM_LOADER:
                cursorLoader = new PropertyRoomCursorLoader(this, mPropertyRoomId);
                break;
            default:
                // Only the two ids above are ever passed to initLoader or restartLoader.
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
        return cursorLoader;
    }

    /**
     * A Cursor Loader for the name of a property room
     */
    private static class PropertyRoomCursorLoader extends SimpleCursorLoader {
        /**
         * Index 0 because the query selects the name column only.
         */
        public static final int COLUMN_ROOM_NAME = 0;
        // Boolean flag indicating whether duplicate rows should be eliminated or not
        private final boolean DISTINCT = true;
        /**
         * Not a compile-time constant, so SQL must stay declared below it. Fields initialise in
         * textual order, and otherwise COLUMNS would still be null here.
         */
        private final String[] COLUMNS = new String[]{
                "name"};

        private final String TABLES = "property_rooms";
        private final String WHERE = "id = ?";

        private final String GROUP_BY = null;
        private final String HAVING = null;
        private final String ORDER_BY = null;
        private final String LIMIT = null;
        /**
         * Built per instance as a SELECT DISTINCT name FROM property_rooms WHERE id = ? query.
         */
        private final String SQL = SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public PropertyRoomCursorLoader(Context context, String propertyRoomId) {
            super(context);
            // The room id is bound as a selection argument, not spliced into the SQL text.
            mSelectionArgs = new String[]{propertyRoomId};

            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Returns an unfiltered raw cursor. An unknown id yields zero rows, and onLoadFinished
            // then leaves the title unchanged.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            switch (loader.getId()) {
                case PROPERTY_ITEMS_LOADER:
                    Log.d(TAG, String.format("Found %d items in room %s", data.getCount(), mPropertyRoomId));
                    int pos = 0;
                    // With zero items, neither adapter is updated. The drop-down keeps its
                    // previous cursor and never shows the add row for this load.
                    if (!data.moveToFirst()) {
                        Log.d(TAG, "No items found in room");
                    } else {
                        // Find the current item position
                        while (!mPropertyItemId.equals(data.getString(1))) {
                            // Walks rows until column 1 equals the current item id. For ids [a, b,
                            // c] and current b, pos ends at 1. An unknown id falls back to page 0.
                            boolean hasNext = data.moveToNext();
                            if (hasNext) {
                                pos += 1;
                            } else {
                                Log.w(TAG, "Could not find item with id " + mPropertyItemId);
                                pos = 0;
                                break;
                            }
                        }
                        // Add an item for adding a new item at the end of the list
                        Cursor cursorWithAddItem = withAddNewItemSelection(data);
                        // CursorAdapter.changeCursor also closes the cursor it held before.
                        mPropertyItemsAdapter.changeCursor(cursorWithAddItem);
                        // Closes the old pager cursor before the adapter is replaced.
                        mItemPagerAdapter.changeCursor(null);
                        // A new adapter, instead of swapping data, makes FragmentStatePagerAdapter
                        // build its pages again from the new cursor.
                        mItemPagerAdapter = new ItemPagerAdapter(this, getSupportFragmentManager(), cursorWithAddItem);
                        mViewPager.setAdapter(mItemPagerAdapter);
                        // Triggers onPageSelected, which also moves the drop-down to pos.
                        mViewPager.setCurrentItem(pos);
                    }
                    break;
                case PROPERTY_ROOM_LOADER:
                    if (data.moveToFirst()) {
                        // Only the first row is used. DISTINCT on an id match gives at most one
                        // name per room id.
                        String roomName = data.getString(PropertyRoomCursorLoader.COLUMN_ROOM_NAME);
                        Log.d(TAG, "Got room name " + roomName);
                        getSupportActionBar().setTitle(roomName);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Log the exception before rethrowing it
            Log.e(e);
            // Allowed without a throws clause because the try block can only throw unchecked
            // exceptions, so the rethrow keeps that type.
            throw e;
        }
    }

    private Cursor withAddNewItemSelection(Cursor data) {
        // Uses the same column set as the property items query, so both cursors merge column for
        // column.
        MatrixCursor addItemCursor = new MatrixCursor(PropertyItemsCursorLoader.COLUMNS_BASE, 1);
        // Puts -1 in the first two columns and the label in the third. PullDownNavigationListener
        // detects this row by an id equal to ADD_NEW_ITEM_ID.
        addItemCursor.addRow(new Object[]{ADD_NEW_ITEM_ID, ADD_NEW_ITEM_ID,
                getString(R.string.action_add_new_item)});
        // For example, three items give a four-row merged cursor: the drop-down shows four entries
        // and the pager three pages.
        return new MergeCursor(new Cursor[]{data, addItemCursor});
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Runs for either loader, so a reset of the room loader also empties both item adapters.
        mPropertyItemsAdapter.changeCursor(null);
        mItemPagerAdapter.changeCursor(null);
    }

    /**
     * A {@link FragmentStatePagerAdapter} that creates an {@link ItemDetailsFragment}
     * for each item in the backing cursor.
     */
    public static class ItemPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Must be an ItemDetailsActivity, because getItem casts it to read the room id.
         */
        private Context mContext;
        private Cursor mData;

        /**
         * Has no cursor, so its count is 0.
         */
        public ItemPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        public ItemPagerAdapter(Context context, FragmentManager fm, Cursor data) {
            super(fm);
            mContext = context;
            mData = data;
        }

        /**
         * Owns the cursor: replacing it closes the previous one, and null empties the pager.
         */
        public void changeCursor(Cursor data) {
            Cursor old = mData;
            mData = data;
            if (old != null) {
                old.close();
            }
            notifyDataSetChanged();
        }

        /**
         * Excludes the final add row: four cursor rows give three pages, and no cursor gives none.
         */
        @Override
        public int getCount() {
            // The last item result in the query is for 'Add new item'
            return mData == null ? 0 : (mData.getCount() - 1);
        }

        @Override
        public Fragment getItem(int position) {
            // Get an ItemDetailFragment for the item _position_ in the Cursor
            Fragment fragment = null;
            // The pager asks only for positions below getCount, so the add row never becomes a
            // page.
            if (mData.moveToPosition(position)) {
                String itemId = mData.getString(1);
                String itemName = mData.getString(2);

                fragment = new ItemDetailsFragment();
                Bundle args = new Bundle();
                args.putString(ARG_PROPERTY_ITEM_ID, itemId);
                // Every page shares the activity's room id. Only the item id and name come from
                // the row.
                args.putString(ARG_PROPERTY_ROOM_ID, ((ItemDetailsActivity) mContext).mPropertyRoomId);
                args.putString(ARG_PROPERTY_ITEM_NAME, itemName);
                fragment.setArguments(args);
                Log.d(TAG, "Created fragment for item at position " + position);
            } else {
                // Returns null, which FragmentStatePagerAdapter cannot add as a page.
                Log.e(TAG, "Could not get item from position " + position);
            }
            return fragment;
        }

    }

    private class PullDownNavigationListener implements ActionBar.OnNavigationListener {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            // The add row opens the item search dialog. Its positive result comes back through
            // onFindItemDialogPositiveClick, which adds the item and reloads the list.
            if (itemId == ADD_NEW_ITEM_ID) {
                FindItemDialogFragment findItemDialogFragment =
                        FindItemDialogFragment.newInstance(R.string.add_new_item);
                findItemDialogFragment.show(getSupportFragmentManager(), "addItem");
            } else {
                // The same row position indexes the pager page, because the pager shows the same
                // cursor minus the last row.
                Cursor pullDownItem = (Cursor) mPropertyItemsAdapter.getItem(itemPosition);
                String propertyItemId = pullDownItem.getString(1);
                // When the given item is selected, switch to the corresponding page in
                // the ViewPager.
                mViewPager.setCurrentItem(itemPosition);
                // Keeps rename and delete acting on the page the user picked.
                setCurrentItemInActivity(propertyItemId);
                // Logged only for real item selections, not for the add row.
                sendAnalyticEvent("ViewItem");
            }
            return true;
        }
    }

    public static class DeleteItemDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Cancel dismisses the dialog and does nothing else.
            builder.setMessage(R.string.delete_item_confirmation)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            final ItemDetailsActivity itemDetailsActivity = (ItemDetailsActivity) getActivity();
                            // doDeleteItem runs inside setAsyncWork, and its boolean result
                            // decides in setAsyncResult whether to close the activity.
                            AsyncWorkManager.withResults()
                            .setAsyncWork(() -> itemDetailsActivity.doDeleteItem())
                            .setAsyncResult(resultObj -> {
                                // When the item is gone from the room and no status update was
                                // started, the activity finishes.
                                boolean finish = (Boolean) resultObj;
                                if (finish) {
                                    itemDetailsActivity.finish();
                                }
                            })
                            .build();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    private void startInspectionListActivity() {
        // Started without extra flags, and nothing else in this method finishes the current
        // activity.
        Intent intent = new Intent(this, InspectionListsActivity.class);
        startActivity(intent);
    }

    private boolean loggedIn() {
        // A null authorization token counts as not logged in.
        return APIHelper.getInstance().getAuthorizationToken() != null;
    }

    private boolean startedFromService() {
        ComponentName callingActivity = getCallingActivity();
        // getCallingActivity is non-null only when this activity was started for a result. Only
        // that caller class counts.
        return callingActivity == null ? false : callingActivity.getClassName().equals(UploadErrorDialogActivity.class.getName());
    }

    private void showCoachMarks() {
        // Automatic path: delayed, and recorded as a single shot.
        showCoachMarks(false);
    }

    private void showCoachMarks(boolean overrideSingleShot) {
        // Forced from the menu: no delay. Automatic: one second, so the pager pages have time to
        // lay out.
        long initialDelayMillis = overrideSingleShot ? 0 : 1000;

        // Use a delay to ensure all view UI elements have rendered before we attempt to use them.
        findViewById(android.R.id.content).postDelayed(new Runnable() {
            // Kept across clicks: 0 to 2 step through the next three marks, and any later value
            // hides the overlay.
            int counter;
            ShowcaseView showCaseView;

            @Override
            public void run() {
                // Current fragment is instantiated
                PagerAdapter fragAdapter = mViewPager.getAdapter();
                // Nothing to show before the items loader has attached a pager adapter with at
                // least one page.
                if (fragAdapter == null || fragAdapter.getCount() == 0) {
                    return;
                }
                // instantiateItem returns the fragment already built for the visible page, whose
                // view holds the target buttons.
                final ItemDetailsFragment currFrag = (ItemDetailsFragment) fragAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if (currFrag != null && currFrag.getView() != null) {
                    // Single shot id, or -1 to always show when forced from the menu
                    int shotId = overrideSingleShot ? CoachMarksHelper.SHOT_ID_INVALID : CoachMarksHelper.SHOT_ID_ITEM_DETAILS;
                    // The first mark targets the camera photo button. With the invalid shot id it
                    // is shown every time, and with the details id it is shown once.
                    showCaseView =
                            new ShowcaseView.Builder(ItemDetailsActivity.this)
                                    .setTarget(new ViewTarget(currFrag.getView().findViewById(R.id.btn_add_camera_photo)))
                                    .setContentTitle(R.string.item_photos_video_text_gallery_title)
                                    .setContentText(R.string.item_photos_video_text_gallery_text)
                                    .singleShot(shotId)
                                    .blockAllTouches()
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Each click moves the highlight along the fragment's
                                            // views: disclaimers label, then description editor
                                            // button, then tested button, and the fourth click
                                            // hides the overlay.
                                            switch (counter) {
                                                case 0: // 2nd coachmark
                                                    // Goal: Uncover text label
                                                    showCaseView.setContentTitle(getString(R.string.item_disclaimers_title));
                                                    showCaseView.setContentText(getString(R.string.item_disclaimers_text));
                                                    showCaseView.setShowcase(new ViewTarget(currFrag.getView().findViewById(R.id.label_disclaimers)), true);
                                                    break;
                                                case 1: // 3rd coachmark
                                                    // Goal: Uncover description editor button
                                                    showCaseView.setContentTitle(getString(R.string.item_descriptions_title));
                                                    showCaseView.setContentText(getString(R.string.item_descriptions_text));
                                                    showCaseView.setShowcase(new ViewTarget(currFrag.getView().findViewById(R.id.edit_description_button)), true);
                                                    break;
                                                case 2: // 4th coachmark
                                                    // Goal: Uncover 'tested' button
                                                    showCaseView.setContentTitle(getString(R.string.item_tested_title));
                                                    showCaseView.setContentText(getString(R.string.item_tested_text));
                                                    showCaseView.setShowcase(new ViewTarget(currFrag.getView().findViewById(R.id.btnTested)), true);
                                                    break;
                                                default:
                                                    // end of coachmarks
                                                    showCaseView.hide();
                                            }
                                            // Incremented after the switch, so the first click
                                            // sees 0.
                                            counter = counter + 1;
                                        }
                                    })
                                    .build();
                }
            }
        }, initialDelayMillis);
    }
}
