/*
 * Shows one room of a property and lets the user switch, add, rename and delete rooms from an
 * action-bar dropdown, and add or find items in the current room. The dropdown is filled by
 * PROPERTY_ROOMS_LOADER; onLoadFinished picks the row to select, preferring a pending
 * mRoomIdToSelectOnReload over mPropertyRoomId, and appends a synthetic "add new room" row whose
 * id is -1. Dialog callbacks start database writes through AsyncWorkManager, and their result
 * callbacks either restart the loader or navigate away. mPropertyRoomId is the shared state: the
 * item-add helpers, rename and delete all read it, onSaveInstanceState keeps it, and changeRoom
 * updates it along with the activity intent and the detail fragment.
 */
package com.cynevio.mobile.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.DefaultLimitationsTableHelper;
import com.cynevio.mobile.data.PropertiesPrototypeRoomsTableHelper;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsCursorLoader;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.RoomTypesTableHelper;
import com.cynevio.mobile.data.dto.RoomType;
import com.cynevio.mobile.domain.Item;
import com.cynevio.mobile.fragment.ConfirmationDialogFragment;
import com.cynevio.mobile.fragment.EditTextDialogFragment;
import com.cynevio.mobile.fragment.EnterRoomNameDialog;
import com.cynevio.mobile.fragment.FindItemDialogFragment;
import com.cynevio.mobile.fragment.FindItemResultsDialogFragment;
import com.cynevio.mobile.fragment.RoomDetailsFragment;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import junit.framework.Assert;

/**
 * Each implemented interface lets a dialog, the loader or an error source report back to this
 * activity, and the callbacks below route those reports to database work or navigation.
 */
public class RoomDetailsActivity extends AppCompatActivity
        implements EditTextDialogFragment.EditTextDialogListener,
        FindItemDialogFragment.FindItemDialogListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ConfirmationDialogFragment.ConfirmationDialogListener,
        FindItemResultsDialogFragment.FindItemResultsDialogListener,
        ActivityErrorListener {
    private static final String TAG = LogUtils.makeLogTag(RoomDetailsActivity.class);

    /**
     * Intent extra key; also used as the key for the current room id in the saved instance state.
     */
    public static final String ARG_PROPERTY_ROOM_ID = "arg_room_id";
    public static final String ARG_PROPERTY_ID = "arg_property_id";

    /**
     * Room type name looked up when the typed room name matches no known room type.
     */
    private static final String ROOM_TYPE_OTHER = "Other Room";

    /**
     * Dialog tags compared in the dialog callbacks to tell which action a confirmation or find
     * result belongs to.
     */
    private static final String TAG_DELETE_ROOM = "tag_delete_room";
    public static final String TAG_FIND_ITEM = "tag_find_item";

    /**
     * Value put in both the _id and room id columns of the synthetic "add new room" row; the
     * navigation listener compares the selected item id against it.
     */
    private static final int ADD_NEW_ROOM_ID = -1;

    @Inject
    DefaultLimitationsTableHelper defaultLimitationsTableHelper;
    @Inject
    PropertiesPrototypeRoomsTableHelper propertiesPrototypeRoomsTableHelper;
    @Inject
    PropertyItemsTableHelper propertyItemsTableHelper;
    @Inject
    PropertyRoomItemsTableHelper propertyRoomItemsTableHelper;

    private static final int PROPERTY_ROOMS_LOADER = 0;

    /**
     * Room to select after the next loader reload; takes precedence over mPropertyRoomId and is
     * cleared after each non-empty load.
     */
    private String mRoomIdToSelectOnReload;
    /**
     * Last dropdown position, used to put the selection back when the add-room dialog is closed
     * without adding.
     */
    private int mPreviousItemPosition;
    private CursorAdapter mPropertyRoomsAdapter;
    private RoomDetailsFragment mRoomDetailsFragment;
    private String mPropertyId;
    private String mPropertyRoomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CyneVioApplication app = (CyneVioApplication) getApplication();
        // Injection must happen before any injected table helper is used.
        app.getDependencyInjector().inject(this);

        setContentView(R.layout.activity_room_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The property id is read before configureActionBar, because the room loader is created
        // with it.
        mPropertyId = getIntent().getExtras().getString(ARG_PROPERTY_ID);

        // On first creation the fragment is added; on recreation the fragment manager has already
        // restored it, so it is looked up instead of adding a second one.
        if (savedInstanceState == null) {
            mPropertyRoomId = getIntent().getExtras().getString(ARG_PROPERTY_ROOM_ID);

            // Create the RoomDetailsFragment and add it to the activity
            // using a fragment transaction.
            mRoomDetailsFragment = new RoomDetailsFragment();
            // The fragment gets the same extras, so it sees the same property and room ids as the
            // activity.
            mRoomDetailsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mRoomDetailsFragment).commit();
        } else {
            // The saved id is used rather than the intent's, since the user may have switched
            // rooms before the activity was recreated.
            mPropertyRoomId = savedInstanceState.getString(ARG_PROPERTY_ROOM_ID);
            mRoomDetailsFragment =
                    (RoomDetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        configureActionBar();
    }

    private void configureActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle("");
        // List navigation turns the action bar into a room dropdown; the empty title leaves the
        // space to it.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        String[] from = new String[] {"name"};
        int[] to = new int[] {android.R.id.text1};
        // The adapter starts with no cursor and shows only the room name; onLoadFinished supplies
        // the merged cursor.
        mPropertyRoomsAdapter = new SimpleCursorAdapter(this,
                R.layout.actionbar_spinner_dropdown_item, null, from, to, 0);
        // initLoader reuses an existing loader with this id, so a recreated activity does not
        // query the rooms again.
        getSupportLoaderManager().initLoader(PROPERTY_ROOMS_LOADER, null, this);

        getSupportActionBar().setListNavigationCallbacks(mPropertyRoomsAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // itemId is the row's _id, so -1 identifies the synthetic "add new room" row.
                if (itemId == ADD_NEW_ROOM_ID) {
                    // The position passed here is the one selected before this click, since
                    // mPreviousItemPosition is overwritten only further down.
                    showAddRoomDialog(mPreviousItemPosition);
                } else {
                    Cursor c = (Cursor) mPropertyRoomsAdapter.getItem(itemPosition);
                    // Column 1 holds the property room id, the same column onLoadFinished matches
                    // against.
                    String propertyRoomId = c.getString(1);

                    // Selecting the room already shown, as happens when a reload reselects it,
                    // skips the analytics event and the room change.
                    if (!propertyRoomId.equals(mPropertyRoomId)) {
                        AnalyticHelper.sendEvent("MultipleNavigation",
                                "ViewRoom", AnalyticUtils.getScreenNameActivity(RoomDetailsActivity.this.getClass()));
                        changeRoom(propertyRoomId);
                    }
                }

                mPreviousItemPosition = itemPosition;

                return true;
            }
        });
    }

    @SuppressLint("ValidFragment")
    private void showAddRoomDialog(final int previousItemPosition) {
        EnterRoomNameDialog f = new EnterRoomNameDialog();
        f.setTitle(R.string.action_add_new_room);
        // Both cancel and dismiss put the dropdown back on the previous room, so it does not stay
        // on the "add new room" entry.
        f.onCancel(new DialogInterface() {
            @Override
            public void cancel() {
                getSupportActionBar().setSelectedNavigationItem(previousItemPosition);
            }

            @Override
            public void dismiss() {
                getSupportActionBar().setSelectedNavigationItem(previousItemPosition);
            }
        });
        f.show(getSupportFragmentManager(), "addRoomName");
    }

    /**
     * Adds the room in the background, then reloads the room list; a non-null new id is stored so
     * the reload selects the new room, otherwise the reload keeps the current one.
     */
    private void doAsyncAddRoom(final String name, final String type) {
        AsyncWorkManager.withResults()
                .setAsyncWork(() -> doAddRoom(name, type, mPropertyId))
                .setAsyncResult(propertyRoomId -> {
                    if (propertyRoomId != null) {
                        mRoomIdToSelectOnReload = (String) propertyRoomId;
                    }

                    getSupportLoaderManager().restartLoader(PROPERTY_ROOMS_LOADER, null, this);
                })
                .build();
    }

    /**
     * Inserts the room row, then a link row for each default limitation of the room type, then for
     * each prototype item of the type reuses or creates a property item and links it to the room;
     * returns the new room id.
     */
    private String doAddRoom(String name, String type, String propertyId) {
        final ContentValues propertyRoomValues = new ContentValues();
        propertyRoomValues.put("name", name);
        propertyRoomValues.put("type", type);
        propertyRoomValues.put("property", propertyId);

        // first, add property room
        final String propertyRoomId =
                ResourceManager.getInstance().insert("property_rooms", propertyRoomValues);

        // second, add default limitations
        DefaultLimitationsTableHelper defaultLimitationsTableHelper = new DefaultLimitationsTableHelper();
        // A new helper instance is created here rather than using the injected field.
        ArrayList<String> defaultLimitations = defaultLimitationsTableHelper.getLimitationsForRoomType(type);

        if (defaultLimitations.size() > 0) {
            for (String limitationId : defaultLimitations) {
                ContentValues cv = new ContentValues();
                cv.put("limitation", limitationId);
                cv.put("property_room", propertyRoomId);
                ResourceManager.getInstance().insert("property_room_limitations", cv);
            }
        }

        // create the property_items records
        // and
        // create the property_room_items records
        Cursor itemsCursor = null;

        try {
            // Prototype items for this property and room type, each with a catalog item id,
            // starting status and name.
            itemsCursor = propertiesPrototypeRoomsTableHelper.getItems(propertyId, type);
            if (itemsCursor != null) {
                int itemIndex = itemsCursor.getColumnIndex("item");
                int statusIndex = itemsCursor.getColumnIndex("status");
                int nameIndex = itemsCursor.getColumnIndex("name");

                while (itemsCursor.moveToNext()) {
                    String itemId = itemsCursor.getString(itemIndex);
                    int statusID = itemsCursor.getInt(statusIndex);
                    String itemName = itemsCursor.getString(nameIndex);
                    // An existing property item for the same catalog item in this property is
                    // reused, so one property item can be linked to several rooms.
                    String propertyItemId = propertyItemsTableHelper.getIdForSharedItem(itemId, propertyId);

                    if (propertyItemId == null) {
                        final ContentValues propertyItemValues = new ContentValues();
                        propertyItemValues.put("item", itemId);
                        propertyItemValues.put("status", statusID);
                        propertyItemValues.put("name", itemName);
                        propertyItemValues.put("property", propertyId);

                        propertyItemId = ResourceManager.getInstance().insert("property_items", propertyItemValues);
                    }

                    // The room link is skipped when the property item insert returned no id.
                    if (propertyItemId != null) {
                        final ContentValues propertyRoomItemValues = new ContentValues();
                        propertyRoomItemValues.put("property_room", propertyRoomId);
                        propertyRoomItemValues.put("property_item", propertyItemId);
                        propertyRoomItemValues.put("status", statusID);

                        ResourceManager.getInstance().insert("property_room_items", propertyRoomItemValues);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex);
        } finally {
            if (itemsCursor != null)
                itemsCursor.close();
        }

        return propertyRoomId;
    }

    /**
     * Switches the displayed room without recreating the activity, keeping the field, the intent
     * extra and the fragment in step.
     */
    private void changeRoom(final String propertyRoomId) {
        // first, remember the new room id
        mPropertyRoomId = propertyRoomId;

        // second, store the new room id in the intent of this activity
        Intent intent = getIntent();
        intent.putExtra(ARG_PROPERTY_ROOM_ID, mPropertyRoomId);

        // finally, notify the RoomDetailsFragment of the room change
        mRoomDetailsFragment.onRoomChanged(mPropertyRoomId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the current id lets onCreate restore the room the user switched to instead of the
        // one the intent first named.
        outState.putString(ARG_PROPERTY_ROOM_ID, mPropertyRoomId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_room_detail, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();

        // The rename dialog is prefilled with the selected room's name; its result comes back
        // through onTextChanged, which matches on the dialog title.
        if (id == R.id.action_edit_room_name) {
            EnterRoomNameDialog f = new EnterRoomNameDialog();
            f.setTitle(R.string.action_edit_room_name);
            f.setText(getCurrentRoomName());
            f.show(getSupportFragmentManager(), "editRoomName");

            result = true;
        } else if (id == R.id.action_delete_room) {
            confirmDeleteRoom();

            result = true;
        } else if (id == android.R.id.home) {
            // Up navigation returns without asking the parent to refresh its rooms.
            returnToParent(false);

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private String getCurrentRoomName() {
        // Uses the selected dropdown position in the merged cursor; column 2 holds the room name.
        Cursor c = (Cursor) mPropertyRoomsAdapter.getItem(getSupportActionBar().getSelectedNavigationIndex());
        return c.getString(2);
    }

    /**
     * Builds the parent intent with CLEAR_TOP and SINGLE_TOP so an existing parent instance is
     * brought forward and the activities above it are removed; refreshRooms is true after a
     * deletion.
     */
    private void returnToParent(boolean refreshRooms) {
        Intent upIntent = NavUtils.getParentActivityIntent(this);

        upIntent.putExtra("arg_refresh_rooms", refreshRooms);

        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(upIntent);
        finish();
    }

    /**
     * FindItemDialogFragment.FindItemDialogListener method.<br/>
     * <br/>
     * We differentiate two cases based on the dialog fragment's tag value:
     * <ul>
     *     <li>With TAG_FIND_ITEM, the rooms holding the found item are listed</li>
     *     <li>Otherwise, the found item is added to the current room</li>
     * </ul>
     *
     * @param dialog The reporting dialog.
     */
    @Override
    public void onFindItemDialogPositiveClick(FindItemDialogFragment dialog) {
        Item foundItem = dialog.getFoundItem();

        Log.d(TAG, "onFindItemDialogPositiveClick(), foundItem: " + foundItem);

        String tag = dialog.getTag();

        if (TAG_FIND_ITEM.equals(tag)) {
            // present the results as a list of location-item
            FindItemResultsDialogFragment f = FindItemResultsDialogFragment.newInstance(foundItem.getId(), mPropertyId);

            f.show(getSupportFragmentManager(), null);
        } else {
            doAsyncAddItem(foundItem);
        }
    }

    /**
     * Adds the found item to the current room in the background; a null result shows an error
     * toast, otherwise the item's details are opened in the current room.
     */
    private void doAsyncAddItem(final @NonNull Item foundItem) {
        AsyncWorkManager.withResults()
                .setAsyncWork(() -> {
                    String propertyItemId;

                    if (foundItem.isShared()) {
                        // Reuse an item with the same name in this room, if any
                        propertyItemId = doAddUniqueSharedItem(foundItem, mPropertyRoomId);
                    } else {
                        propertyItemId = doAddItem(foundItem);
                    }

                    return propertyItemId;
                })
                .setAsyncResult(result -> {
                    if (result == null) {
                        Utility.showToast(this, R.string.app_error);
                    } else {
                        AnalyticHelper.sendEvent("MultipleNavigation",
                                "AddItem", AnalyticUtils.getScreenNameActivity(getClass()));

                        String propertyItemId = (String) result;
                        redirectToItemDetails(mPropertyRoomId, propertyItemId);
                    }
                })
                .build();
    }

    /**
     * For shared items, an item of the same name already in this room is returned as is; only when
     * none exists is a new one added through doAddItem.
     */
    private String doAddUniqueSharedItem(Item foundItem, String propertyRoomId) {
        // Callers must pass a shared item; otherwise the assertion throws.
        Assert.assertEquals(foundItem.isShared(), true);

        String propertyItemId = propertyItemsTableHelper.getItemByNameAndRoomId(foundItem.getName(), propertyRoomId);

        if (propertyItemId == null) {
            propertyItemId = doAddItem(foundItem);
        }

        return  propertyItemId;
    }

    /**
     * Reuses the property item for the same catalog item in this property if there is one;
     * otherwise creates it with a satisfactory status, links it to the current room and copies the
     * item's default limitations. Then it makes sure a room link exists and returns the property
     * item id.
     */
    private String doAddItem(Item foundItem) {
        String propertyItemId = propertyItemsTableHelper.getIdForSharedItem(foundItem.getId(), mPropertyId);

        if (propertyItemId == null) {
            ContentValues cv = new ContentValues();
            cv.put("item", foundItem.getId());
            cv.put("name", foundItem.getName());
            cv.put("status", StatusAndSignificanceUtils.getSatisfactoryStatusId());
            cv.put("property", mPropertyId);

            // create property item
            propertyItemId = ResourceManager.getInstance().insert("property_items", cv);

            // create property room item
            cv = new ContentValues();
            cv.put("property_room", mPropertyRoomId);
            cv.put("property_item", propertyItemId);
            cv.put("status", StatusAndSignificanceUtils.getSatisfactoryStatusId());
            ResourceManager.getInstance().insert("property_room_items", cv);

            // create default limitations record
            DefaultLimitationsTableHelper dlth = new DefaultLimitationsTableHelper();
            ArrayList<String> defaultLimitations = dlth.getLimitationsForItem(foundItem.getId());
            if (defaultLimitations.size() > 0) {
                for (String limitationId : defaultLimitations) {
                    ContentValues cvPL = new ContentValues();
                    cvPL.put("limitation", limitationId);
                    cvPL.put("property_item", propertyItemId);
                    ResourceManager.getInstance().insert("property_item_limitations", cvPL);
                }
            }
        }

        // For a reused property item this adds a room link only when the item is not yet in this
        // room, so adding an item the room already has returns its id without a second link.
        if (propertyItemId != null) {
            PropertyRoomItemsTableHelper prith = new PropertyRoomItemsTableHelper();
            String propertyRoomItemId = prith.getId(mPropertyRoomId, propertyItemId);

            if (propertyRoomItemId == null) {
                ContentValues cvPRI = new ContentValues();
                cvPRI.put("property_room", mPropertyRoomId);
                cvPRI.put("property_item", propertyItemId);
                cvPRI.put("status", StatusAndSignificanceUtils.getSatisfactoryStatusId());
                ResourceManager.getInstance().insert("property_room_items", cvPRI);
            }
        }

        return propertyItemId;
    }

    /**
     * The dialog is identified by its title resource id, since several dialogs report through this
     * callback.
     */
    @Override
    public void onTextChanged(int dialogTitle, String text) {
        final ContentValues values = new ContentValues();

        if (dialogTitle == R.string.action_edit_room_name) {
            values.put("name", text);

            // The rename is written in the background and then the loader is restarted so the
            // dropdown shows the new name.
            AsyncWorkManager.withResults()
                    .setAsyncWork(() -> ResourceManager.getInstance().update("property_rooms", mPropertyRoomId, values))
                    .setAsyncResult(result -> getSupportLoaderManager().restartLoader(PROPERTY_ROOMS_LOADER, null, this))
                    .build();
        } else if (dialogTitle == R.string.edit_description) {
            values.put("description", text);
            // The fragment is told about the new description right after the update call returns.
            AsyncResourceManager.getInstance().update("property_rooms", mPropertyRoomId, values);
            mRoomDetailsFragment.onRoomDataChanged();
        } else if (dialogTitle == R.string.action_add_new_room) {
            addRoom(text);

            AnalyticHelper.sendEvent("MultipleNavigation",
                    "AddRoom", AnalyticUtils.getScreenNameActivity(getClass()));
        }
    }

    /**
     * A name that equals a room type name is stored under that type and may be prefixed with an
     * ordinal to keep it unique; any other name is kept as typed and stored under the "Other Room"
     * type.
     */
    private void addRoom(String roomName) {
        RoomTypesTableHelper rttHelper = new RoomTypesTableHelper();
        Map<String, RoomType> roomTypes = rttHelper.getAllByName();
        Log.d(TAG, "roomTypes: "+ roomTypes);
        String roomTypeId;
        RoomType roomType = roomTypes.get(roomName);

        if (roomType != null) {
            roomTypeId = roomType.id;

            PropertyRoomsTableHelper prHelper = new PropertyRoomsTableHelper();
            // Names of this property's rooms of the same type, from which the next free number is
            // worked out.
            List<String> usedNumericIndicators = prHelper.getRoomNamesByType(mPropertyId, roomTypeId);
            boolean includeFirstPlain;

            // Only "Bedroom" and "Bathroom" pass true for includeFirstPlain to the index resolver.
            if (roomName.equals("Bedroom") || roomName.equals("Bathroom")) {
                includeFirstPlain = true;
            } else {
                includeFirstPlain = false;
            }

            int roomIndex = Utility.resolveUniqueIndexByRoomType(usedNumericIndicators, includeFirstPlain);
            // An index of 0 or less keeps the plain type name; a positive index is put in front as
            // Utility.ordinal(index).
            if (roomIndex > 0) {
                roomName = Utility.ordinal(roomIndex) + " " + roomName;
            }
        } else {
            roomType = roomTypes.get(ROOM_TYPE_OTHER);
        }

        doAsyncAddRoom(roomName, roomType.id);
    }

    /**
     * The tag set here is what onConfirmationDialogOKButtonClicked checks before deleting.
     */
    private void confirmDeleteRoom() {
        ConfirmationDialogFragment f = new ConfirmationDialogFragment();
        f.setMessage(R.string.delete_room_confirmation);

        f.show(getSupportFragmentManager(), TAG_DELETE_ROOM);
    }

    /**
     * Deletes the current room in the background, then goes back to the parent and asks it to
     * refresh its room list.
     */
    private void doDeleteRoom() {
        AsyncWorkManager.withResults()
                .setAsyncWork(() -> ResourceManager.getInstance().delete("property_rooms", mPropertyRoomId))
                .setAsyncResult(result -> returnToParent(true))
                .build();
    }

    /**
     * Only PROPERTY_ROOMS_LOADER is known; any other id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case PROPERTY_ROOMS_LOADER:
                return new PropertyRoomsCursorLoader(RoomDetailsActivity.this, mPropertyId);
            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            switch (loader.getId()) {
                case PROPERTY_ROOMS_LOADER:
                    // A null or empty room list shows the error dialog, which finishes the
                    // activity.
                    if ((data != null) && (data.getCount() > 0)) {
                        // Find the matching property room, and select it in the new data set
                        int selectionPosition = 0;

                        // Walks the rows from the first, counting positions until column 1 equals
                        // the target id; for example a target in the third row gives
                        // selectionPosition 2. If the rows run out, position 0 is used and a
                        // warning is logged.
                        data.moveToFirst();

                        String targetRoomId;

                        if (mRoomIdToSelectOnReload != null) {
                            targetRoomId = mRoomIdToSelectOnReload;
                        } else {
                            targetRoomId = mPropertyRoomId;
                        }
                            while (!targetRoomId.equals(data.getString(1))) {
                                if (!data.moveToNext()) {
                                    selectionPosition = 0;

                                    Log.w(TAG, "Could not find room with id " + mPropertyRoomId);

                                    break;
                                }

                                selectionPosition += 1;
                            }

                        // Clearing the pending id makes later reloads fall back to
                        // mPropertyRoomId.
                        mRoomIdToSelectOnReload = null;
                        // changeCursor also closes the adapter's previous cursor.
                        mPropertyRoomsAdapter.changeCursor(withAddNewRoomSelection(data));
                        // Selecting through the action bar goes through the navigation listener,
                        // which switches rooms when the selected id differs from mPropertyRoomId.
                        getSupportActionBar().setSelectedNavigationItem(selectionPosition);
                    } else {
                        onError();
                    }

                    break;
            }
        } catch (Exception ex) {
            Log.e(ex);
            throw ex;
        }
    }

    /**
     * MergeCursor places the synthetic row after all room rows, so the room positions used for
     * selection keep their values. The row's first two values are both -1 and the third is the
     * label shown in the dropdown.
     */
    private Cursor withAddNewRoomSelection(Cursor data) {
        // Append an "add new room" entry after the property rooms
        MatrixCursor addNewRoomSelectionCursor =
                new MatrixCursor(PropertyRoomsCursorLoader.COLUMNS, 1);

        addNewRoomSelectionCursor.addRow(new Object[] {
                ADD_NEW_ROOM_ID,
                ADD_NEW_ROOM_ID,
                getString(R.string.action_add_new_room)
        });

        return new MergeCursor(new Cursor[] {data, addNewRoomSelectionCursor});
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader is reset, so the adapter keeps no reference to loader
        // data.
        mPropertyRoomsAdapter.changeCursor(null);
    }

    @Override
    public void onConfirmationDialogOKButtonClicked(String tag, Bundle args) {
        Log.d(TAG, "onConfirmationDialogOKButtonClicked(), tag: " + tag + ", args: " + args);

        // The tag tells which confirmation was accepted; the photo-warning tag hands control back
        // to the fragment to open the camera.
        if (TAG_DELETE_ROOM.equals(tag)) {
            doDeleteRoom();
            AnalyticHelper.sendEvent("MultipleNavigation",
                    "DeleteRoom", AnalyticUtils.getScreenNameActivity(getClass()));
        } else if ("tag_room_photo_warning".equals(tag)) {
            mRoomDetailsFragment.launchCameraForPhotoPublic();
        }
    }

    @Override
    public void onFindItemResultsDialogItemClick(String propertyRoomId, String propertyItemId) {
        Log.d(TAG, "onFindItemResultsDialogItemClick(), propertyRoomId: " + propertyRoomId + ", propertyItemId: " + propertyItemId);

        // 1. redirect to target room if not currently viewing
        if (!mPropertyRoomId.equals(propertyRoomId)) {
            mRoomIdToSelectOnReload = propertyRoomId;
            getSupportLoaderManager().restartLoader(PROPERTY_ROOMS_LOADER, null, this);
        }

        // 2. redirect to target item
        redirectToItemDetails(propertyRoomId, propertyItemId);

        AnalyticHelper.sendEvent("MultipleNavigation",
                "ViewItem", AnalyticUtils.getScreenNameDialog(FindItemResultsDialogFragment.class.getSimpleName()));
    }

    /**
     * Does nothing if either id is null, as when an item add failed.
     */
    private void redirectToItemDetails(String propertyRoomId, String propertyItemId) {
        if (propertyRoomId != null && propertyItemId != null) {
            Intent intent = new Intent(this, ItemDetailsActivity.class);

            intent.putExtra("arg_property_room_id", propertyRoomId);
            intent.putExtra("arg_property_item_id", propertyItemId);

            startActivity(intent);
        }
    }

    /*
     * Called on errors such as the loader not finding any rooms for the property;
     * shows an error dialog that finishes the activity.
     */
    @Override
    public void onError() {
        showRoomDetailsActivityErrorDialog();
    }

    /**
     * The dialog cannot be cancelled, so its single button, which finishes the activity, is the
     * only way out.
     */
    private void showRoomDetailsActivityErrorDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.room_details_error);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.room_details_error_ok_button,
                (dialogInterface, i) -> finish());

        AlertDialog activityErrorAlert = alertBuilder.create();
        activityErrorAlert.show();
    }
}
