/*
 * Shows one property room: its description, limitation and photo badges, and its items grouped
 * into collapsible systems, where each item's test status can be set with a three-button toggle.
 * Two cursor loaders drive the screen: the room loader fills the header fields, and the items
 * loader rebuilds the whole grouped list. Status writes, photo captures and returns from child
 * activities never patch views directly; they restart the matching loader so the UI is redrawn
 * from the database. The room id, the expanded system id and the pending camera file URI are kept
 * across recreation. Camera launches go through the generated permissions dispatcher for
 * WRITE_EXTERNAL_STORAGE.
 */
package com.cynevio.mobile.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.GalleryActivity;
import com.cynevio.mobile.activity.ItemDetailsActivity;
import com.cynevio.mobile.activity.LimitationsActivity;
import com.cynevio.mobile.activity.RoomDetailsActivity;
import com.cynevio.mobile.activity.RoomItemsSpecificationsListActivity;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.PropertyItemsCursorLoader;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.domain.Item;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.CaptureUtils;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;

import java.util.Arrays;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * PermissionsDispatcher generates RoomDetailsFragmentPermissionsDispatcher from this annotation,
 * and the code below calls it; the annotated permission methods must stay non-private so that
 * generated class can reach them.
 */
@RuntimePermissions
public class RoomDetailsFragment extends NeedStoragePermissionHeaderBarFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                                          RadioGroup.OnCheckedChangeListener,
                                                                                          View.OnClickListener {

    private static final String TAG = LogUtils.makeLogTag(RoomDetailsFragment.class);

    /**
     * Saved-state keys: the room id is restored in onCreate, and the system id and photo URI in
     * onCreateView, all before the loaders start in onActivityCreated.
     */
    private static final String STATE_CURRENT_PROPERTY_ROOM_ID = "state_current_property_room_id";
    private static final String STATE_ACTIVE_SYSTEM_ID = "state_active_system_id";
    private static final String STATE_ROOM_PHOTO_FILE_URI = "state_room_photo_file_uri";
    /**
     * onActivityResult tells results apart by these codes, so each must stay distinct.
     */
    private static final int REQUEST_CODE_CAPTURE_ROOM_PHOTO = 1;
    private static final int REQUEST_CODE_VIEW_ROOM_PHOTOS = 2;
    private static final int REQUEST_CODE_DESCRIPTION = 3;
    private static final int REQUEST_CODE_EDIT_LIMITATIONS = 4;

    /**
     * Fragment tag under which the one-time room photo warning dialog is shown.
     */
    public static final String TAG_ROOM_PHOTOS_WARNING = "tag_room_photo_warning";

    private View mRootView;
    private TextView mEditDescription;
    private TextView mBadgeDisclaimers;
    private TextView mBadgePhotos;
    private ImageView mDisclaimersImage;
    private ImageView mPhotosImage;
    private LinearLayout mItems;
    private String mPropertyId;
    private String mPropertyRoomId;
    /**
     * Id of the system whose group is expanded, set by expandSystem and onRoomItemAdded and
     * cleared by collapseSystem and onRoomChanged; setupItems re-expands it after each rebuild.
     */
    private String mActiveSystemId;
    /**
     * The system_items container now visible, so expandSystem can hide it when another group
     * opens.
     */
    private View mExpandedView;
    /**
     * File the camera app writes to; it is saved in state because this fragment may be recreated
     * while the camera is in front, and onCaptureCameraPhoto reads it afterwards.
     */
    private Uri mRoomPhotoFileUri;
    /**
     * True until the first onResume; see restartItemLoader.
     */
    private boolean mIsStarting = true;

    public RoomDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The property id comes only from the arguments and is needed when system limitations are
        // opened. The room id prefers saved state because onRoomChanged can switch rooms after
        // creation, which leaves the argument stale.
        mPropertyId = getArguments().getString("arg_property_id");
        if (savedInstanceState != null) {
            mPropertyRoomId = savedInstanceState.getString(STATE_CURRENT_PROPERTY_ROOM_ID);
        } else {
            mPropertyRoomId = getArguments().getString("arg_room_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_room_details, container, false);
        mEditDescription = (TextView)mRootView.findViewById(R.id.description);
        mBadgeDisclaimers = (TextView) mRootView.findViewById(R.id.img_disclaimers).findViewById(R.id.text);
        mBadgePhotos = (TextView) mRootView.findViewById(R.id.img_photos).findViewById(R.id.text);
        mDisclaimersImage = (ImageView) mRootView.findViewById(R.id.img_disclaimers).findViewById(R.id.photo);
        mPhotosImage = (ImageView) mRootView.findViewById(R.id.img_photos).findViewById(R.id.photo);
        mItems = (LinearLayout) mRootView.findViewById(R.id.entries);
        configureHeader(mRootView);
        // Restored here, still before the loaders start, so the first setupItems can re-expand the
        // saved system.
        if (savedInstanceState != null) {
            mActiveSystemId = savedInstanceState.getString(STATE_ACTIVE_SYSTEM_ID);
            mRoomPhotoFileUri = savedInstanceState.getParcelable(STATE_ROOM_PHOTO_FILE_URI);
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // initLoader reuses an existing loader after a configuration change; both loaders query by
        // mPropertyRoomId, which onCreate has already set.
        getLoaderManager().initLoader(PROPERTY_ROOM_LOADER, null, this);
        getLoaderManager().initLoader(PROPERTY_ITEMS_LOADER, null, this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads items when returning from child screens, so status changes made elsewhere show
        // here; restartItemLoader skips the first resume.
        restartItemLoader();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_PROPERTY_ROOM_ID, mPropertyRoomId);
        outState.putString(STATE_ACTIVE_SYSTEM_ID, mActiveSystemId);
        outState.putParcelable(STATE_ROOM_PHOTO_FILE_URI, mRoomPhotoFileUri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_room_detail_fragment, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the menu item as handled; unknown ids fall through to the superclass.
        boolean result = true;
        int id = item.getItemId();

        switch (id){
            case R.id.action_add_item: {
                FindItemDialogFragment findItem = FindItemDialogFragment.newInstance(R.string.add_new_item);
                findItem.show(getFragmentManager(), "addItem");
                break;
            }
            case R.id.action_find_item:
                showFindItem();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The group's children are plain Buttons, so checking them draws nothing. Their selected state
     * is mirrored here so exactly the checked one looks selected, and onClick uses that state as
     * its guard. Every child must be a Button or the cast fails.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Go through each button and make it selected or unselected based on if it is the new button to check
        for(int j =0; j < group.getChildCount(); j++){
            Button view = (Button) group.getChildAt(j);
            view.setSelected(view.getId() == checkedId);
        }
    }

    /**
     * Tapping the already selected button does nothing, so no duplicate write happens. check()
     * fires onCheckedChanged first, so the selection changes on screen before the database write
     * starts. Ids outside the three cases change the selection but write nothing.
     */
    @Override
    public void onClick(View view) {
        Button button = (Button) view;
        if (!button.isSelected()) {
            ((RadioGroup) button.getParent()).check(button.getId());
            switch (button.getId()) {
                case R.id.btnNA:
                    updateStatus(button, StatusAndSignificanceUtils.STATUS_NOT_APPLICABLE);
                    break;
                case R.id.btnNotTested:
                    updateStatus(button, StatusAndSignificanceUtils.STATUS_NOT_TESTED);
                    break;
                case R.id.btnTested:
                    updateStatus(button, StatusAndSignificanceUtils.STATUS_SATISFACTORY);
                    break;
                default:
                    break;
            }
        }
    }

    private void showFindItem() {
        Log.d(TAG, "showFindItem()");
        FindItemDialogFragment findItem = FindItemDialogFragment.newInstance(R.string.action_find_item);
        findItem.show(getActivity().getSupportFragmentManager(), "tag_find_item");
    }

    /**
     * The group's tag holds the property item id, set in inflateItem, and together with the
     * current room it finds the room item row to update.
     */
    private void updateStatus(Button button, int newStatus) {
        RadioGroup testButtonGroup = (RadioGroup) button.getParent();
        String propertyItemId = (String) testButtonGroup.getTag();
        String propertyRoomItemId = new PropertyRoomItemsTableHelper()
                .getId(mPropertyRoomId, propertyItemId);
        // A null id means the room item row no longer exists locally. The items reload in both
        // cases (after the write when there is one), so a vanished row drops out of the list.
        if (propertyRoomItemId == null) {
            // The reload drops the vanished row from the list.
            Toast.makeText(getActivity(), "Item is not available any more. Probably, resource has been deleted using another platform (Web/iOS).", Toast.LENGTH_LONG).show();
            onRoomItemsChanged();
        } else {
            ContentValues values = new ContentValues();
            // The stored value is one of the StatusAndSignificanceUtils status constants passed by
            // onClick.
            values.put("status", newStatus);
            // The update runs on a worker, and its result callback restarts the items loader. That
            // rebuilds the rows, so the item's status image and its system's worst-of status
            // reflect the new value.
            AsyncWorkManager.withResults()
                    .setAsyncWork(() -> ResourceManager.getInstance().update("property_room_items",
                                                      propertyRoomItemId,
                                                      values))
                    .setAsyncResult(result -> onRoomItemsChanged())
                    .build();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A photo capture is only processed on RESULT_OK, because a cancelled capture leaves no
        // usable file. Returns from the gallery and the description screen always reload room
        // data, whatever the result. Limitations reload only on RESULT_OK.
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_ROOM_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureCameraPhoto();
                }
                break;
            case REQUEST_CODE_VIEW_ROOM_PHOTOS:
                onRoomDataChanged();
                break;
            case REQUEST_CODE_DESCRIPTION:
                onRoomDataChanged();
                break;
            case REQUEST_CODE_EDIT_LIMITATIONS:
                if (resultCode == Activity.RESULT_OK) {
                    onRoomDataChanged();
                }
                break;
        }

    }

    /**
     * Processes the file at mRoomPhotoFileUri for the current room on a worker. A non-null result
     * reloads the room query so the photo badge and thumbnail update; on null the screen stays as
     * it was.
     */
    @SuppressWarnings("unchecked")
    private void onCaptureCameraPhoto() {
        AsyncWorkManager.withResults()
                        .setAsyncWork(() -> {
                            return CaptureUtils.onCameraPhotoCapturedRoom(TAG, mRoomPhotoFileUri, mPropertyRoomId);
                        })
                        .setAsyncResult((result -> {
                            if (result != null) {
                                onRoomDataChanged();
                            }
                        }))
                        .build();
    }

    /**
     * The cursor is already on the room row, and the indices are RoomDetailsCursorLoader constants
     * matching its COLUMNS order.
     */
    private void updateRoomDetails(Cursor data) {
        mEditDescription.setText(data.getString(RoomDetailsCursorLoader.COLUMN_ROOM_DESCRIPTION));

        updateDisclaimersField(data.getInt(RoomDetailsCursorLoader.COLUMN_ROOM_NUM_LIMITATIONS));
        updatePropertyRoomPhotosField(data.getInt(RoomDetailsCursorLoader.COLUMN_ROOM_NUM_PHOTOS),
                       data.getString(RoomDetailsCursorLoader.COLUMN_THUMBNAIL_FILENAME));
    }

    /**
     * For example, 0 shows the default icon with the badge hidden, and 3 shows the active icon
     * with the badge reading "3".
     */
    private void updateDisclaimersField(int numDisclaimers) {
        mBadgeDisclaimers.setText(Integer.toString(numDisclaimers));

        if (numDisclaimers > 0) {
            mDisclaimersImage.setImageResource(R.drawable.icon_disclaim_active);
            mBadgeDisclaimers.setVisibility(View.VISIBLE);
        } else {
            mDisclaimersImage.setImageResource(R.drawable.icon_disclaim_default);
            mBadgeDisclaimers.setVisibility(View.GONE);
        }
    }

    /**
     * With photos, the thumbnail is the room's first image by rowid, decoded at the badge size,
     * and a tap opens the gallery. For example, numPhotos 2 with a null filename shows the
     * placeholder and a badge of "2". With no photos, the click listener is removed so tapping
     * does nothing.
     */
    private void updatePropertyRoomPhotosField(int numPhotos, String thumbnailFilename) {
        mBadgePhotos.setText(Integer.toString(numPhotos));

        if (numPhotos > 0) {
            if (thumbnailFilename != null) {
                int reqSize = getResources().getDimensionPixelSize(R.dimen.badged_image_size);
                ImageUtils.setResourceImageViewBitmap("property-room-images",
                                                      mPhotosImage,
                                                      thumbnailFilename,
                                                      reqSize,
                                                      reqSize);
            } else {
                mPhotosImage.setImageResource(R.drawable.icon_pic_placeholder_sm);
            }
            mBadgePhotos.setVisibility(View.VISIBLE);
            mPhotosImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewRoomPhotos();
                }
            });
        } else {
            mPhotosImage.setImageResource(R.drawable.icon_pic_placeholder_sm);
            mBadgePhotos.setVisibility(View.GONE);
            mPhotosImage.setOnClickListener(null);
        }
    }

    /**
     * Rebuilds the whole list from scratch on every load. Cursor columns used: 1 item id, 2 item
     * name, 4 room item status, 5 system id, 6 system name, 7 photo count, 8 item concerns, 9 room
     * item concerns, 10 worst significance. Rows of one system must be adjacent: for systems A, A,
     * B this builds two groups with two items under A, but A, B, A would build a second A group.
     */
    public void setupItems(Cursor data) {
        mItems.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String currentSystem = null;
        ViewGroup systemItemContainer = null, systemView = null;
        ImageView systemStatusImg = null;

        while (data.moveToNext()) {
            // column 6: system name, column 5: system id
            String system = data.getString(6);
            // Grouping compares system names, not ids, and a null name here throws.
            if (!system.equals(currentSystem)) {
                currentSystem = system;
                // The final copy is for the anonymous listener, since systemView is reassigned for
                // each group.
                final ViewGroup finalSystemView = systemView = inflateSystemView(inflater, data.getString(5), data.getString(6));
                systemItemContainer = (ViewGroup) systemView.findViewById(R.id.item_container);
                systemStatusImg = (ImageView) systemView.findViewById(R.id.system_status);
                systemView.findViewById(R.id.system_row).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        toggleSystemExpansion(finalSystemView);
                    }
                    
                });
                mItems.addView(systemView);
            }
            // Every row, including the first of a group, goes into the current group's container.
            inflateItem(inflater, systemItemContainer, systemView, systemStatusImg, data);
        }

        // go through the systems to update their status (worst-of based status of contained items)
        for (int i = 0; i < mItems.getChildCount(); i++) {
            refreshSystemStatus((ViewGroup) mItems.getChildAt(i));
        }

        // Re-opens the group expanded before the rebuild, found by its system-id tag. If that
        // system has no rows now, no group is expanded.
        if (mActiveSystemId != null) {
            View v = mItems.findViewWithTag(mActiveSystemId);
            if (v != null) {
                expandSystem(v);
            }
        }
    }

    /**
     * Builds one item row and records, through view tags, what other methods read later. The row
     * tag holds the item id and tag_item_status holds the display status used by
     * refreshSystemStatus. The toggle group's tag holds the item id used by updateStatus.
     */
    @SuppressWarnings("ConstantConditions")
    private View inflateItem(LayoutInflater inflater, ViewGroup itemContainer, ViewGroup systemView, ImageView systemStatusImg, Cursor data) {
        final String itemId = data.getString(1);
        String itemName = data.getString(2);
        int roomItemStatus = data.getInt(4);
        int worstSignificance = data.getInt(10);
        // A missing significance reads as 0 from the cursor, so any value of 0 or below becomes
        // SIGNIFICANCE_NONE before the item status is derived.
        if (worstSignificance <= 0) {
            worstSignificance = StatusAndSignificanceUtils.SIGNIFICANCE_NONE;
        }
        int itemStatus = StatusAndSignificanceUtils.getItemStatus(roomItemStatus, worstSignificance);
        int numPhotos = data.getInt(7);
        int numItemConcerns = data.getInt(8);
        int numRoomItemConcerns = data.getInt(9);

        // mItems is passed only for layout parameters; the row is attached to the system's item
        // container at the end.
        View rowView = inflater.inflate(R.layout.inspection_entry_item, mItems, false);
        rowView.setTag(itemId);
        rowView.setTag(R.id.tag_system, systemView);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ItemDetailsActivity.class);
                intent.putExtra("arg_property_room_id", mPropertyRoomId);
                intent.putExtra("arg_property_item_id", itemId);
                startActivity(intent);
                AnalyticHelper.sendEvent("MultipleNavigation", "ViewItem",
                        AnalyticUtils.getScreenNameActivity(RoomDetailsActivity.class.getSimpleName()));
            }
        });

        ImageView statusImg = (ImageView) rowView.findViewById(R.id.item_status_img);
        TextView statusTxt = (TextView) rowView.findViewById(R.id.item_status_txt);

        statusImg.setTag(R.id.tag_system_status, systemStatusImg);
        TextView textView = (TextView)rowView.findViewById(R.id.text);
        textView.setText(itemName);

        TextView photoCountView = (TextView) rowView.findViewById(R.id.photo_count);
        if (photoCountView != null) {
            photoCountView.setText(String.valueOf(numPhotos));
        }
        TextView concernCountView = (TextView) rowView.findViewById(R.id.concern_count);
        if (concernCountView != null) {
            concernCountView.setText(String.valueOf(numItemConcerns));
        }
        RadioGroup testButtonGroup = (RadioGroup) rowView.findViewById(R.id.testedButtonToggleGroup);

        // Set OnCheckedChanger listener for ToggleButtonGroup
        testButtonGroup.setOnCheckedChangeListener(this);
        Button testedButton = (Button) testButtonGroup.findViewById(R.id.btnTested);
        Button notTestedButton = (Button) testButtonGroup.findViewById(R.id.btnNotTested);
        Button naButton = (Button) testButtonGroup.findViewById(R.id.btnNA);
        testedButton.setOnClickListener(this);
        notTestedButton.setOnClickListener(this);
        naButton.setOnClickListener(this);

        testButtonGroup.setTag(itemId);
        testButtonGroup.setTag(R.id.tag_status_img, statusImg);
        testButtonGroup.setTag(R.id.tag_status_txt, statusTxt);

        // Not applicable and not tested are shown as they are. Any other status counts as tested,
        // and its derived status is shown at least as satisfactory, so a value below the
        // satisfactory id is raised to it.
        int displayStatus;

        if (roomItemStatus == StatusAndSignificanceUtils.getNotApplicableStatusId()) {
            naButton.setSelected(true);
            displayStatus = roomItemStatus;
        } else if (roomItemStatus == StatusAndSignificanceUtils.getNotTestedStatusId()) {
            notTestedButton.setSelected(true);
            displayStatus = roomItemStatus;
        } else {
            testedButton.setSelected(true);
            displayStatus = itemStatus < StatusAndSignificanceUtils.getSatisfactoryStatusId() ? StatusAndSignificanceUtils.getSatisfactoryStatusId() : itemStatus;
        }

        rowView.setTag(R.id.tag_item_status, displayStatus);
        StatusAndSignificanceUtils.fillInItemStatus(getActivity(), statusImg, statusTxt, displayStatus);

        // Room item concerns lock all three buttons, so the status cannot be changed from this
        // list while concerns exist.
        if (numRoomItemConcerns > 0) {
            testedButton.setEnabled(false);
            notTestedButton.setEnabled(false);
            naButton.setEnabled(false);
        }

        itemContainer.addView(rowView);
        return rowView;
    }

    /**
     * The header's tag is the system id, which setupItems searches for and expandSystem stores
     * into mActiveSystemId. Its limitations button uses REQUEST_CODE_EDIT_LIMITATIONS, so a
     * RESULT_OK return reloads the room query.
     */
    private ViewGroup inflateSystemView(LayoutInflater inflater, String id, String name) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.inspection_entry_system, mItems, false);
        ((TextView)view.findViewById(R.id.text)).setText(name);
        view.setTag(id);
        view.findViewById(R.id.btn_edit_system_disclaimers).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LimitationsActivity.startActivityForSystem(RoomDetailsFragment.this, mPropertyId, id, REQUEST_CODE_EDIT_LIMITATIONS);
                }
            }
        );
        return view;
    }

    /**
     * Takes the maximum display status of the group's rows, starting from STATUS_NOT_APPLICABLE,
     * so a larger status value counts as worse. A group with no tagged rows shows the
     * not-applicable image.
     */
    private void refreshSystemStatus(ViewGroup systemView) {
        ViewGroup itemContainer = (ViewGroup)systemView.findViewById(R.id.item_container);
        // find worst status of all items in this system
        int status = StatusAndSignificanceUtils.STATUS_NOT_APPLICABLE;

        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            Object tag = itemContainer.getChildAt(i).getTag(R.id.tag_item_status);
            if (tag != null) {
                status = Math.max(status, (int)tag);
            }
        }
        ImageView systemStatusImg = (ImageView) systemView.findViewById(R.id.system_status);
        systemStatusImg.setImageResource(StatusAndSignificanceUtils.getSystemImageForStatus(status));
    }

    /**
     * The group's state is read from the visibility of its system_items container; no separate
     * flag is kept.
     */
    private void toggleSystemExpansion(View systemView) {
        ViewGroup expansionView = (ViewGroup)systemView.findViewById(R.id.system_items);
        if (expansionView.getVisibility() == View.GONE) {
            expandSystem(systemView, expansionView);
        } else {
            collapseSystem(systemView, expansionView);
        }

    }

    private void expandSystem(View systemView) {
        expandSystem(systemView, systemView.findViewById(R.id.system_items));
    }

    /**
     * Keeps at most one group open: the new container is shown, and the one shown before is hidden
     * with its header arrow reset. That reset finds img_expand in the container's direct parent.
     */
    private void expandSystem(View systemView, View expansionView) {
        ImageView imgView = (ImageView) systemView.findViewById(R.id.img_expand);

        expansionView.setVisibility(View.VISIBLE);
        imgView.setImageResource(R.drawable.icon_action_collapse);
        mActiveSystemId = (String) systemView.getTag();

        if (mExpandedView != null) {
            mExpandedView.setVisibility(View.GONE);
            ((ImageView)((View)mExpandedView.getParent()).findViewById(R.id.img_expand)).setImageResource(R.drawable.icon_action_expand);
        }
        mExpandedView = expansionView;
    }

    /**
     * Both fields are cleared so the next rebuild leaves every group closed.
     */
    private void collapseSystem(View systemView, View expansionView) {
        ImageView imgView = (ImageView) systemView.findViewById(R.id.img_expand);

        expansionView.setVisibility(View.GONE);
        imgView.setImageResource(R.drawable.icon_action_expand);
        mExpandedView = null;
        mActiveSystemId = null;
    }


    
    /**
     * Returns one row for the room: name, description, count of limitations linked to the room,
     * photo count, and the filename of its first image by rowid as thumbnail. The inner join drops
     * links whose limitation row is missing. The COLUMN_* indices must follow the COLUMNS order.
     */
    @SuppressWarnings("SameReturnValue")
    private static class RoomDetailsCursorLoader extends SimpleCursorLoader {
        private static final String TABLES = "property_rooms pr";
        private static final String ROOM_LIMITATION_COUNT_SELECT = "(SELECT count(*) FROM property_room_limitations prl  INNER JOIN limitations l  ON prl.limitation = l.id WHERE property_room = pr.id)";
        private static final String ROOM_NUM_PHOTOS_SELECT = "(SELECT count(*) FROM property_room_images WHERE property_room = pr.id)";
        private static final String THUMBNAIL_FILENAME_SELECT = "( SELECT filename FROM property_room_images WHERE property_room = pr.id ORDER BY rowid LIMIT 1)";
        private static final String[] COLUMNS = {
                "pr.name",
                "pr.description",
                ROOM_LIMITATION_COUNT_SELECT,
                ROOM_NUM_PHOTOS_SELECT,
                THUMBNAIL_FILENAME_SELECT,
        };
        private static final boolean DISTINCT = false;
        private static final String WHERE = "pr.id = ?";
        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;
        /**
         * The SQL is built once; only the room id varies, and it is bound to the single ?
         * placeholder.
         */
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);
        public static final int COLUMN_ROOM_NAME = 0;
        public static final int COLUMN_ROOM_DESCRIPTION = 1;
        public static final int COLUMN_ROOM_NUM_LIMITATIONS = 2;
        public static final int COLUMN_ROOM_NUM_PHOTOS = 3;
        public static final int COLUMN_THUMBNAIL_FILENAME = 4;
        private String[] mSelectionArgs;

        public RoomDetailsCursorLoader(Context context, String propertyRoomId) {
            super(context);
            mSelectionArgs = new String[]{propertyRoomId};
            Log.d(TAG, "query: "+SQL+", args: "+Arrays.toString(mSelectionArgs));
        }

        @SuppressLint("Recycle")
        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }
    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on them.
     */
    private static final int PROPERTY_ROOM_LOADER = 0;
    private static final int PROPERTY_ITEMS_LOADER = 1;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader;
        switch (id) {
            case PROPERTY_ROOM_LOADER:
                cursorLoader = new RoomDetailsCursorLoader(getActivity(), mPropertyRoomId);
                break;
            case PROPERTY_ITEMS_LOADER:
                cursorLoader = new PropertyItemsCursorLoader(getActivity(), mPropertyRoomId, true);
                break;
            default:
                throw new IllegalArgumentException("Unknown loader id: "+id);
        }
        return cursorLoader;
    }

    @SuppressLint("Recycle")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            Log.d(TAG, "Found "+data.getCount()+" items");
            switch (loader.getId()) {
                case PROPERTY_ROOM_LOADER:
                    if (data.moveToFirst()) {
                        updateRoomDetails(data);
                    }
                    break;
                case PROPERTY_ITEMS_LOADER:
                    data.moveToPosition(-1);
                    setupItems(data);
                    break;
            }
        } catch (Exception e) {
            Log.e(e);
            throw e;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onEditDescription() {
        Intent intent = new Intent(getActivity(), RoomItemsSpecificationsListActivity.class);
        intent.putExtra("arg_property_room_id", mPropertyRoomId);
        startActivityForResult(intent, REQUEST_CODE_DESCRIPTION);
    }

    @Override
    protected void onEditDisclaimers() {
        // Opens room-level limitations; a RESULT_OK return reloads the room query.
        LimitationsActivity.startActivityForPropertyRoom(this, mPropertyRoomId, REQUEST_CODE_EDIT_LIMITATIONS);
    }

    /**
     * The first tap while the preference is set shows the warning and clears the flag instead of
     * starting the camera; later taps go through the permission check to launchCameraForPhoto.
     */
    @Override
    protected void onCapturePhoto() {
        PreferencesHelper prefHlpr = new PreferencesHelper();
        if (prefHlpr.getWarnUserAboutRoomPhotos()) {
            displayRoomPhotosWarning();
            prefHlpr.setWarnUserAboutRoomPhotos(false);

        } else {
            RoomDetailsFragmentPermissionsDispatcher.launchCameraForPhotoWithCheck(this);
        }
    }

    private void displayRoomPhotosWarning() {
        ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.setTitle(R.string.label_room_photos);
        dialog.setMessage(R.string.room_photos_warning);
        dialog.show(getFragmentManager(), TAG_ROOM_PHOTOS_WARNING);
    }

    /**
     * Reached only through the dispatcher once the storage permission is granted. The output URI
     * is stored before the camera starts because onCaptureCameraPhoto reads it after the result
     * arrives.
     */
    @NeedsPermission(value = WRITE_EXTERNAL_STORAGE)
    void launchCameraForPhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // create a file to hold the pictureFile
        mRoomPhotoFileUri = ImageUtils.getOutputImageFileUri();
        // set the filename for the image
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mRoomPhotoFileUri);
        // start the camera, will return a filename for the file we capture

        startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE_ROOM_PHOTO);
    }

    /**
     * The same permission-checked camera launch, open to callers outside this class.
     */
    public void launchCameraForPhotoPublic() {
        RoomDetailsFragmentPermissionsDispatcher.launchCameraForPhotoWithCheck(this);
    }

    private void viewRoomPhotos() {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("extra_property_room_id", mPropertyRoomId);
        startActivityForResult(intent, REQUEST_CODE_VIEW_ROOM_PHOTOS);
    }

    /**
     * These overrides only carry the annotations, so the generated dispatcher routes rationale,
     * denial and never-ask events to the base class behaviour.
     */
    @Override
    @OnShowRationale(value = WRITE_EXTERNAL_STORAGE)
    void showRationaleForWriteExternalStorage(PermissionRequest request) {
        super.showRationaleForWriteExternalStorage(request);
    }

    @Override
    @OnPermissionDenied(value = WRITE_EXTERNAL_STORAGE)
    void showDeniedForWriteExternalStorage() {
        super.showDeniedForWriteExternalStorage();
    }

    @Override
    @OnNeverAskAgain(value = WRITE_EXTERNAL_STORAGE)
    void showNeverAskForWriteExternalStorage() {
        super.showNeverAskForWriteExternalStorage();
    }

    /**
     * Forwarding the result lets a granted request continue to launchCameraForPhoto.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RoomDetailsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Switches rooms in place. The expanded system is cleared because its id belongs to the
     * previous room's list, and both loaders restart for the new id.
     */
    public void onRoomChanged(String roomId) {
        mPropertyRoomId = roomId;
        mActiveSystemId = null;
        onRoomDataChanged();
        onRoomItemsChanged();
    }

    public void onRoomDataChanged() {
        getLoaderManager().restartLoader(PROPERTY_ROOM_LOADER, null, this);
    }

    public void onRoomItemsChanged() {
        getLoaderManager().restartLoader(PROPERTY_ITEMS_LOADER, null, this);
    }

    /**
     * The new item's root id becomes the expanded system, so its group is open after the reload.
     */
    public void onRoomItemAdded(Item addedItem) {
        mActiveSystemId = addedItem.getRoot().getId();
        onRoomItemsChanged();
    }

    /**
     * The first onResume is skipped because initLoader in onActivityCreated has already started
     * the load; every later resume reloads. mIsStarting is not saved, so a recreated fragment also
     * skips its first resume.
     */
    private void restartItemLoader() {
        if (!mIsStarting) {
            getLoaderManager().restartLoader(PROPERTY_ITEMS_LOADER, null, this);
        } else {
            Log.d(TAG, "restartItemLoader missed");
        }
        mIsStarting = false;
    }
}
