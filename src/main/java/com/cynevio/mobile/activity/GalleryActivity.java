/*
 * Shows a grid of photos for either a property or one of its rooms, chosen by the intent extras,
 * with the property id taking precedence when both are set. A cursor loader queries the matching
 * SQLite table on a background thread, and onLoadFinished copies the rows into mGalleryItems, the
 * same list the GalleryAdapter displays. New photos come from the camera or, for a property only,
 * from the system picker; both are gated on storage permission and end with the loader being
 * restarted. A multi-choice action mode lets the user delete photos or mark one property photo as
 * the cover; each action finishes the mode and reloads the grid.
 */
package com.cynevio.mobile.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.GalleryAdapter;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.misc.CaptureUtils;
import com.cynevio.mobile.misc.GalleryItem;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.Arrays;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The RuntimePermissions annotation makes the PermissionsDispatcher library generate
 * GalleryActivityPermissionsDispatcher, whose WithCheck methods call the NeedsPermission methods
 * here once storage permission is granted.
 */
@RuntimePermissions
public class GalleryActivity extends BaseNeedStoragePermissionActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(GalleryActivity.class);

    /**
     * Request codes let onActivityResult tell a camera result from a picker result.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    private static final int REQUEST_CODE_CAPTURE_GALLERY_PHOTO = 2;

    /**
     * Loader ids; one instance uses only the loader matching its extras, and onCreateLoader and
     * onLoadFinished both switch on these values.
     */
    private static final int PROPERTY_IMAGES_LOADER = 0;
    private static final int ROOM_IMAGES_LOADER = 1;

    /**
     * When both extras are present, the property id wins everywhere it is tested; when neither is
     * present, no loader starts and the grid stays empty.
     */
    public static final String EXTRA_PROPERTY_ID = "extra_property_id";

    public static final String EXTRA_PROPERTY_ROOM_ID = "extra_property_room_id";

    private String mPropertyId;

    private String mPropertyRoomId;

    /**
     * Target file for the camera app, kept in a field and saved in onSaveInstanceState so the path
     * is still known when the camera result arrives after the activity was recreated.
     */
    private Uri mImageFileUri;

    private GridView mGridView;

    private GalleryAdapter mAdapter;

    private ActionMode mActionMode;

    /**
     * Set to false only while the Select menu item starts the action mode, so an
     * onDestroyActionMode call during that start cannot clear mActionBarSelectMode.
     */
    private boolean mResetSelectModeOnDestroyActionMode;

    /**
     * True when selection was started from the Select menu item, which also checks
     * INVALID_POSITION, so the grid's checked count includes one entry that is not a photo.
     */
    private boolean mActionBarSelectMode;

    /**
     * Shared with the adapter and rebuilt in place by the loader callbacks; the item click
     * listener indexes it directly by grid position.
     */
    private ArrayList<GalleryItem> mGalleryItems;

    /**
     * Serves both the grid's long-press modal selection and the Select menu item, which starts the
     * same listener explicitly.
     */
    private AbsListView.MultiChoiceModeListener mGridViewMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Example: started from the menu with two photos ticked, the count is 3 including the
            // placeholder entry, and the subtitle shows 2.
            int selectCount = mGridView.getCheckedItemCount();
            if (mActionBarSelectMode) {
                selectCount--;
            }
            mode.setSubtitle(getResources().getQuantityString(R.plurals.selected_photos,
                    selectCount, selectCount));
            // Delete and make-cover are hidden until at least one photo is ticked.
            boolean visible = selectCount > 0;
            if (mPropertyId != null) {
                mode.getMenu().findItem(R.id.action_make_cover_photo).setVisible(visible);
            }
            mode.getMenu().findItem(R.id.action_delete_photo).setVisible(visible);

            // Invalidating runs onPrepareActionMode again, which re-hides the cover item for room
            // galleries.
            mode.invalidate();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getString(R.string.select_photos));
            getMenuInflater().inflate(R.menu.menu_gallery_select, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Kept so the delete and cover-photo completions can finish this mode later.
            mActionMode = mode;
            ((GalleryAdapter) mGridView.getAdapter()).setInSelectMode(true);
            // Cover photos only apply to a property, not to a room.
            if (mPropertyId == null) {
                mode.getMenu().findItem(R.id.action_make_cover_photo).setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returns true for every item, so the click is treated as handled even for ids not
            // listed.
            switch (item.getItemId()) {
                case R.id.action_delete_photo:
                    deletePhoto();
                    break;
                case R.id.action_make_cover_photo:
                    makeCoverPhoto();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the menu-started flag only outside the short window in onOptionsItemSelected,
            // then always takes the adapter out of select mode.
            if (mResetSelectModeOnDestroyActionMode) {
                mActionBarSelectMode = false;
            }
            ((GalleryAdapter) mGridView.getAdapter()).setInSelectMode(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Either extra may be null; later branches test them in the same order as here.
        mPropertyId = getIntent().getStringExtra(EXTRA_PROPERTY_ID);
        mPropertyRoomId = getIntent().getStringExtra(EXTRA_PROPERTY_ROOM_ID);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mGridView = (GridView) findViewById(R.id.gridview);

        // Only one loader is started; its onLoadFinished fills the grid.
        if (mPropertyId != null) {
            getSupportLoaderManager().initLoader(PROPERTY_IMAGES_LOADER, null, this);
            actionBar.setTitle( getString(R.string.label_property_photos) );
        } else if (mPropertyRoomId != null) {
            getSupportLoaderManager().initLoader(ROOM_IMAGES_LOADER, null, this);
            actionBar.setTitle( getString(R.string.label_room_photos) );
        }

        mGalleryItems = new ArrayList<>();
        // The adapter gets the shared list plus a string that differs between property and room
        // galleries.
        mAdapter = new GalleryAdapter(
                GalleryActivity.this,
                mGalleryItems,
                mPropertyId != null ? "property-images" : "property-room-images");

        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid position equals the list index because the adapter is built on this same
                // list.
                GalleryItem gi = mGalleryItems.get(position);
                Intent i = new Intent(GalleryActivity.this, ImageViewerActivity.class);
                i.putExtra("extra_image_filename", gi.getImageFilename());
                startActivity(i);
            }
        });

        // In modal mode a long press starts the action mode through
        // mGridViewMultiChoiceModeListener.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView.setMultiChoiceModeListener(mGridViewMultiChoiceModeListener);

        // Restores the camera output file saved under "output" so a camera result after recreation
        // still finds its file.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("output")) {
                mImageFileUri = savedInstanceState.getParcelable("output");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        // Picking from the device gallery is offered only for a property, matching the check in
        // onCaptureGalleryImage.
        if (mPropertyId == null) {
            menu.removeItem(R.id.action_add_gallery_image);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add_camera_image:
                // The generated dispatcher calls addCameraImage directly when permission is held;
                // otherwise it asks and continues through onRequestPermissionsResult.
                GalleryActivityPermissionsDispatcher.addCameraImageWithCheck(this);
                break;
            case R.id.action_add_gallery_image:
                GalleryActivityPermissionsDispatcher.captureGalleryPhotoWithCheck(this);
                break;
            case R.id.action_select:
                // The flag must be true before the action mode starts so onItemCheckedStateChanged
                // subtracts the placeholder entry.
                mActionBarSelectMode = true;
                mResetSelectModeOnDestroyActionMode = false;
                // Start the multi-choice action mode from the action bar.
                mGridView.startActionMode(mGridViewMultiChoiceModeListener);
                ((GalleryAdapter) mGridView.getAdapter()).setInSelectMode(mActionBarSelectMode);
                // Checking INVALID_POSITION (-1) adds a placeholder entry; doAsyncDeletePhotos and
                // makeCoverPhoto skip negative positions because of it.
                mGridView.setItemChecked(AdapterView.INVALID_POSITION, true);
                // From here on, ending the action mode also clears mActionBarSelectMode.
                mResetSelectModeOnDestroyActionMode = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored even when null, so the key is present after any save.
        outState.putParcelable("output", mImageFileUri);
        super.onSaveInstanceState(outState);
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void addCameraImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The field, not the result intent, is what onCaptureCameraImage reads, so it must be set
        // before the camera app starts.
        mImageFileUri = ImageUtils.getOutputImageFileUri(); /* create a file to save the image */
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageFileUri); /* set the image file name */
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
    }

    /**
     * The three permission callbacks delegate to the base class; the annotations are what let the
     * generated dispatcher find them.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The dispatcher matches the request code to the pending permission request and then calls
        // addCameraImage, captureGalleryPhoto or one of the denial callbacks.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        GalleryActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @SuppressLint("NewApi")
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void captureGalleryPhoto() {
        Log.d(TAG, "captureGalleryPhoto()");

        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        // From API 18 (JELLY_BEAN_MR2) the picker may return several images via GET_CONTENT; older
        // versions use PICK, which returns one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 18
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            photoPickerIntent.setAction(Intent.ACTION_PICK);
        }
        startActivityForResult(photoPickerIntent, REQUEST_CODE_CAPTURE_GALLERY_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unknown request codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureCameraImage();
                }
                break;
            case REQUEST_CODE_CAPTURE_GALLERY_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGalleryImage(data);
                }
                break;
        }
    } // onActivityResult().

    private void onCaptureCameraImage() {
        // The captured file is stored for the property or the room through CaptureUtils; on
        // success the grid reloads, and a failure leaves the grid as it was.
        CaptureUtils.onCameraPhotoCapturedItemForGallery(
                TAG,
                mImageFileUri,
                mPropertyId,
                mPropertyRoomId,
                new CaptureUtils.OnCaptureItem() {
            @Override
            public void onItemStoreSuccess(String propertyItemMediaId) {
                refreshGallery();
            }

            @Override
            public void onItemStoreFail(String propertyItemMediaId) {

            }
        });

    } // onCaptureCameraImage().

    private void onCaptureGalleryImage(Intent data) {
        // Room galleries never offer the picker, so a picker result without a property id is
        // dropped.
        if (mPropertyId != null) { // Gallery photos only for property (not for property's room).
            CaptureUtils.onGalleryPhotoCapturedForGalleryAsync(
                    TAG,
                    data,
                    getContentResolver(),
                    mPropertyId,
                    new CaptureUtils.OnCaptureItem() {

                @Override
                public void onItemStoreSuccess(String propertyItemMediaId) {
                    refreshGallery();
                }

                @Override
                public void onItemStoreFail(String propertyItemMediaId) {
                    // The failing item's id is placed between the fixed prefix and the localized
                    // message.
                    String message = "Cannot process file "
                            + propertyItemMediaId
                            + getResources().
                            getString(R.string.gallery_photo_unable_processed_message);
                    Toast.makeText(GalleryActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Uses the same precedence as onCreate, so it restarts the loader that was started there.
     */
    private void refreshGallery() {
        if (mPropertyId != null) {
            onPropertyImagesChanged();
        } else if (mPropertyRoomId != null) {
            onRoomImagesChanged();
        }
    }

    private void deletePhoto() {
        // The positions are read once here and the same array is used later by the background
        // delete after OK is pressed.
        final SparseBooleanArray checked = mGridView.getCheckedItemPositions();
        // The array can also hold unticked positions or the placeholder at -1, which
        // doAsyncDeletePhotos filters out.
        if (checked.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.delete_photos));
            alertDialog.setMessage(getString(R.string.delete_photos_confirm_message));
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

            alertDialog.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // AsyncWorkManager is given doAsyncDeletePhotos as the work and a
                            // callback for its boxed result.
                            AsyncWorkManager.withResults()
                                    .setAsyncWork(() -> doAsyncDeletePhotos(checked))
                                    .setAsyncResult(result -> {

                                        // On a non-null result the list is emptied, the action
                                        // mode ends and the loader is restarted to rebuild the
                                        // grid.
                                        if (result != null) {
                                            mGalleryItems.clear();
                                            mActionMode.finish();
                                            refreshGallery();
                                        }
                                    }).build();
                        }
                    });

            alertDialog.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Deletes each ticked photo at a position of zero or above from the table of the current
     * gallery; the returned value is the result of the last delete made, or false when none ran.
     */
    private boolean doAsyncDeletePhotos(SparseBooleanArray checked) {
        boolean result = false;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                int index = checked.keyAt(i);
                if (index >= 0) {
                    // Items are looked up through the grid's adapter by position, so the list must
                    // still match the grid when this runs.
                    GalleryItem gi = (GalleryItem) mGridView.getItemAtPosition(index);
                    if (mPropertyId != null) {
                        result = ResourceManager.getInstance().delete(
                                "property_images",
                                gi.getImageId());
                    } else if (mPropertyRoomId != null) {
                        result = ResourceManager.getInstance().delete(
                                "property_room_images",
                                gi.getImageId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects the id of the first ticked photo at a non-negative position, wrapped in single
     * quotes; with id 42 the task receives "'42'".
     */
    private void makeCoverPhoto() {
        SparseBooleanArray checked = mGridView.getCheckedItemPositions();
        ArrayList<String> checkedIds = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                int index = checked.keyAt(i);
                if (index >= 0) {
                    GalleryItem gi = (GalleryItem) mGridView.getItemAtPosition(index);
                    checkedIds.add("'" + gi.getImageId() + "'");
                    break;
                }
            }
        }
        // Use only one checked item as cover photo.
        new UpdateCoverPhotosAsyncTask().execute(Utility.join(checkedIds, ","));
    }

    /**
     * restartLoader discards the previous load and queries again with the current property id.
     */
    public void onPropertyImagesChanged() {
        getSupportLoaderManager().restartLoader(PROPERTY_IMAGES_LOADER, null, this);
    }

    /**
     * Same as onPropertyImagesChanged, but for the room loader and room id.
     */
    public void onRoomImagesChanged() {
        getSupportLoaderManager().restartLoader(ROOM_IMAGES_LOADER, null, this);
    }

    /**
     * Rebuilds the gallery items from the property images cursor.
     */
    private void updatePropertyImages(Cursor data) {
        // The list is cleared and refilled in place because the adapter holds this same instance.
        mGalleryItems.clear();
        if (data.moveToFirst()) {
            do {
                String id = data.getString(PropertyImagesCursorLoader.COLUMN_IMAGE_ID);
                String filename = data.getString(PropertyImagesCursorLoader.COLUMN_FILENAME);
                // Only the stored value 1 marks a cover photo; any other value reads as false.
                boolean onCover = data.getInt(PropertyImagesCursorLoader.COLUMN_ON_COVER) == 1;
                GalleryItem gi = new GalleryItem(id, filename, onCover);
                mGalleryItems.add(gi);
            } while (data.moveToNext());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the gallery items from the room images cursor.
     */
    private void updateRoomImages(Cursor data) {
        mGalleryItems.clear();
        if (data.moveToFirst()) {
            do {
                String id = data.getString(RoomImagesCursorLoader.COLUMN_IMAGE_ID);
                String filename = data.getString(RoomImagesCursorLoader.COLUMN_FILENAME);
                // Room rows carry no on_cover column, so the two-argument GalleryItem constructor
                // is used.
                GalleryItem gi = new GalleryItem(id, filename);
                mGalleryItems.add(gi);
            } while (data.moveToNext());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader;
        switch (id) {
            case PROPERTY_IMAGES_LOADER: {
                // The loader captures the id at creation, so a restart picks up the current field
                // value.
                cursorLoader = new PropertyImagesCursorLoader(this, mPropertyId);
                break;
            }
            case ROOM_IMAGES_LOADER: {
                cursorLoader = new RoomImagesCursorLoader(this, mPropertyRoomId);
                break;
            }
            default: {
                // Only the two ids above are ever passed to initLoader or restartLoader in this
                // class.
                throw new IllegalArgumentException("Unknown loader id: " + id);
            }
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Errors are logged and rethrown, so a failure while rebuilding the list is not swallowed.
        try {
            Log.d(TAG, "Found " + data.getCount() + " items");
            switch (loader.getId()) {
                case PROPERTY_IMAGES_LOADER:
                    updatePropertyImages(data);
                    break;
                case ROOM_IMAGES_LOADER:
                    updateRoomImages(data);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(e);
            throw e;
        }
    }

    /**
     * Rows are copied into GalleryItem objects in onLoadFinished, so the gallery list keeps no
     * reference to the cursor being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Room's images loader.
     */
    private static class RoomImagesCursorLoader extends SimpleCursorLoader {

        /**
         * Indexes follow the order of COLUMNS below.
         */
        public static final int COLUMN_IMAGE_ID = 0;
        public static final int COLUMN_FILENAME = 1;

        private static final String TABLES = "property_room_images";

        private static final String[] COLUMNS = {
                "id",
                "filename"
        };

        private static final String WHERE =
                "property_room = ?";

        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;
        private static final boolean DISTINCT = false;

        /**
         * Built once per class, giving roughly "SELECT id, filename FROM property_room_images
         * WHERE property_room = ?", with the null clauses left out.
         */
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public RoomImagesCursorLoader(Context context, String propertyRoomId) {
            super(context);
            // The room id is bound to the single ? in WHERE.
            mSelectionArgs = new String[]{propertyRoomId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread; the cursor is delivered to onLoadFinished.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }

    }

    /**
     * Property's images loader.
     */
    private static class PropertyImagesCursorLoader extends SimpleCursorLoader {

        public static final int COLUMN_IMAGE_ID = 0;
        public static final int COLUMN_FILENAME = 1;
        /**
         * Index 2 matches "on_cover", the third entry of COLUMNS.
         */
        public static final int COLUMN_ON_COVER = 2;

        /**
         * Same query shape as the room loader, but filtered on the property column and also
         * returning on_cover.
         */
        private static final String TABLES = "property_images";

        private static final String[] COLUMNS = {
                "id",
                "filename",
                "on_cover"
        };

        private static final String WHERE =
                "property = ?";

        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;
        private static final boolean DISTINCT = false;

        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public PropertyImagesCursorLoader(Context context, String propertyId) {
            super(context);
            // The property id is bound to the single ? in WHERE.
            mSelectionArgs = new String[]{propertyId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread against the application database.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }

    }

    /**
     * {@link AsyncTask} to un-tick 'on_cover' for all property's
     * images except for the given ones, and tick it for the given ones.
     */
    private class UpdateCoverPhotosAsyncTask extends AsyncTask<String, Void, Void> {

        /**
         * Works in two passes: first clears on_cover for this property's other cover photos, then
         * sets it on the given ids that are not yet cover. params[0] is the comma-joined list from
         * makeCoverPhoto, placed inside the NOT IN and IN lists. Each pass catches and logs its
         * own errors, so a failure in the first still lets the second run.
         */
        @Override
        protected Void doInBackground(String... params) {
            // 1. Set off all ticked 'on_cover' for all
            // images of this property except for the ones passed as params.

            // Query for all photos excluding the specified ones in params
            // that are now ticked for 'on_cover' field. In order to set
            // this field to false.
            Cursor oldCoverPhotosCursor = null;
            try {
                // With params[0] "'42'", this selects ids of the property's photos where on_cover
                // = 1 and id NOT IN ('42').
                String sql = String.format(
                        "SELECT %s FROM %s WHERE %s = ? AND %s = 1 AND %s NOT IN (%s)",
                        "id",
                        "property_images",
                        "property",
                        "on_cover",
                        "id",
                        params[0]
                );

                oldCoverPhotosCursor = CyneVioApplication.getDatabase().rawQuery(sql,
                        new String[]{mPropertyId});
                ContentValues values = new ContentValues();
                values.put("on_cover", 0);
                // Each old cover row is reset to 0 through ResourceManager by id.
                while (oldCoverPhotosCursor.moveToNext()) {
                    String oldId = oldCoverPhotosCursor.getString(0);
                    ResourceManager.getInstance().update("property_images",
                            oldId,
                            values);
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (oldCoverPhotosCursor != null) {
                    oldCoverPhotosCursor.close();
                }
            }

            // 2. Set on 'on_cover' for the specified photos in params.

            // Query for all photos for the property that are specified in
            // params and have 'on_cover' set off, so to set them they on.
            Cursor newCoverPhotosCursor = null;
            try {
                // The mirror query: the property's photos with on_cover = 0 whose id is in the
                // given list.
                String sql = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = 0 AND %s IN (%s)",
                        "id",
                        "property_images",
                        "property",
                        "on_cover",
                        "id",
                        params[0]
                );

                newCoverPhotosCursor = CyneVioApplication.getDatabase().rawQuery(sql,
                        new String[]{mPropertyId});
                ContentValues values = new ContentValues();
                values.put("on_cover", 1);
                // Each selected row is set to 1 through ResourceManager by id.
                while (newCoverPhotosCursor.moveToNext()) {
                    String newId = newCoverPhotosCursor.getString(0);
                    ResourceManager.getInstance().update("property_images",
                            newId,
                            values);
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // The cursor is closed in finally so an error in the update loop cannot leave it
                // open.
                if (newCoverPhotosCursor != null) {
                    newCoverPhotosCursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // Runs on the UI thread after both passes, ending selection and reloading the grid so
            // the cover flags show.
            mActionMode.finish();
            refreshGallery();
        }
    }

}
