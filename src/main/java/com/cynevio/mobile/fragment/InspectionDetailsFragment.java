/*
 * Shows one property's inspection overview: a joined specification summary, a count of general
 * disclaimers, a photo count with a thumbnail, and the property's rooms grouped by room type group
 * into collapsible sections, with at most one section open at a time. Four cursor loaders keyed by
 * the property id query SQLite, and onLoadFinished hands each cursor to the method that rebuilds
 * the matching view. Edits made in other activities or in background work come back by restarting
 * the matching loader. Adding a room resolves a room type from the typed name, then inserts the
 * room, its default limitations and its prototype items off the UI thread before the room list
 * reloads.
 */
package com.cynevio.mobile.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.GalleryActivity;
import com.cynevio.mobile.activity.InspectionDetailsActivity;
import com.cynevio.mobile.activity.InspectionSpecificationsListActivity;
import com.cynevio.mobile.activity.LimitationsActivity;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.DefaultLimitationsTableHelper;
import com.cynevio.mobile.data.PropertiesPrototypeRoomsTableHelper;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.RoomTypesTableHelper;
import com.cynevio.mobile.data.SyncManager;
import com.cynevio.mobile.data.dto.RoomType;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.CaptureUtils;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class InspectionDetailsFragment extends NeedStoragePermissionHeaderBarFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        EditTextDialogFragment.EditTextDialogListener {
    private static final String TAG = LogUtils.makeLogTag(InspectionDetailsFragment.class);

    /**
     * Room type name looked up when the typed room name matches no known room type; the room_types
     * table must hold a row with this exact name, or adding such a room fails with a null room
     * type.
     */
    private static final String ROOM_TYPE_OTHER = "Other Room";
    /**
     * Bundle keys under which the open group and the pending camera output Uri survive recreation;
     * both are written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_ACTIVE_GROUP_NAME = "state_active_group_name";
    private static final String STATE_PROPERTY_PHOTO_FILE_URI = "state_property_photo_file_uri";

    /**
     * Request codes passed to startActivityForResult; each value must be distinct, because
     * onActivityResult picks its action by this code alone.
     */
    private static final int REQUEST_CODE_CAPTURE_PROPERTY_PHOTO = 1;
    private static final int REQUEST_CODE_CAPTURE_GALLERY_PHOTO = 4;
    private static final int REQUEST_CODE_DESCRIPTION = 2;
    private static final int REQUEST_CODE_VIEW_PROPERTY_PHOTOS = 3;
    private static final int REQUEST_CODE_EDIT_LIMITATIONS = 5;

    private TextView mDescription;
    private TextView mBadgeDisclaimers;
    private ImageView mDisclaimersImage;
    private TextView mBadgePropertyPhotos;
    private ImageView mPropertyPhotosImage;
    /**
     * Holds the group header views and any rooms without a group; setupRooms empties and refills
     * it on every rooms load.
     */
    private ViewGroup mRoomsView;

    /**
     * Set once in onCreate from the fragment arguments and used by every query, insert and
     * launched activity.
     */
    private String mPropertyId;
    /**
     * Tag (group name) of the group to show expanded; it is kept across reloads and recreation so
     * setupRooms can reopen that group after rebuilding the list.
     */
    private String mActiveGroupName;
    /**
     * Room container of the group now open, so expandGroup can close it when another group opens;
     * null when no group is open.
     */
    private View mExpandedView;

    /**
     * Starts as the no-op callbacks and holds the activity only between onAttach and onDetach, so
     * room clicks before attach or after detach do nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on these, so each must stay unique and
     * have a case in both.
     */
    private static final int PROPERTY_ROOMS_LOADER = 0;
    private static final int PROPERTY_DISCLAIMERS_LOADER = 1;
    private static final int PROPERTY_IMAGES_LOADER = 2;
    private static final int PROPERTY_SPECIFICATIONS_LOADER = 3;

    /**
     * Bundle key under which a room's id is handed to the host activity's confirmDeleteRoom.
     */
    public static final String ARG_PROPERTY_ROOM_ID = "arg_property_room_id";

    /**
     * Where the camera app was told to write the next photo; it must outlive recreation of the
     * fragment because onCaptureCameraPhoto reads it after the camera returns.
     */
    private Uri mPropertyPhotoFileUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry this key; a missing arguments bundle throws here, and a missing
        // key leaves the id null for every query.
        mPropertyId = getArguments().getString("arg_property_id");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_inspection_details, container, false);

        TextView disclaimersLabel = (TextView) rootView.findViewById(R.id.label_disclaimers);
        TextView photosLabel = (TextView) rootView.findViewById(R.id.label_photos);
        mRoomsView = (LinearLayout) rootView.findViewById(R.id.rooms);

        disclaimersLabel.setText(R.string.label_inspection_disclaimers);
        photosLabel.setText(R.string.label_property_photos);

        View imgDisclaimers = rootView.findViewById(R.id.img_disclaimers);
        mBadgeDisclaimers = ((TextView) imgDisclaimers.findViewById(R.id.text));
        mDisclaimersImage = (ImageView) imgDisclaimers.findViewById(R.id.photo);
        configureHeader(rootView);

        View imgPhotos = rootView.findViewById(R.id.img_photos);
        mBadgePropertyPhotos = (TextView) imgPhotos.findViewById(R.id.text);
        mPropertyPhotosImage = ((ImageView) imgPhotos.findViewById(R.id.photo));

        mDescription = (TextView) rootView.findViewById(R.id.description);

        rootView.findViewById(R.id.add_new_room_button).setOnClickListener(v -> {
            showAddRoomDialog();
        });

        // Only a recreated fragment has saved state; a fresh one starts with no open group and no
        // pending camera Uri.
        if (savedInstanceState != null) {
            mActiveGroupName = savedInstanceState.getString(STATE_ACTIVE_GROUP_NAME);
            mPropertyPhotoFileUri = savedInstanceState
                    .getParcelable(STATE_PROPERTY_PHOTO_FILE_URI);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restart rather than init, so that coming back from another screen (for example after a
        // room was edited) queries the rooms again even though the loader already holds a cursor.
        refreshRooms();
    }

    /**
     * Restarts the rooms loader of this fragment so that the room list is reloaded.
     */
    public void refreshRooms() {
        // restartLoader drops the loader's current cursor and builds a new loader through
        // onCreateLoader, whose result arrives in onLoadFinished and then in setupRooms.
        getLoaderManager().restartLoader(PROPERTY_ROOMS_LOADER, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same id after recreation and redelivers
        // its last cursor instead of querying again.
        getLoaderManager().initLoader(PROPERTY_ROOMS_LOADER, null, this);
        getLoaderManager().initLoader(PROPERTY_DISCLAIMERS_LOADER, null, this);
        getLoaderManager().initLoader(PROPERTY_IMAGES_LOADER, null, this);
        getLoaderManager().initLoader(PROPERTY_SPECIFICATIONS_LOADER, null, this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // The cast is safe only because of the instanceof check above; any host without Callbacks
        // fails at attach time rather than on the first room click.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the camera Uri matters because the camera app can run while this fragment is
        // destroyed; without it onCaptureCameraPhoto would get a null Uri.
        outState.putString(STATE_ACTIVE_GROUP_NAME, mActiveGroupName);
        outState.putParcelable(STATE_PROPERTY_PHOTO_FILE_URI, mPropertyPhotoFileUri);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(), requestCode: " + requestCode + ", resultCode:"
                + " " + resultCode + ", data: " + data);
        // Description and photo gallery results reload their data whatever the result code, since
        // the user may have changed data before backing out; capture and limitation results act
        // only on RESULT_OK.
        switch (requestCode) {
            case REQUEST_CODE_DESCRIPTION:
                getLoaderManager().restartLoader(PROPERTY_SPECIFICATIONS_LOADER, null, this);
                break;
            // The gallery can delete or reorder photos, so the count and the thumbnail are queried
            // again.
            case REQUEST_CODE_VIEW_PROPERTY_PHOTOS:
                onPropertyPhotosDataChanged();
                break;
            case REQUEST_CODE_CAPTURE_PROPERTY_PHOTO:
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureCameraPhoto();
                }
                break;
            case REQUEST_CODE_CAPTURE_GALLERY_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGalleryPhoto(data);
                }
                break;
            case REQUEST_CODE_EDIT_LIMITATIONS:
                if (resultCode == Activity.RESULT_OK) {
                    onLimitationsDataChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback method performed when the capture camera photo operation was successful.
     */
    private void onCaptureCameraPhoto() {
        // The badge shows the current photo count as text (for example "3"), read here on the UI
        // thread and passed to the background work as it stands.
        String photosCount = mBadgePropertyPhotos.getText().toString();

        // Stores the captured photo for the property on a background thread
        AsyncWorkManager.withResults()
                .setAsyncWork(() ->
                        CaptureUtils.onCameraPhotoCapturedItemForProperty(
                                TAG,
                                mPropertyPhotoFileUri,
                                mPropertyId,
                                photosCount))
                .setAsyncResult(result -> {
                    // A null result means storing failed, so the count and the thumbnail are left
                    // as they were.
                    if (result != null) {
                        onPropertyPhotosDataChanged();
                    }
                })
                .build();
    }

    /**
     * Callback method performed when the capture gallery photo operation was successful.
     *
     * @param data : unique url to the selected photo(s) from the gallery app.
     */
    private void onCaptureGalleryPhoto(Intent data) {
        // Same badge-text count as in onCaptureCameraPhoto, captured before the asynchronous store
        // starts.
        String photosCount = mBadgePropertyPhotos.getText().toString();
        // Each selected image is stored on its own; success reloads the photo field, and failure
        // shows a toast naming that media id without stopping the rest.
        CaptureUtils.onGalleryPhotoCapturedForPropertyAsync(
                TAG,
                data,
                getActivity().getContentResolver(),
                mPropertyId,
                photosCount,
                new CaptureUtils.OnCaptureItem() {
                    @Override
                    public void onItemStoreSuccess(String propertyItemMediaId) {
                        onPropertyPhotosDataChanged();
                    }

                    @Override
                    public void onItemStoreFail(String propertyItemMediaId) {
                        String msg = "Cannot process file " + propertyItemMediaId +
                                getResources().getString(
                                        R.string.gallery_photo_unable_processed_message);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // always notify for changes since the storing runs asynchronously.
        onPropertyPhotosDataChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader;
        // Each loader gets the property id at creation; a property id that changed later would
        // need restartLoader to take effect.
        switch (id) {
            case PROPERTY_ROOMS_LOADER:
                cursorLoader = new PropertyRoomsCursorLoader(getActivity(), mPropertyId);
                break;
            case PROPERTY_DISCLAIMERS_LOADER:
                cursorLoader = new PropertyDisclaimersCursorLoader(getActivity(), mPropertyId);
                break;
            case PROPERTY_IMAGES_LOADER:
                cursorLoader = new PropertyImagesCursorLoader(getActivity(), mPropertyId);
                break;
            case PROPERTY_SPECIFICATIONS_LOADER:
                cursorLoader = new PropertySpecificationsCursorLoader(getActivity(), mPropertyId);
                break;
            default:
                // Any id without a case here is a programming error, so it fails loudly instead of
                // returning a null loader.
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Cursors from the rooms and specifications loaders can be redelivered after they were
            // already walked, so each case below sets the position itself before reading.
            Log.d(TAG, "Found " + data.getCount() + " items");
            switch (loader.getId()) {
                case PROPERTY_ROOMS_LOADER:
                    // Rewinds to before the first row, because setupRooms walks the rows with
                    // moveToNext and a redelivered cursor may already be past the end.
                    data.moveToPosition(-1);
                    setupRooms(data);
                    break;
                case PROPERTY_DISCLAIMERS_LOADER:
                    int numDisclaimers = 0;
                    // COUNT(*) without GROUP BY yields one row, but the guard still falls back to
                    // 0 if the cursor is empty.
                    if (data.moveToFirst()) {
                        numDisclaimers = data.getInt(PropertyDisclaimersCursorLoader
                                .COLUMN_DISCLAIMERS_COUNT);
                    }
                    updateDisclaimersField(numDisclaimers);
                    break;
                case PROPERTY_IMAGES_LOADER:
                    int numImages = 0;
                    String thumbnailFilename = null;
                    // No row means no images: the thumbnail subquery then returns nothing, its
                    // cross join with the count is empty, and the field shows 0 with a
                    // placeholder.
                    if (data.moveToFirst()) {
                        numImages = data.getInt(PropertyImagesCursorLoader.COLUMN_IMAGES_COUNT);
                        thumbnailFilename = data.getString(
                                PropertyImagesCursorLoader.COLUMN_THUMBNAIL_FILENAME);
                    }
                    updatePropertyPhotosField(numImages, thumbnailFilename);
                    break;
                case PROPERTY_SPECIFICATIONS_LOADER:
                    data.moveToPosition(-1);
                    updateDescriptionField(data);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The error is logged and rethrown, so a bad cursor still crashes instead of leaving a
            // half-built screen; only unchecked exceptions can reach here, which lets it be
            // rethrown as is.
            Log.e(e);
            throw e;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Resets and repopulates all rooms with data from the cursor.
     *
     * @param data Cursor having data that can be displayed in the rooms.
     */
    @SuppressWarnings("ConstantConditions")
    public void setupRooms(Cursor data) {
        // Removing every view first keeps the rebuild idempotent; otherwise each reload would
        // append a second copy of the rooms.
        mRoomsView.removeAllViews();

        // The inflater comes from the activity, so this must run while the fragment is attached.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // currentGroup is the group of the previous row and roomContainer the group section rooms
        // go into; both start empty so the first grouped row opens a header.
        String currentGroup = null;
        ViewGroup roomContainer = null;
        // The cursor must be positioned before its first row; rows arrive ordered by room type
        // rowid, then by the numeric part of the room name.
        while (data.moveToNext()) {
            String group = data.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_TYPE_GROUP);
            // A new header opens only when the group differs from the previous row's, so rows
            // sharing a group must be adjacent to land under one header; for groups A, A, B, null
            // the rows give headers A and B, then one loose room.
            if (group != null && !group.equals(currentGroup)) {
                currentGroup = group;
                final ViewGroup groupView = inflateGroupView(inflater, data);
                roomContainer = (ViewGroup) groupView.findViewById(R.id.room_container);
                groupView.findViewById(R.id.room_group_row).setOnClickListener((View v) -> {
                    expandGroup(groupView);
                });
                mRoomsView.addView(groupView);
            } else if (group == null) {
                currentGroup = null;
                roomContainer = null;
            }
            // Every row becomes a room view; the first row of a group serves both as the header's
            // data and as the first room inside it.
            View roomView = inflateRoomView(inflater, data);
            if (roomContainer != null) {
                ((ImageView) roomView.findViewById(R.id.room_icon)).setVisibility(View.INVISIBLE);
                roomContainer.addView(roomView);
            } else {
                mRoomsView.addView(roomView);
            }
        }

        // Reopens the group the user had open, or the group of a just-added room; expandGroup
        // toggles, so this opens it only if the freshly inflated container starts hidden.
        if (mActiveGroupName != null) {
            // Finds the header by the group name tag set in inflateGroupView; if that group no
            // longer has rooms, the remembered name is cleared.
            View groupView = mRoomsView.findViewWithTag(mActiveGroupName);
            if (groupView != null) {
                expandGroup(groupView);
            } else {
                mActiveGroupName = null;
            }
        }
    }

    /**
     * Sets mDescription with data from the Cursor.
     *
     * @param specificationData Cursor having specification data.
     */
    private void updateDescriptionField(Cursor specificationData) {
        StringBuilder builder = new StringBuilder();
        // Each row is one specification with its values already joined by the query, e.g. "Roof:
        // Tile, Metal ; Stories: 2".
        while (specificationData.moveToNext()) {
            builder.append(specificationData.getString(PropertySpecificationsCursorLoader
                    .COLUMN_NAME))
                    .append(": ")
                    .append(specificationData.getString(PropertySpecificationsCursorLoader
                            .COLUMN_VALUE));
            // Entrees are semicolon delimited.
            if (!specificationData.isLast()) {
                builder.append(" ; ");
            }
        }
        // An empty cursor leaves the description blank.
        mDescription.setText(builder.toString());
    }

    /**
     * Sets mBadgeDisclaimers and mDisclaimersImage with an integer representing the number of
     * disclaimers for the property.
     *
     * @param numDisclaimers Integer representing the number of disclaimers a property has.
     */
    private void updateDisclaimersField(int numDisclaimers) {
        // Locale.US keeps the digits ASCII whatever the device locale; the badge text is later
        // read back as the photo count for captures.
        mBadgeDisclaimers.setText(String.format(Locale.US, "%d", numDisclaimers));
        // Zero disclaimers shows the default icon and hides the badge, rather than showing a "0"
        // badge.
        if (numDisclaimers > 0) {
            mDisclaimersImage.setImageResource(R.drawable.icon_disclaim_active);
            mBadgeDisclaimers.setVisibility(View.VISIBLE);
        } else {
            mDisclaimersImage.setImageResource(R.drawable.icon_disclaim_default);
            mBadgeDisclaimers.setVisibility(View.GONE);
        }
    }

    /**
     * Sets mBadgePropertyPhotos and mPropertyPhotosImage with an integer representing the number of
     * property photos and filename is the thumbnail for the property.
     *
     * @param numPhotos         Integer representing the number of property photos.
     * @param thumbnailFilename Property photo thumbnail filename.
     */
    private void updatePropertyPhotosField(int numPhotos, @Nullable String thumbnailFilename) {
        mBadgePropertyPhotos.setText(String.format(Locale.US, "%d", numPhotos));
        // The photo tile opens the gallery only when there is at least one photo; at zero its
        // listener is removed.
        if (numPhotos > 0) {
            if (thumbnailFilename != null) {
                // The same pixel size is used for width and height, so the thumbnail is decoded
                // for a square badge.
                int reqSize = getResources().getDimensionPixelSize(R.dimen.badged_image_size);
                ImageUtils.setResourceImageViewBitmap("property-images",
                        mPropertyPhotosImage, thumbnailFilename, reqSize, reqSize);
            } else {
                mPropertyPhotosImage.setImageResource(R.drawable.icon_pic_placeholder_sm);
            }
            mBadgePropertyPhotos.setVisibility(View.VISIBLE);
            // The listener is reset on every load; the else branch clears it, so a tile left with
            // no photos stops opening the gallery.
            mPropertyPhotosImage.setOnClickListener((View v) -> {
                viewPropertyPhotos();
            });
        } else {
            // Covers both a count of 0 and the empty cursor case from onLoadFinished, where the
            // thumbnail is null.
            mPropertyPhotosImage.setImageResource(R.drawable.icon_pic_placeholder_sm);
            mBadgePropertyPhotos.setVisibility(View.GONE);
            mPropertyPhotosImage.setOnClickListener(null);
        }
    }

    /**
     * Inflates a standard layout into mRoomsView for one room type group, using data from the
     * current row in the given cursor.
     *
     * @param inflater Layout inflater for the given activity.
     * @param data     Cursor having data that can be displayed in the group.
     * @return The inflated layout with data set.
     */
    @SuppressLint("InflateParams")
    @SuppressWarnings("ConstantConditions")
    private ViewGroup inflateGroupView(LayoutInflater inflater, Cursor data) {
        // Reads the current row without moving the cursor, so setupRooms can use the same row
        // right after for the first room.
        String roomGroupName = data.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_TYPE_GROUP);
        String roomTypeName = data.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_TYPE_NAME);

        Log.d(TAG, String.format("inflateGroupView: roomGroupName=%s, roomTypeName=%s",
                roomGroupName, roomTypeName));

        // Passing the parent with attachToRoot false applies its layout params without adding the
        // view; setupRooms adds it itself.
        ViewGroup groupView = (ViewGroup) inflater.inflate(R.layout.inspection_entry_room_group,
                mRoomsView, false);

        TextView roomGroupNameView = (TextView) groupView.findViewById(R.id.room_group_name);
        roomGroupNameView.setText(roomGroupName);

        ImageView roomTypeIconView = ((ImageView) groupView.findViewById(R.id.room_icon));
        roomTypeIconView.setImageDrawable(getRoomTypeDrawable(roomTypeName));

        // The group name tag is how setupRooms finds this header again and how expandGroup records
        // which group is open.
        groupView.setTag(roomGroupName);

        return groupView;
    }

    /**
     * Inflates a standard layout into mRoomsView for one room, using data from the given cursor.
     *
     * @param inflater Layout inflater for the given activity.
     * @param data     Cursor having data that can be displayed in the room.
     * @return The inflated layout with data set.
     */
    @SuppressWarnings("ConstantConditions")
    private View inflateRoomView(LayoutInflater inflater, Cursor data) {
        // Captured in the click lambdas below, so each room view reports its own id even after the
        // cursor has moved on.
        String roomId = data.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_ID);
        String roomName = data.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_NAME);
        String roomTypeName = data.getString(PropertyRoomsCursorLoader.COLUMN_ROOM_TYPE_NAME);

        Log.d(TAG,
                String.format("inflateRoomView: roomName=%s, roomTypeName=%s", roomName,
                        roomTypeName));

        View roomView = inflater.inflate(R.layout.inspection_entry_room, mRoomsView, false);
        // Tagging the room view with its id lets other code find a room's view by id.
        roomView.setTag(roomId);

        // Click delegation to activity on the Inspection Details fragment.
        roomView.setOnClickListener((View v) ->
                mCallbacks.onRoomSelected(mPropertyId, roomId));

        // Name shown as stored, including any ordinal prefix added by onOkAddRoomClicked.
        TextView roomNameView = (TextView) roomView.findViewById(R.id.room_name);
        roomNameView.setText(roomName);

        ImageView roomTypeIconView = ((ImageView) roomView.findViewById(R.id.room_icon));
        roomTypeIconView.setImageDrawable(getRoomTypeDrawable(roomTypeName));
        // Delete only asks the host to confirm; the host must be an InspectionDetailsActivity, or
        // the cast throws ClassCastException.
        roomView.findViewById(R.id.delete_button).setOnClickListener((View v) -> {
            Bundle args = new Bundle();
            args.putString(ARG_PROPERTY_ROOM_ID, roomId);
            ((InspectionDetailsActivity) getActivity()).confirmDeleteRoom(args);
        });
        return roomView;
    }

    /**
     * Gets a room type's icon as a {@link Drawable}.
     *
     * @param roomTypeName Room type name used to query for an appropriate icon.
     * @return Room type's icon as a {@link Drawable} that can be displayed in the UI.
     */
    private Drawable getRoomTypeDrawable(String roomTypeName) {
        // Builds a drawable name from the type name: "Living Room (Main)" loses its brackets, runs
        // of other characters become "_", and it is lowercased to
        // "icon_room_type_living_room_main"; a null type name throws here.
        String resourceName = String.format("icon_room_type_%s", roomTypeName.replaceAll("[()]", "")
                .replaceAll("[^\\da-zA-Z]+", "_").toLowerCase());
        Drawable drawable = null;
        Resources resources = getResources();
        @SuppressWarnings("ConstantConditions")
        int resourceId = resources.getIdentifier(resourceName, "drawable",
                getActivity().getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so unknown types get a null
        // drawable and their icon view shows nothing.
        if (resourceId > 0) {
            drawable = resources.getDrawable(resourceId);
        }
        return drawable;
    }

    /**
     * Toggles expanded state of the room type group.
     *
     * @param groupView The group to be expanded.
     */
    private void expandGroup(View groupView) {
        ViewGroup roomContainer = (ViewGroup) groupView.findViewById(R.id.room_container);
        ImageView collapseIcon = ((ImageView) groupView.findViewById(R.id.img_expand));

        // A hidden container means the group is closed, so the tap opens it; any other visibility
        // counts as open and the tap closes it.
        if (roomContainer.getVisibility() == View.GONE) {
            roomContainer.setVisibility(View.VISIBLE);
            collapseIcon.setImageResource(R.drawable.icon_action_collapse);
            // Remembered so the next setupRooms, after a reload or recreation, reopens this group.
            mActiveGroupName = (String) groupView.getTag();

            // Keeps at most one group open: the previous container is hidden and the expand icon
            // in its parent (the previous header) is reset.
            if (mExpandedView != null) {
                mExpandedView.setVisibility(View.GONE);
                ((ImageView) ((View) mExpandedView.getParent()).findViewById(R.id.img_expand))
                        .setImageResource(R.drawable.icon_action_expand);
            }
            // The container itself is stored, so its parent must be the view holding img_expand
            // for the reset above to work.
            mExpandedView = roomContainer;
        } else {
            // Closing the open group leaves no group active, so a reload keeps everything
            // collapsed.
            roomContainer.setVisibility(View.GONE);
            collapseIcon.setImageResource(R.drawable.icon_action_expand);
            mActiveGroupName = null;
            mExpandedView = null;
        }
    }

    /**
     * Re-executes the {@link PropertyDisclaimersCursorLoader}, updating the disclaimers field to
     * reflect the latest changes.
     */
    public void onLimitationsDataChanged() {
        getLoaderManager().restartLoader(PROPERTY_DISCLAIMERS_LOADER, null, this);
    }

    /**
     * Re-executes the {@link PropertyImagesCursorLoader}, updating the property image field to
     * reflect latest # of photos
     * and to get the path of the thumbnail used.
     */
    public void onPropertyPhotosDataChanged() {
        getLoaderManager().restartLoader(PROPERTY_IMAGES_LOADER, null, this);
    }

    /**
     * Attempts to delete a PropertyRoom entry by id.
     *
     * @param propertyRoomId Unique id of PropertyRoom entry to delete.
     */
    public void doDeleteRoom(String propertyRoomId) {
        // The delete runs off the UI thread, and the rooms reload after it finishes whatever the
        // result.
        AsyncWorkManager.withResults()
                .setAsyncWork(() ->
                        ResourceManager.getInstance().delete("property_rooms",
                                propertyRoomId))
                .setAsyncResult(result -> refreshRooms())
                .build();
    }

    @Override
    public void onTextChanged(int titleId, String text) {
        // Called back by the room name dialog set up in showAddRoomDialog; the titleId is ignored
        // because this fragment opens only that one text dialog.
        sendAnalyticEvent();
        onOkAddRoomClicked(text);
    }

    private void sendAnalyticEvent() {
        AnalyticHelper.sendEvent("MultipleNavigation",
                "AddRoom",
                AnalyticUtils.getScreenNameActivity(InspectionDetailsActivity.class.getSimpleName()
                ));
    }

    /**
     * Displays an {@link EnterRoomNameDialog} to the user where they can specify the name of the
     * newly added room.
     */
    @SuppressLint("ValidFragment")
    private void showAddRoomDialog() {
        EnterRoomNameDialog dialog = new EnterRoomNameDialog();
        // Making this fragment the target is how the dialog reaches onTextChanged here; the
        // request code is unused.
        dialog.setTargetFragment(this, 0);
        dialog.setTitle(R.string.action_add_new_room);
        dialog.show(getActivity().getSupportFragmentManager(), "addRoomName");
    }

    /**
     * Invoked after a user enters a room name for a newly added room. Performed on the UI thread.
     *
     * @param enteredRoomText Room name entered by the user.
     */
    private void onOkAddRoomClicked(String enteredRoomText) {
        // These two exact strings run sync actions on the current property instead of adding a
        // room; any other text, including these with other spacing or case, becomes a room name.
        if (enteredRoomText.equals("!wipesyncdata")) {
            SyncManager.wipeAllSyncRows(mPropertyId);
            Utility.showToast(getActivity(), "All sync rows for current property have been " +
                    "deleted.");
        } else if (enteredRoomText.equals("!forcefullsync")) {
            SyncManager.forceFullPropertySync(mPropertyId);
            Utility.showToast(getActivity(), "Full re-sync for current property has begun.");
        } else {
            // Room types come from the database on the UI thread; the lookup below is an exact,
            // case-sensitive match on the typed name.
            Map<String, RoomType> roomTypesByName = new RoomTypesTableHelper().getAllByName();
            Log.d(TAG, "roomTypes: " + roomTypesByName);
            String roomName = enteredRoomText;
            // A name that matches a type exactly takes that type and may be numbered; any other
            // name keeps the typed text and takes the "Other Room" type.
            RoomType roomType = roomTypesByName.get(roomName);
            // If the room name entered matches a room type we know of, prefix it with an
            // ordinal when one is resolved for it, e.g. "1st Bedroom".
            if (roomType != null) {
                PropertyRoomsTableHelper propertyRoomsTableHelper = new PropertyRoomsTableHelper();
                List<String> roomNames =
                        propertyRoomsTableHelper.getRoomNamesByType(mPropertyId, roomType.id);
                // Is the room a "Bedroom" or "Bathroom"?
                int index = Utility.resolveUniqueIndexByRoomType(roomNames, roomName.equals(
                        "Bedroom") || roomName.equals(
                        "Bathroom") ? 1 : 0);
                // Only an index above 0 adds a prefix; at 0 the name stays as typed. The second
                // argument passed above is 1 for "Bedroom" or "Bathroom" and 0 for any other type.
                if (index > 0) {
                    //noinspection ConstantConditions
                    roomName = Utility.ordinal(index) + " " + roomName;
                }
            } else {
                // A null here (no "Other Room" row) makes the next line throw
                // NullPointerException.
                roomType = roomTypesByName.get(ROOM_TYPE_OTHER);
            }

            // The id and group come from the resolved type, so a free-form name is still filed
            // under the "Other Room" type's group.
            doAsyncAddRoom(roomName, roomType.id, roomType.group);
        }
    }

    /**
     * Calls {@link #doAddRoom(String, String, String)} using the {@link AsyncWorkManager}
     *
     * @param roomName Name for the newly added room.
     * @param roomTypeId Id corresponding to RoomType
     * @param roomTypeGroup Name for RoomType group, room shall be grouped here if applicable
     */
    private void doAsyncAddRoom(String roomName, String roomTypeId, String roomTypeGroup) {
        // Set before the insert so that the reload after it reopens the new room's group; a type
        // without a group leaves the open group unchanged.
        if (roomTypeGroup != null) {
            mActiveGroupName = roomTypeGroup;
        }
        // doAddRoom runs several database inserts, so it runs in the background; the rooms reload
        // once it returns.
        AsyncWorkManager.withResults()
                .setAsyncWork(() ->
                        doAddRoom(roomName, roomTypeId, mPropertyId))
                .setAsyncResult(result -> {
                    refreshRooms();
                })
                .build();
    }

    /**
     * Adds a new property room together with its default limitations and prototype items by
     * invoking {@link ResourceManager#insert(String, ContentValues)} with the appropriate arguments.
     *
     * @param roomName Name for the newly added room.
     * @param roomTypeId Id corresponding to RoomType
     * @param propertyId Id corresponding to the Property
     * @return Id of the newly added property room.
     */
    private String doAddRoom(String roomName,String roomTypeId,String propertyId) {
        // Column names must match the property_rooms table that ResourceManager writes to.
        ContentValues values = new ContentValues();
        values.put("name", roomName);
        values.put("type", roomTypeId);
        values.put("property", propertyId);
        // The returned id links the limitation and item rows below to this room.
        String propertyRoomId = ResourceManager.getInstance().insert("property_rooms", values);
        // Create default limitations
        DefaultLimitationsTableHelper dlth = new DefaultLimitationsTableHelper();
        // Each default limitation of the room type gets its own row tied to the new room.
        ArrayList<String> defaultLimitations = dlth.getLimitationsForRoomType(roomTypeId);
        if (defaultLimitations.size() > 0) {
            for (String limitation : defaultLimitations) {
                ContentValues propertyRoomLimitationValues = new ContentValues();
                propertyRoomLimitationValues.put("limitation", limitation);
                propertyRoomLimitationValues.put("property_room", propertyRoomId);
                ResourceManager.getInstance().insert("property_room_limitations",
                        propertyRoomLimitationValues);
            }
        }

        // Copy prototype items.
        PropertiesPrototypeRoomsTableHelper pprth = new PropertiesPrototypeRoomsTableHelper();
        // Items are copied in a try block so a failure here leaves the room and its limitations in
        // place; the error is only logged.
        Cursor itemsCursor = null;
        try {
            // Entree items can be shared across rooms. Ensure deduping of items.
            itemsCursor = pprth.getItems(propertyId, roomTypeId);
            // A null cursor means no prototype items, so the room is created empty.
            if (itemsCursor != null) {
                // Column positions are resolved once, before the loop.
                int itemIdx = itemsCursor
                        .getColumnIndex("item");
                int statusIdx = itemsCursor
                        .getColumnIndex("status");
                int nameIdx = itemsCursor.getColumnIndex("name");
                while (itemsCursor.moveToNext()) {
                    String itemId = itemsCursor.getString(itemIdx);
                    int statusId = itemsCursor.getInt(statusIdx);
                    String name = itemsCursor.getString(nameIdx);
                    // Check if there is already a PropertyItem for (item, property).
                    String propertyItemId = new PropertyItemsTableHelper()
                            .getIdForSharedItem(itemId, propertyId);
                    // One property_items row exists per item and property; the first room to use
                    // an item creates it, and later rooms reuse its id.
                    if (propertyItemId == null) {
                        ContentValues itemValues = new ContentValues();
                        itemValues.put("item", itemId);
                        itemValues.put("status", statusId);
                        itemValues.put("name", name);
                        itemValues.put("property",
                                propertyId);
                        propertyItemId = ResourceManager.getInstance().insert("property_items", itemValues);
                    }
                    // A room item row links the room to the shared item and carries its own
                    // status, so rooms sharing an item can keep separate statuses.
                    if (propertyItemId != null) {
                        ContentValues roomItemValues = new ContentValues();
                        roomItemValues.put("property_room",
                                propertyRoomId);
                        roomItemValues.put("property_item",
                                propertyItemId);
                        roomItemValues.put("status", statusId);
                        ResourceManager.getInstance().insert("property_room_items", roomItemValues);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while copying items stops the loop but the new room id is still
            // returned, so the rooms list reloads with the room in it.
            Log.e(TAG, e);
        } finally {
            if (itemsCursor != null) {
                itemsCursor.close();
            }
        }
        // Closing in finally frees the cursor on both the normal and the failing path before the
        // id is returned.
        return propertyRoomId;
    }

    @Override
    protected void onEditDescription() {
        Intent intent = new Intent(getActivity(), InspectionSpecificationsListActivity.class);
        intent.putExtra("arg_property_id", mPropertyId);
        // The result reloads the specification summary whatever the result code.
        startActivityForResult(intent, REQUEST_CODE_DESCRIPTION);
    }

    @Override
    protected void onEditDisclaimers() {
        // The result code is checked in onActivityResult; only RESULT_OK reloads the disclaimer
        // count.
        LimitationsActivity.startActivityForProperty(this, mPropertyId, REQUEST_CODE_EDIT_LIMITATIONS);
    }

    @Override
    protected void onCapturePhoto() {
        Log.d(TAG, "onCapturePhoto()");
        // Item positions map to sources: 0 is the camera and 1 the gallery, matching the order of
        // the labels below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.capture_photo_dialog_title))
                .setItems(new CharSequence[]{
                        getString(R.string.camera),
                        getString(R.string.gallery),
                }, (DialogInterface dialog, int which) -> {
                    // Both choices go through the generated dispatcher, which calls the capture
                    // method at once if storage permission is held and requests it first
                    // otherwise.
                    switch (which) {
                        case 0:
                            //Camera
                            InspectionDetailsFragmentPermissionsDispatcher.captureCameraPhotoWithCheck
                                    (InspectionDetailsFragment.this);
                            break;
                        case 1:
                            // Gallery
                            InspectionDetailsFragmentPermissionsDispatcher
                                    .captureGalleryPhotoWithCheck(InspectionDetailsFragment.this);
                            break;
                        default:
                            break;
                    }
                });
        builder.show();
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void captureCameraPhoto() {
        Log.d(TAG, "captureCameraPhoto()");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Generate a unique file output uri
        mPropertyPhotoFileUri = ImageUtils.getOutputImageFileUri();
        // The camera writes the full image to this Uri and may return no data, which is why
        // onCaptureCameraPhoto reads the field instead of the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPropertyPhotoFileUri);
        // Handled in onActivityResult under REQUEST_CODE_CAPTURE_PROPERTY_PHOTO, and only on
        // RESULT_OK.
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_PROPERTY_PHOTO);
    }

    /**
     * These three overrides only pass through to the base class; they are declared here so
     * PermissionsDispatcher finds the annotations on this class.
     */
    @Override
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForWriteExternalStorage(PermissionRequest request) {
        super.showRationaleForWriteExternalStorage(request);
    }

    @Override
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForWriteExternalStorage() {
        super.showDeniedForWriteExternalStorage();
    }

    @Override
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showNeverAskForWriteExternalStorage() {
        super.showNeverAskForWriteExternalStorage();
    }

    /**
     * The generated dispatcher matches the request code to its pending request and calls the
     * capture method on grant, or the denied or never-ask handler on refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        InspectionDetailsFragmentPermissionsDispatcher.onRequestPermissionsResult(this,
                requestCode, grantResults);
    }

    @SuppressLint("NewApi")
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void captureGalleryPhoto() {
        Log.d(TAG, "captureGalleryPhoto");
        // Create intent with appropriate action
        Intent intent = new Intent();
        // Any image MIME type is accepted; with multiple selection the picker may return several
        // items, which onCaptureGalleryPhoto passes on as one intent.
        intent.setType("image/*");
        // Before API 18, only allow single image selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // ACTION_GET_CONTENT together with EXTRA_ALLOW_MULTIPLE lets the user pick several
            // images at once.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Allow the user to select multiple images.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent.setAction(Intent.ACTION_PICK);
        }
        // Launch the Pick Intent chooser
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_GALLERY_PHOTO);
    }

    /**
     * Opens the GalleryActivity where the user can view all property photos.
     */
    private void viewPropertyPhotos() {
        // The gallery is opened for this property only; its return reloads the count and the
        // thumbnail in any case.
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("extra_property_id", mPropertyId);
        startActivityForResult(intent, REQUEST_CODE_VIEW_PROPERTY_PHOTOS);
    }

    /**
     * Static nested so the loaders hold no reference to the fragment; each builds its SQL once per
     * class and only the selection arguments differ per instance.
     */
    private static class PropertyRoomsCursorLoader extends SimpleCursorLoader {
        private static final boolean DISTINCT = false;

        /**
         * An inner join, so rooms whose type id has no room_types row are not listed.
         */
        private static final String TABLES =
                "property_rooms pr INNER JOIN room_types rt ON pr.type = rt.id";

        /**
         * Order here fixes the cursor column indexes; the COLUMN_ constants below must match it.
         */
        private static final String[] COLUMNS = new String[]{
                "pr.id",
                "pr.name",
                "rt.groop",
                "rt.name"
        };

        /**
         * The single "?" is bound to the property id from mSelectionArgs.
         */
        private static final String WHERE = "pr.property = ?";

        private static final String GROUP_BY = null;

        private static final String HAVING = null;

        @Deprecated
        private static final String ORDER_BY = "rt._rowid_, pr._rowid_";

        /**
         * Orders by room type, then by the leading number of the name, as SQLite's CAST reads
         * leading digits: "2nd Bedroom" sorts as 2 and "10th Bedroom" as 10, so 10th follows 2nd,
         * and a name with no leading digits sorts as 0.
         */
        private static final String ORDER_BY_WITH_CAST = "rt._rowid_, CAST(pr.name AS INTEGER)";


        private static final String LIMIT = null;

        /**
         * Built when the class loads; the ORDER_BY_WITH_CAST ordering is what setupRooms relies on
         * to keep rooms of one group together.
         */
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY_WITH_CAST, LIMIT);

        /**
         * Holds only the property id, bound to the WHERE placeholder at query time.
         */
        private String[] mSelectionArgs;

        /**
         * Positions in COLUMNS, used by setupRooms, inflateGroupView and inflateRoomView.
         */
        public static final int COLUMN_ROOM_ID = 0;
        public static final int COLUMN_ROOM_NAME = 1;
        public static final int COLUMN_ROOM_TYPE_GROUP = 2;
        public static final int COLUMN_ROOM_TYPE_NAME = 3;

        /**
         * The query is logged once per loader creation together with its bound arguments.
         */
        public PropertyRoomsCursorLoader(Context context, String propertyId) {
            super(context);
            mSelectionArgs = new String[]{propertyId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Returns the raw cursor for the loader to deliver to onLoadFinished.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Counts the property's limitations whose limitation type is "general", giving a one-row,
     * one-column result.
     */
    private static class PropertyDisclaimersCursorLoader extends SimpleCursorLoader {
        private static final boolean DISTINCT = false;

        /**
         * Here "pr" names property_limitations, joined to limitations by its limitation column.
         */
        private static final String TABLES =
                String.format("%s pr INNER JOIN %s l ON pr.%s = l.%s",
                        "property_limitations",
                        "limitations",
                        "limitation",
                        "id");

        /**
         * COUNT(*) without GROUP BY always yields one row, 0 when nothing matches.
         */
        private static final String[] COLUMNS = new String[]{"COUNT(*)"};

        /**
         * The two placeholders are bound in order to the property id and the type, as given in
         * mSelectionArgs.
         */
        private static final String WHERE =
                String.format("pr.%s = ? AND l.%s = ?",
                        "property",
                        "type");

        private static final String GROUP_BY = null;

        private static final String HAVING = null;

        private static final String ORDER_BY = null;

        private static final String LIMIT = null;

        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public static final int COLUMN_DISCLAIMERS_COUNT = 0;

        public PropertyDisclaimersCursorLoader(Context context, String propertyId) {
            super(context);
            // The order must match the placeholders in WHERE: property first, type second.
            mSelectionArgs = new String[]{propertyId, "general"};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Returns one row with the property's image count and a thumbnail filename, or no row at all
     * when the property has no images.
     */
    private static class PropertyImagesCursorLoader extends SimpleCursorLoader {
        /**
         * A scalar subquery in FROM, always one row holding the count.
         */
        private static final String IMAGE_COUNT_SELECT =
                "( SELECT COUNT(*) FROM property_images WHERE property = ?)";
        /**
         * The union of cover images and all images removes duplicate rows, then sorts covers first
         * and by rowid: with images at rowid 5 (not cover) and 7 (cover), 7's filename is picked;
         * with no cover, the earliest image is picked.
         */
        private static final String THUMBNAIL_FILENAME_SELECT = "(" +
                "SELECT filename FROM ( " +
                "SELECT rowid, id, on_cover, filename FROM property_images" +
                " WHERE property=? AND on_cover=1 " +
                "UNION " +
                "SELECT rowid, id, on_cover, filename FROM property_images" +
                " WHERE property=? " +
                "ORDER BY on_cover DESC, rowid ASC)" +
                " LIMIT 1" +
                " )";

        /**
         * Cross join of the count row with the zero-or-one thumbnail row, so no images gives an
         * empty cursor rather than a count of 0.
         */
        private static final String SQL = "SELECT * FROM " +
                IMAGE_COUNT_SELECT + ", " + THUMBNAIL_FILENAME_SELECT;

        private String[] mSelectionArgs;

        public static final int COLUMN_IMAGES_COUNT = 0;
        public static final int COLUMN_THUMBNAIL_FILENAME = 1;

        public PropertyImagesCursorLoader(Context context, String propertyId) {
            super(context);
            // Three copies of the id, one per "?" in the SQL: the count, then the two branches of
            // the thumbnail union.
            mSelectionArgs = new String[]{propertyId, propertyId, propertyId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Returns one row per specification of the property, with all its values for the property
     * joined in one column.
     */
    private static class PropertySpecificationsCursorLoader extends SimpleCursorLoader {
        /**
         * Own log tag, so this loader's queries log under its own name rather than the fragment's.
         */
        private static final String TAG = LogUtils.makeLogTag(
                PropertySpecificationsCursorLoader.class);

        private static final boolean DISTINCT = false;

        private static final String TABLES =
                "property_specifications ps INNER JOIN specifications s ON ps.specification = s.id";

        /**
         * group_concat joins several values of one specification with ", ", for example "Tile,
         * Metal".
         */
        private static final String[] COLUMNS = new String[]{
                "s.name",
                "group_concat(ps.value, ', ')"
        };

        private static final String WHERE = "ps.property = ?";

        /**
         * Grouping by specification id collapses multiple property_specifications rows into the
         * one row that group_concat joins.
         */
        private static final String GROUP_BY = "s.id";

        private static final String HAVING = null;

        /**
         * Specifications appear in their table's row order, and updateDescriptionField keeps that
         * order.
         */
        private static final String ORDER_BY = "s.rowid";

        private static final String LIMIT = null;

        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public static final int COLUMN_NAME = 0;
        public static final int COLUMN_VALUE = 1;

        public PropertySpecificationsCursorLoader(Context context, String propertyId) {
            super(context);
            mSelectionArgs = new String[]{propertyId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Callback interface that the InspectionDetailsActivity implements. The interface is used by
     * InspectionDetailsFragment to notify its hosting activity of user interaction.
     */
    public interface Callbacks {
        /**
         * Callback for when a room is selected
         */
        void onRoomSelected(String propertyId, String roomId);
    }

    /**
     * No-op callbacks, so a room tap while no activity is attached is ignored instead of reaching
     * a detached host.
     */
    private static Callbacks sDummyCallbacks = (propertyId, roomId) -> {
    };
}
