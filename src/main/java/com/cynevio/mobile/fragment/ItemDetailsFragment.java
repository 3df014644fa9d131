/*
 * Shows one property item as it appears in one room: its test status, a three-way Tested / Not
 * tested / N/A switch, a count of limitations, a text description built from specification values,
 * and a horizontal list of concerns with their photos and videos. Four cursor loaders fill the
 * screen, and each one's result is routed through onLoadFinished to its own setter. The status
 * shown is worked out from two shared fields: the room item status, set by the item details
 * loader, and the most significant problem, set by the concerns loader. Because either load can
 * finish first, each setter recomputes the status. Switch changes, captures and edits made in
 * other activities write to the database or return through onActivityResult, which restarts the
 * affected loaders to redraw the screen.
 */
package com.cynevio.mobile.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.AddEditProblemActivity;
import com.cynevio.mobile.activity.ImageViewerActivity2;
import com.cynevio.mobile.activity.InspectionSpecificationsListActivity;
import com.cynevio.mobile.activity.ItemDetailsActivity;
import com.cynevio.mobile.activity.LimitationsActivity;
import com.cynevio.mobile.activity.ViewProblemActivity;
import com.cynevio.mobile.adapter.ConcernListAdapter;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.ProblemsAndImagesCursorLoader;
import com.cynevio.mobile.data.ProblemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.CaptureUtils;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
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
 * The class implements its own radio group and click listeners, so one instance handles all three
 * test switches. Storage-gated capture methods are reached only through
 * ItemDetailsFragmentPermissionsDispatcher, which checks the permission first.
 */
@RuntimePermissions
public class ItemDetailsFragment extends NeedStoragePermissionHeaderBarFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, ConcernListAdapter.OnConcernClickListener {
    private static final String TAG = LogUtils.makeLogTag(ItemDetailsFragment.class);

    // Request codes for starting activities using startActivityForResult()
    private static final int REQUEST_CODE_DESCRIPTION = 1;
    private static final int REQUEST_CODE_CAPTURE_CAMERA_PHOTO = 2;
    private static final int REQUEST_CODE_CAPTURE_CAMERA_VIDEO = 3;
    private static final int REQUEST_CODE_VIEW_PROBLEM = 4;
    private static final int REQUEST_CODE_ADD_CONCERN = 5;
    private static final int REQUEST_CODE_CAPTURE_GALLERY_PHOTO = 6;
    private static final int REQUEST_CODE_CAPTURE_GALLERY_VIDEO = 7;
    private static final int REQUEST_CODE_EDIT_LIMITATIONS = 8;

    // Identifiers for our loaders
    private static final int PROPERTY_ITEM_DETAILS_LOADER = 1;
    private static final int PROPERTY_ITEM_SPECIFICATIONS_LOADER = 2;
    private static final int PROPERTY_PHOTOS_AND_CONCERNS_LOADER = 3;
    private static final int SPECIFICATIONS_LOADER = 4;

    // UI controls
    
    private TextView mDescription;
    /**
     * Badge text over the limitations icon; it is made visible only when the count is above zero.
     */
    private TextView mBadgeDisclaimers;

    /**
     * Horizontal list of concern entries, fed by mConcernsAdapter from the photos and concerns
     * loader.
     */
    private RecyclerView mConcernsContainerRV;

    /**
     * Exactly one of these two groups is visible: the first when the item has no problem or image
     * rows, the second otherwise.
     */
    private ViewGroup mNoPhotosConcerns;
    private ViewGroup mYesPhotosConcerns;

    private ImageView mDisclaimersImage;
    private ImageView mStatusImg;
    private TextView mStatusTxt;

    /**
     * The switches show their state through setSelected rather than through the radio group's
     * checked id, so the selected flags are what updateStatusIfNeeded reads.
     */
    private RadioGroup mTestButtonGroup;
    private Button mTestedButton;
    private Button mNotTestedButton;
    private Button mNAButton;

    /**
     * Created once in onCreateView; showImages replaces its whole list on each load of the
     * concerns cursor.
     */
    private ConcernListAdapter mConcernsAdapter;

    // Misc
    private static final String STATE_ITEM_MEDIA_CAPTURE_URI =
            "state_item_media_capture_uri";

    /**
     * Both ids come from the fragment arguments and are the selection args for every loader.
     * mPropertyRoomId must be non-null, because showImages calls equals on it.
     */
    private String mPropertyItemId;
    private String mPropertyRoomId;
    /**
     * Target file for the current camera capture. It is set before the camera starts and read
     * again when the result comes back, so it is kept in the saved state.
     */
    private Uri mItemMediaCaptureUri;
    /**
     * Status stored on the property_room_items row for this item in this room, as read by the item
     * details loader.
     */
    private int mRoomItemStatus;
    /**
     * Status for display, derived from mRoomItemStatus and mMostSignificantProblem; it is
     * recomputed whenever either one changes.
     */
    private int mItemStatus;
    private String mRoomName;
    private String mItemName;
    /**
     * True when at least one problem in the concerns cursor belongs to this room. While true, the
     * three switches are disabled.
     */
    private boolean mHasRoomProblems;
    /**
     * Starts at no significance and is reset at the start of every concerns load, so a removed
     * problem stops counting after the next reload.
     */
    private int mMostSignificantProblem = StatusAndSignificanceUtils.SIGNIFICANCE_NONE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes. The saved state below
        // covers only the capture URI, for when the process is recreated.
        setRetainInstance(true);

        // The fragment needs its arguments bundle; without it this line throws before any loader
        // starts.
        mPropertyItemId = getArguments().getString("arg_property_item_id");
        mPropertyRoomId = getArguments().getString("arg_property_room_id");

        // The bundle is null on first creation, and then the capture URI stays null until a camera
        // capture sets it.
        if (savedInstanceState != null) {
            mItemMediaCaptureUri = savedInstanceState.getParcelable(STATE_ITEM_MEDIA_CAPTURE_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up once here; every later setter writes to these references, so they
        // must not run before this method.
        View rootView = inflater.inflate(R.layout.fragment_item_details, container, false);

        mDescription = (TextView) rootView.findViewById(R.id.description);

        configureHeader(rootView);

        // configure disclaimers
        rootView.findViewById(R.id.img_photos).setVisibility(View.GONE);
        // The shared header layout also carries a photo entry, and this screen hides it so only
        // the limitations entry is shown.
        rootView.findViewById(R.id.label_photos).setVisibility(View.GONE);
        rootView.findViewById(R.id.photo_divider).setVisibility(View.GONE);
        TextView disclaimerTextView = ((TextView)rootView.findViewById(R.id.label_disclaimers));
        disclaimerTextView.setText(getString(R.string.label_item_disclaimers));
        // Both the badge and its icon sit inside the img_disclaimers container, so they are found
        // through that parent.
        mBadgeDisclaimers = (TextView)rootView.findViewById(R.id.img_disclaimers).findViewById(R.id.text);
        mDisclaimersImage = (ImageView) rootView.findViewById(R.id.img_disclaimers).findViewById(R.id.photo);

        mStatusImg = (ImageView)rootView.findViewById(R.id.item_status_img);
        mStatusTxt = (TextView)rootView.findViewById(R.id.item_status_txt);
        mTestButtonGroup = (RadioGroup)rootView.findViewById(R.id.testedButtonToggleGroup);
        mTestedButton = (Button)mTestButtonGroup.findViewById(R.id.btnTested);
        mNotTestedButton = (Button)mTestButtonGroup.findViewById(R.id.btnNotTested);
        mNAButton = (Button)mTestButtonGroup.findViewById(R.id.btnNA);

        // concerns and gallery section
        mNoPhotosConcerns = (ViewGroup)rootView.findViewById(R.id.no_concerns);
        mYesPhotosConcerns = (ViewGroup)rootView.findViewById(R.id.yes_concerns);
        mConcernsContainerRV = (RecyclerView)rootView.findViewById(R.id.concerns_container);
        // A horizontal layout lets the concern entries scroll side by side in one row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        mConcernsContainerRV.setLayoutManager(layoutManager);
        mConcernsAdapter = new ConcernListAdapter(getActivity(), this);
        mConcernsContainerRV.setAdapter(mConcernsAdapter);

        // Set up button listener for "Camera" button
        rootView.findViewById(R.id.btn_add_camera_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dispatcher checks the storage permission and calls captureCameraPhoto only
                // once it is granted; otherwise it goes through the rationale, denied or never-ask
                // callbacks below.
                ItemDetailsFragmentPermissionsDispatcher.captureCameraPhotoWithCheck(ItemDetailsFragment.this);
            }
        });

        // Set up button listener for "Video" button
        rootView.findViewById(R.id.btn_add_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Video asks first whether to use the camera or the gallery, so the permission
                // check happens in the dialog handler instead.
                startOnVideoClicked();
            }
        });

        // Set up button listener for "Concern" button
        rootView.findViewById(R.id.btn_add_concern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A text-only concern needs no storage permission, so the editor is opened
                // directly.
                launchAddTextProblemActivity();
            }
        });

        // Set up button listener for "Gallery" button
        rootView.findViewById(R.id.btn_add_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemDetailsFragmentPermissionsDispatcher.captureGalleryPhotoWithCheck(ItemDetailsFragment.this);
            }
        });

        return rootView;
    }

    /**
     * The index passed to the dialog handler matches the order of the items array: 0 for camera, 1
     * for gallery. Any other value, or dismissing the dialog, starts nothing.
     */
    private void startOnVideoClicked() {
        // show a dialog to ask what they want (camera, gallery or nothing)
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set dialog title and options
        builder
                .setTitle(getString(R.string.capture_video_dialog_title))
                .setItems(new CharSequence[]
                                {getString(R.string.camera), getString(R.string.gallery)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 0:
                                    // Camera.
                                        ItemDetailsFragmentPermissionsDispatcher.captureCameraVideoWithCheck(ItemDetailsFragment.this);
                                        break;
                                    case 1:
                                    // Gallery.
                                        ItemDetailsFragmentPermissionsDispatcher.captureGalleryVideoWithCheck(ItemDetailsFragment.this);
                                        break;
                                }
                            }
                        }
                );
        // Both choices are routed through the permission dispatcher, so the storage check happens
        // only after the user picks a source.
        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initLoader reuses a loader that already exists for an id and hands its last cursor back,
        // so a recreated view is filled again without a new query.
        super.onActivityCreated(savedInstanceState);

        // Start the loader to get the data for the item details (status, name, etc.)
        getLoaderManager().initLoader(PROPERTY_ITEM_DETAILS_LOADER, null, this);

        // Start the loader to get the item's specification values for the description
        getLoaderManager().initLoader(PROPERTY_ITEM_SPECIFICATIONS_LOADER, null, this);

        // Start the loader to get the problems and images for the property items for the UI
        getLoaderManager().initLoader(PROPERTY_PHOTOS_AND_CONCERNS_LOADER, null, this);

        // Start the loader to get the item's list of specifications
        getLoaderManager().initLoader(SPECIFICATIONS_LOADER, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URI is saved even when it is null; onCreate reads it back, so a camera result that
        // arrives after the process was recreated still finds its file.
        outState.putParcelable(STATE_ITEM_MEDIA_CAPTURE_URI, mItemMediaCaptureUri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are removed while the fragment is not in front, so no switch change can write
        // a status then; onResume attaches them again.
        clearTestButtonListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTestButtonListeners();
    }

    @Override
    protected void onEditDescription() {
        // The specifications editor gets the room and item names from the last item details load.
        // Before that load finishes, both extras are null.
        Intent intent = new Intent(getActivity(), InspectionSpecificationsListActivity.class);
        intent.putExtra("arg_property_item_id", mPropertyItemId);
        intent.putExtra("arg_property_room_name", mRoomName);
        intent.putExtra("arg_property_item_name", mItemName);

        startActivityForResult(intent, REQUEST_CODE_DESCRIPTION);
    }

    @Override
    protected void onEditDisclaimers() {
        // REQUEST_CODE_EDIT_LIMITATIONS brings the result back to onActivityResult, which reloads
        // the item details so the limitations count refreshes.
        LimitationsActivity.startActivityForPropertyItem(this,
                mPropertyItemId, REQUEST_CODE_EDIT_LIMITATIONS);
    }

    @Override
    protected void onCapturePhoto() {
        // This screen offers no header photo action, and the header's photo views are hidden in
        // onCreateView, so this hook should not be reached.
        throw new UnsupportedOperationException("Photo not supported");
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // select only the checked option
        for(int j = 0; j < group.getChildCount(); j++) {
            // Every child of the group is cast to Button, so the group must hold only buttons. The
            // loop clears the selection on each button except the one with checkedId, leaving
            // exactly one selected.
            Button button = (Button)group.getChildAt(j);
            button.setSelected(button.getId() == checkedId);
        }
    }

    // need click here since radio group does not handle cases where we already clicked
    // on selected button
    @Override
    public void onClick(View view) {
        Button button = (Button) view;
        // Clicking the button that is already selected does nothing, so no database write happens
        // unless the option actually changes.
        if (!button.isSelected()) {
            // switch to another option
            ((RadioGroup)button.getParent()).check(button.getId());
            // check() has already fired onCheckedChanged, so the selected flags now reflect the
            // new choice and the status written below comes from them.
            updateStatusIfNeeded(false);
            // This redraws the switches from mRoomItemStatus as it was last loaded; the loader
            // restart that follows the database write later redraws them from the stored value.
            setSwitchesFromStatus();
        }
    }

    /**
     * Status is taken from the selected flags, checked in order: Tested gives satisfactory,
     * otherwise Not tested gives not tested, otherwise not applicable, which also covers the case
     * where no button is selected. For example, after disableSwitchesIfProblems has selected
     * Tested, this writes the satisfactory status even if another flag is still set.
     */
    private void updateStatusIfNeeded(boolean ignoreSwitchValue) {
        // store the selected tested status
        int testedStatus = mTestedButton.isSelected() ? StatusAndSignificanceUtils.STATUS_SATISFACTORY :
                mNotTestedButton.isSelected() ? StatusAndSignificanceUtils.STATUS_NOT_TESTED :
                        StatusAndSignificanceUtils.STATUS_NOT_APPLICABLE;

        // The row to update is found by room id and item id together, so a status change affects
        // only this item in this room.
        String propertyRoomItemId = new PropertyRoomItemsTableHelper().getId(mPropertyRoomId,
                mPropertyItemId);
        ContentValues propertyRoomItemValues = new ContentValues();
        propertyRoomItemValues.put("status", testedStatus);
        // The screen is not updated directly. Restarting the loader once the write has landed
        // makes setItemDetails redraw the status and the switches.
        AsyncWorkManager.withResults()
                .setAsyncWork(() -> ResourceManager.getInstance().update("property_room_items",
                        propertyRoomItemId, propertyRoomItemValues))
                .setAsyncResult(result -> onItemDataChanged())
                .build();
    }

    /**
     * The cursor must already be on a row; onLoadFinished moves it to the first row and skips this
     * call when the query returned nothing.
     */
    private void setItemDetails(Cursor data) {
        mRoomName = data.getString(ItemDetailsCursorLoader.COLUMN_ROOM_NAME);
        mItemName = data.getString(ItemDetailsCursorLoader.COLUMN_ITEM_NAME);

        mRoomItemStatus = data.getInt(ItemDetailsCursorLoader.COLUMN_ROOM_ITEM_STATUS);
        // This uses whatever mMostSignificantProblem holds at the moment. If the concerns load has
        // not finished yet, that is still no significance, and showImages recomputes the status
        // once it has.
        mItemStatus = StatusAndSignificanceUtils.getItemStatus(mRoomItemStatus, mMostSignificantProblem);

        setStatusView();
        setSwitchesFromStatus();

        // The count comes from the correlated subquery in ItemDetailsCursorLoader, so it counts
        // only links to limitations that still exist.
        int numDisclaimers = data.getInt(ItemDetailsCursorLoader.COLUMN_NUM_LIMITATIONS);
        setDisclaimersField(numDisclaimers);
    }

    private void setStatusView()
    {
        // Only a satisfactory room status is replaced by the derived status, which takes problems
        // into account. Not tested and not applicable are shown as they are stored, whatever
        // problems exist.
        int displayStatus = mRoomItemStatus == StatusAndSignificanceUtils.getSatisfactoryStatusId() ?
                mItemStatus : mRoomItemStatus;

        StatusAndSignificanceUtils.fillInItemStatus(getActivity(), mStatusImg,
                mStatusTxt, displayStatus);
    }

    /**
     * Any status value that is neither not applicable nor not tested selects Tested, so the
     * satisfactory status and any unknown value both land on the first button.
     */
    private void setSwitchesFromStatus()
    {
        // Listeners are removed while the flags change and attached again at the end, so these
        // calls to setSelected run with no listener on the group or the buttons.
        clearTestButtonListeners();
        if (mRoomItemStatus == StatusAndSignificanceUtils.getNotApplicableStatusId())
        {
            mTestedButton.setSelected(false);
            mNotTestedButton.setSelected(false);
            mNAButton.setSelected(true);
        }
        else if (mRoomItemStatus == StatusAndSignificanceUtils.getNotTestedStatusId())
        {
            mTestedButton.setSelected(false);
            mNotTestedButton.setSelected(true);
            mNAButton.setSelected(false);
        }
        else
        {
            mTestedButton.setSelected(true);
            mNotTestedButton.setSelected(false);
            mNAButton.setSelected(false);
        }
        setTestButtonListeners();
    }

    /**
     * Runs after every concerns load, so the switches are enabled again once no problem for this
     * room remains.
     */
    private void disableSwitchesIfProblems()
    {
        clearTestButtonListeners();
        mTestedButton.setEnabled(!mHasRoomProblems);
        mNotTestedButton.setEnabled(!mHasRoomProblems);
        mNAButton.setEnabled(!mHasRoomProblems);

        // Only Tested is set here; the other flags keep their values. updateStatusIfNeeded checks
        // Tested first, so it still reads the satisfactory status.
        if (mHasRoomProblems)
        {
            // preselect test mode if there is any
            mTestedButton.setSelected(true);
        }
        setTestButtonListeners();
    }

    private void setTestButtonListeners() {
        mTestButtonGroup.setOnCheckedChangeListener(this);
        mTestedButton.setOnClickListener(this);
        mNotTestedButton.setOnClickListener(this);
        mNAButton.setOnClickListener(this);
    }

    private void clearTestButtonListeners() {
        mTestButtonGroup.setOnCheckedChangeListener(null);
        mTestedButton.setOnClickListener(null);
        mNotTestedButton.setOnClickListener(null);
        mNAButton.setOnClickListener(null);
    }

    /**
     * Example: a count of 0 sets the text "0", shows the default icon and hides the badge; a count
     * of 3 shows the active icon with the badge "3".
     */
    private void setDisclaimersField(int numLimitations) {
        // set dark image and number only if there is any count
        mBadgeDisclaimers.setText(Integer.toString(numLimitations));
        if (numLimitations > 0) {
            mDisclaimersImage.setImageResource(R.drawable.icon_disclaim_active);
            mBadgeDisclaimers.setVisibility(View.VISIBLE);
        }
        else {
            mDisclaimersImage.setImageResource(R.drawable.icon_disclaim_default);
            mBadgeDisclaimers.setVisibility(View.GONE);
        }
    }

    public void setDescriptionField(Cursor specificationData) {
        StringBuilder descriptionBuilder = new StringBuilder();
        // The cursor must start before its first row; onLoadFinished moves it to position -1
        // before calling this method. An empty cursor leaves the description empty.
        while (specificationData.moveToNext()) {
            descriptionBuilder.append(specificationData.getString(PropertyItemSpecificationsCursorLoader.COLUMN_NAME))
                    .append(": ")
                    .append(specificationData.getString(PropertyItemSpecificationsCursorLoader.COLUMN_VALUE));
            // The separator goes between pairs only, so two rows such as Age = 10 and Type = Gas
            // give "Age: 10 ; Type: Gas". A null value is appended as the text "null".
            if (!specificationData.isLast()) {
                descriptionBuilder.append(" ; ");
            }
        }
        mDescription.setText(descriptionBuilder.toString());
    }

    private void showImages(Cursor cursor) {
        // Both flags are reset before the scan, so they describe only the rows in this cursor.
        mMostSignificantProblem = StatusAndSignificanceUtils.SIGNIFICANCE_NONE;
        mHasRoomProblems = false;
        ArrayList<ConcernListAdapter.Data> data = new ArrayList<>();
        // see if we have any or later need just add without problems
        if (cursor.getCount() <= 0) {
            mNoPhotosConcerns.setVisibility(View.VISIBLE);
            mYesPhotosConcerns.setVisibility(View.GONE);
        }
        else {
            mNoPhotosConcerns.setVisibility(View.GONE);
            mYesPhotosConcerns.setVisibility(View.VISIBLE);

            // go through list and build help structure
            String prevProblemId = "_none_";
            // Column 0 is the problem id, column 1 the problem's room id and column 2 its
            // significance. The cursor must start before its first row.
            while (cursor.moveToNext()) {
                // Grouping depends on all rows for one problem being next to each other in the
                // cursor. For example, ids A, A, B give two entries, with A's extra image counter
                // raised once; ids A, B, A would give three entries.
                String curProblemId = cursor.getString(0);
                // The "_none_" start value differs from any real id and from null, so the first
                // row always opens a new entry. Later rows with a null problem id that follow one
                // another are merged into one entry, because null equals null here.
                if (!Objects.equal(curProblemId, prevProblemId)) {
                    // copy current row
                    ConcernListAdapter.Data curData = ConcernListAdapter.Data.create(cursor,
                            curProblemId);
                    data.add(curData);
                    prevProblemId = curProblemId;

                    // Read only for the room check below; the entry itself is built from the whole
                    // row by Data.create.
                    String curProblemRoomId = cursor.getString(1);

                    // get the suggested status for the item based on most significant problem
                    if (curProblemId != null) {
                        // Significance is combined from every problem row, whichever room it
                        // belongs to. Only the room flag below is limited to this room.
                        mMostSignificantProblem =
                                StatusAndSignificanceUtils.moreSignificant(
                                mMostSignificantProblem, cursor.getInt(2));
                        // Called on mPropertyRoomId, so a null room argument would throw here once
                        // any problem row appears.
                        if (mPropertyRoomId.equals(curProblemRoomId)) {
                            mHasRoomProblems = true;
                        }
                    }
                }
                else {
                    // the one and only goal here is to update number of photos.  Use the last
                    // added one to add (this wil be the last added image for the problem).
                    if (!data.isEmpty()) {
                        // The else branch is reached only after at least one entry was added, so
                        // this check guards nothing in practice but keeps the index in range.
                        ConcernListAdapter.Data lastData = data.get(data.size() - 1);
                        lastData.incrementMoreImagesNumber();
                    }
                }
            }
        }
        // The list is replaced even when it is empty, so entries from an earlier load do not stay
        // on screen.
        mConcernsAdapter.resetData(data);

        // see if we should disable switches for the item
        disableSwitchesIfProblems();

        // redraw the status with the most significant problem from this scan
        mItemStatus = StatusAndSignificanceUtils.getItemStatus(mRoomItemStatus, mMostSignificantProblem);
        // The status is redrawn here as well as in setItemDetails, because the item details load
        // may have finished before this scan changed the significance.
        setStatusView();
    }

    /**
     * Tags on the clicked view decide the action. Both are cast to Boolean, so any other tag type
     * would throw here.
     */
    @Override
    public void onConcernClick(View view, ConcernListAdapter.Data data) {
        String problemId = data.getProblemId();
        String imageId = data.getImageId();

        Boolean isAutoGenerated = (Boolean) view.getTag(R.string.tag_auto_generated_problem);
        Boolean needsMissingData = (Boolean) view.getTag(R.string.tag_missing_problem_metadata);

        // If this was auto-generated then the Problem and PropertyProblem already exist but
        // PropertyProblem needs to have property_room_id so that it shows up here.
        if (isAutoGenerated != null && isAutoGenerated) {
            // The property problem gets this room id, so from then on it is listed under this
            // room. The update is asynchronous and the editor below opens without waiting for it.
            ContentValues values = new ContentValues();
            values.put("property_room", mPropertyRoomId);
            AsyncResourceManager.getInstance().update("property_problems", problemId,
                    values);
            // Clearing both the local flag and the view tag lets this same click go on to open the
            // editor, and later clicks skip the update.
            isAutoGenerated = null;
            view.setTag(R.string.tag_auto_generated_problem, null);
        }

        // problem metadata may be missing, in that case just show missing metadata indicator
        if (needsMissingData == null && isAutoGenerated == null) {
            Intent intent = new Intent(getActivity(), ViewProblemActivity.class);
            intent.putExtra("arg_property_item_id", mPropertyItemId);
            intent.putExtra("arg_property_room_id", mPropertyRoomId);
            intent.putExtra("arg_property_room_name", mRoomName);
            // Entries without a problem id open the editor without one.
            if (problemId != null) {
                intent.putExtra("arg_property_problem_id", problemId);
            }

            startActivityForResult(intent, REQUEST_CODE_VIEW_PROBLEM);
            // send an event for the action
            AnalyticHelper.sendEvent("MultipleNavigation",
                    "ViewConcern",
                    AnalyticUtils.getScreenNameActivity(ItemDetailsActivity.class.getSimpleName()));
            Log.d(TAG, "Launch concern editor for problem id " + problemId +
                    " and image id " + imageId );
        }
        else if (needsMissingData != null && needsMissingData) {
            Utility.showToast(getActivity(), getResources().getString(R.string.missing_problem_metadata));
        }
    }


    /**
     * The file URI is created before the camera starts and the camera writes to it;
     * onCaptureCameraPhoto reads it again when the result returns.
     */
    @NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    void captureCameraPhoto() {
        Log.d(TAG, "captureCameraPhoto()");
        // get output URI where the photo is to be stored
        mItemMediaCaptureUri = ImageUtils.getOutputImageFileUri();
        // The intent carries mItemMediaCaptureUri, which holds the capture target until the result
        // comes back.
        Intent intent = CaptureUtils.getCaptureCameraPhotoIntent(mItemMediaCaptureUri);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA_PHOTO);
    }

    /**
     * Uses the same mItemMediaCaptureUri field as the photo capture, so only one camera capture
     * can be in progress at a time.
     */
    @NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    void captureCameraVideo() {
        Log.d(TAG, "captureCameraVideo()");
        // get output URI where the video is to be stored
        mItemMediaCaptureUri = ImageUtils.getOutputVideoFileUri();
        Intent intent = CaptureUtils.getCaptureCameraVideoIntent(mItemMediaCaptureUri);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA_VIDEO);
    }

    // Method is annotated with @OnShowRationale(WRITE_EXTERNAL_STORAGE) to handle permission request
    // for this permission's group.
    @Override
    @OnShowRationale("android.permission.WRITE_EXTERNAL_STORAGE")
    void showRationaleForWriteExternalStorage(PermissionRequest request) {
        // Each of the three permission callbacks only hands off to the shared storage permission
        // handling in the parent class.
        super.showRationaleForWriteExternalStorage(request);
    }

    // Method is annotated with @OnPermissionDenied(WRITE_EXTERNAL_STORAGE) to handle permission request
    // for this permission's group.
    @Override
    @OnPermissionDenied("android.permission.WRITE_EXTERNAL_STORAGE")
    void showDeniedForWriteExternalStorage() {
        super.showDeniedForWriteExternalStorage();
    }

    // Method is annotated with @OnNeverAskAgain(WRITE_EXTERNAL_STORAGE) to handle permission request
    // for this permission's group.
    @Override
    @OnNeverAskAgain("android.permission.WRITE_EXTERNAL_STORAGE")
    void showNeverAskForWriteExternalStorage() {
        super.showNeverAskForWriteExternalStorage();
    }

    // Delegate the permission results to the generated ItemDetailsFragmentPermissionsDispatcher class.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are passed on so the dispatcher can go ahead with the capture that
        // asked for the permission, or report the denial.
        ItemDetailsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Gallery captures need no output URI; the picked items come back in the result intent and are
     * handled in onCaptureGalleryPhoto.
     */
    @SuppressLint("NewApi")
    @NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    void captureGalleryPhoto() {
        Log.d(TAG, "captureGalleryPhoto");
        Intent intent = CaptureUtils.getCaptureGalleryPhotoIntent();

        startActivityForResult(intent, REQUEST_CODE_CAPTURE_GALLERY_PHOTO);
    }

    /**
     * Returns through REQUEST_CODE_CAPTURE_GALLERY_VIDEO, and onCaptureGalleryVideo receives the
     * picked items.
     */
    @SuppressLint("NewApi")
    @NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    void captureGalleryVideo() {
        Log.d(TAG, "captureGalleryVideo()");
        Intent intent = CaptureUtils.getCaptureGalleryVideoIntent();
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_GALLERY_VIDEO);
    }

    /**
     * The fragment handles results only for its own request codes; any other code falls through
     * the switch without effect.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // The specifications editor gives no result check, so the description and concerns are
            // reloaded however it was closed.
            case REQUEST_CODE_DESCRIPTION:
                // Only the item's values are reloaded. The specifications loader, which enables
                // description editing, is not restarted.
                getLoaderManager().restartLoader(PROPERTY_ITEM_SPECIFICATIONS_LOADER, null, this);
                onItemPhotosAndConcernsDataChanged();
                break;
            case REQUEST_CODE_CAPTURE_CAMERA_PHOTO:
                // A cancelled or failed capture leaves the database untouched, and
                // mItemMediaCaptureUri keeps pointing at the unused target.
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureCameraPhoto();
                }
                break;
            case REQUEST_CODE_CAPTURE_CAMERA_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureCameraVideo();
                }
                break;
            case REQUEST_CODE_VIEW_PROBLEM:
                // say data changed because the concern editor can change status for the item
                onItemDataChanged();
                // The item status and the concerns list come from different loaders, so both are
                // restarted whatever the result code.
                onItemPhotosAndConcernsDataChanged();
                break;
            case REQUEST_CODE_ADD_CONCERN:
                // The result code and intent go straight through; handleAddProblemDialogComplete
                // ignores anything other than RESULT_OK.
                handleAddProblemDialogComplete(resultCode, data);
                break;
            case REQUEST_CODE_CAPTURE_GALLERY_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGalleryPhoto(data);
                }
                break;
            case REQUEST_CODE_CAPTURE_GALLERY_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGalleryVideo(data);
                }
                break;
            case REQUEST_CODE_EDIT_LIMITATIONS:
                // say data changed because the limitations count for the item may have changed
                if (resultCode == Activity.RESULT_OK) {
                    // Without RESULT_OK the limitations are assumed unchanged, so no reload
                    // happens.
                    onItemDataChanged();
                }
                break;
        }
    }

    /**
     * The captured file is stored for the item off the main thread, and the result callback gets
     * its new media id. A null result means nothing was stored, and the concern editor is not
     * opened.
     */
    @SuppressLint("NewApi")
    private void onCaptureCameraPhoto()
    {
        // This reads mItemMediaCaptureUri, so the field must still hold the URI that
        // captureCameraPhoto passed to the camera.
        AsyncWorkManager.withResults()
                .setAsyncWork(()->CaptureUtils.onCameraPhotoCapturedItem(TAG,
                        mItemMediaCaptureUri,
                        mPropertyItemId))
                .setAsyncResult(result -> {
                    // Now add the photo to the popup window so the user can describe it.
                    if (result != null) {
                        String propertyItemMediaId = (String)result;
                        ArrayList<String> propertyItemImageIds = new ArrayList<>(1);
                        propertyItemImageIds.add(propertyItemMediaId);
                        launchAddImageProblemActivity(propertyItemImageIds);
                    }
                })
                .build();
    }

    /**
     * The gallery can return several items, so the result is a list of new image ids. A null
     * result or an empty list leaves the screen as it is.
     */
    @SuppressLint("NewApi")
    private void onCaptureGalleryPhoto(final Intent data) {

        AsyncWorkManager.withResults()
                .setAsyncWork(()->CaptureUtils.onGalleryPhotoCaptured(TAG,
                        data, getActivity().getContentResolver(),
                        mPropertyItemId))
                .setAsyncResult(result -> {
                    // Now add the photos to the popup window so the user can describe them.
                    if (result != null) {
                        ArrayList<String> propertyItemImageIds = (ArrayList<String>)result;
                        if (!propertyItemImageIds.isEmpty()) {
                            launchAddImageProblemActivity(propertyItemImageIds);
                        }
                    }
                })
                .build();
    }

    /**
     * Unlike the photo path, an empty list of video ids still reloads the concerns list; only a
     * null result skips both actions.
     */
    @SuppressLint("NewApi")
    private void onCaptureGalleryVideo(final Intent data) {

        AsyncWorkManager.withResults()
                .setAsyncWork(() -> CaptureUtils.onGalleryVideoCaptured(TAG,
                        data,
                        getActivity().getContentResolver(),
                        mPropertyItemId))
                .setAsyncResult(result -> {
                    // Now add the videos to the popup window so the user can describe them,
                    // otherwise just reload the media.
                    if (result != null) {
                        ArrayList<String> propertyItemVideoIds = (ArrayList<String>)result;
                        if (!propertyItemVideoIds.isEmpty()) {
                            launchAddVideoProblemActivity(propertyItemVideoIds);
                        } else {
                            reloadData();
                        }
                    }
                })
                .build();
    }

    /**
     * Restarting the loader runs the query again, so media stored by the background work shows up
     * in the list.
     */
    private void reloadData() {
        getLoaderManager().restartLoader(PROPERTY_PHOTOS_AND_CONCERNS_LOADER, null, this);
    }

    /**
     * Mirrors onCaptureCameraPhoto for video: the same URI field is read, and a single new id
     * opens the concern editor.
     */
    private void onCaptureCameraVideo()
    {
        AsyncWorkManager.withResults()
                .setAsyncWork(()->CaptureUtils.onCameraVideoCaptured(TAG, mItemMediaCaptureUri, mPropertyItemId))
                .setAsyncResult(result -> {
                    // Now add the video to the popup window so the user can describe it.
                    if (result != null) {
                        String propertyItemMediaId = (String)result;
                        ArrayList<String> propertyItemVideoIds = new ArrayList<>(1);
                        propertyItemVideoIds.add(propertyItemMediaId);
                        launchAddVideoProblemActivity(propertyItemVideoIds);
                    }
                })
                .build();
    }

    /**
     * All three editors use REQUEST_CODE_ADD_CONCERN, so their results are all handled by
     * handleAddProblemDialogComplete; they differ only in which media extra they carry.
     */
    private void launchAddTextProblemActivity() {
        Intent i = new Intent(getActivity(), AddEditProblemActivity.class);
        i.putExtra("extra_property_item_id", mPropertyItemId);
        i.putExtra("extra_property_room_id", mPropertyRoomId);
        startActivityForResult(i, REQUEST_CODE_ADD_CONCERN);
    }

    /**
     * The image ids go in the image extra, which the editor uses to attach the captured photos to
     * the new concern.
     */
    private void launchAddImageProblemActivity(ArrayList<String> propertyItemImageIds) {
        Intent i = new Intent(getActivity(), AddEditProblemActivity.class);
        i.putExtra("extra_property_item_id", mPropertyItemId);
        i.putExtra("extra_property_room_id", mPropertyRoomId);
        i.putStringArrayListExtra("extra_property_item_image_ids", propertyItemImageIds);
        startActivityForResult(i, REQUEST_CODE_ADD_CONCERN);
    }

    /**
     * Videos use a different extra key from photos, so the editor can tell the two kinds of media
     * apart.
     */
    private void launchAddVideoProblemActivity(ArrayList<String> propertyItemMediaIds) {
        Intent i = new Intent(getContext(), AddEditProblemActivity.class);
        i.putExtra("extra_property_item_id", mPropertyItemId);
        i.putExtra("extra_property_room_id", mPropertyRoomId);
        i.putStringArrayListExtra("extra_property_item_media_ids", propertyItemMediaIds);
        startActivityForResult(i, REQUEST_CODE_ADD_CONCERN);
    }

    /**
     * On RESULT_OK the intent must be present and must hold the selected problem id list; either
     * one being null throws here. Any other result code does nothing.
     */
    private void handleAddProblemDialogComplete(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            onItemPhotosAndConcernsDataChanged();
            // See if we need to update the status of the item
            ArrayList<String> selectedProblemIds = data
                    .getStringArrayListExtra("extra_selected_problem_ids");
            // Each non-null id raises the significance, sets the room flag, locks the switches
            // with Tested selected and writes the satisfactory status. Any one problem id
            // therefore moves the item to tested.
            for (String selectedProblemId : selectedProblemIds) {
                ProblemsTableHelper pth = new ProblemsTableHelper();
                // it needs to be not null
                if (selectedProblemId != null) {
                    // The significance is looked up when the editor result arrives, so the status
                    // can change before the concerns loader started above has returned.
                    int significance = pth.getSignificance(selectedProblemId);
                    mMostSignificantProblem = StatusAndSignificanceUtils.moreSignificant(
                            significance, mMostSignificantProblem);
                    // there were problems for this item
                    mHasRoomProblems = true;
                    disableSwitchesIfProblems();
                    // The true argument has no effect on the computation; the status written comes
                    // from the switch flags that the line above just set.
                    updateStatusIfNeeded(true);
                }
            }

            // these have the media ids of the photos that the user wants to annotate
            ArrayList<String> propertyProblemMediaIdsToAnnotate = data
                    .getStringArrayListExtra("extra_property_problem_media_to_annotate");
            // The annotation viewer opens only when both a non-empty list of problem media ids and
            // a single item image id are present.
            String propertyItemImageIdToAnnotate = data
                    .getStringExtra("extra_property_item_media_to_annotate");
            if (propertyProblemMediaIdsToAnnotate != null &&
                    propertyProblemMediaIdsToAnnotate.size() > 0 &&
                    propertyItemImageIdToAnnotate != null) {
                Intent i = new Intent(getActivity(), ImageViewerActivity2.class);
                i.putExtra("extra_property_item_image_id", propertyItemImageIdToAnnotate);
                i.putExtra("extra_property_problem_media_ids",
                        propertyProblemMediaIdsToAnnotate);
                i.putExtra("extra_annotate_mode_on", true);
                // The viewer is started without a request code, so closing it does not trigger any
                // reload here.
                startActivity(i);
            }
        }
    }

    /**
     * Public so that code outside this class can ask for the status, names and limitations count
     * to be reloaded.
     */
    public void onItemDataChanged() {
        getLoaderManager().restartLoader(PROPERTY_ITEM_DETAILS_LOADER, null, this);
    }

    /**
     * Restarting the concerns loader also resets the significance and room flag, through
     * showImages.
     */
    public void onItemPhotosAndConcernsDataChanged() {
        getLoaderManager().restartLoader(PROPERTY_PHOTOS_AND_CONCERNS_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Loader<Cursor> loader;
        // Loader ids are separate from request codes, so the same numbers can appear in both sets
        // without conflict.
        switch (loaderId) {
            case PROPERTY_ITEM_DETAILS_LOADER:
                loader = new ItemDetailsCursorLoader(getActivity(), mPropertyItemId, mPropertyRoomId);
                break;
            case PROPERTY_ITEM_SPECIFICATIONS_LOADER:
                loader =  new PropertyItemSpecificationsCursorLoader(getActivity(), mPropertyItemId);
                break;
            case PROPERTY_PHOTOS_AND_CONCERNS_LOADER:
                loader = new ProblemsAndImagesCursorLoader(getActivity(), mPropertyItemId);
                break;
            case SPECIFICATIONS_LOADER:
                loader = new SpecificationsCursorLoader(getActivity(), mPropertyItemId);
                break;
            default:
                // Only the four ids started in onActivityCreated are valid; any other id fails at
                // once.
                throw new IllegalArgumentException("Unknown loader id: " + loaderId);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Any exception is logged and then thrown again, so errors still reach the caller.
        try {
            int loaderId = loader.getId();
            Log.d(TAG, "Found " + data.getCount() + " rows for loader " + loaderId);
            switch (loaderId) {
                case PROPERTY_ITEM_DETAILS_LOADER:
                    // With no matching item-room row, the fields keep their previous values.
                    if (data.moveToFirst()) {
                        setItemDetails(data);
                    }
                    break;
                case PROPERTY_ITEM_SPECIFICATIONS_LOADER:
                    // A loader can hand back the same cursor again, for example after the view is
                    // recreated. Moving it back to before the first row lets the moveToNext loop
                    // read every row again.
                    data.moveToPosition(-1);
                    setDescriptionField(data);
                    break;
                case PROPERTY_PHOTOS_AND_CONCERNS_LOADER:
                    // Reset for the same reason as above, because showImages also walks the cursor
                    // with moveToNext.
                    data.moveToPosition(-1);
                    showImages(data);
                    break;
                case SPECIFICATIONS_LOADER:
                    // Only the row count matters: the description can be edited when the item's
                    // type defines at least one specification.
                    setDescriptionEnabled(data.getCount() > 0);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e);
            throw e;
        }
    }

    /**
     * The fields here hold only values copied out of the cursors, not the cursors themselves.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Returns the distinct specification ids defined for the item's type, matched through the item
     * column that both tables share. Callers use only the number of rows.
     */
    private static class SpecificationsCursorLoader extends SimpleCursorLoader {

        private static final String TAG = LogUtils.makeLogTag(SpecificationsCursorLoader.class);

        private static final boolean DISTINCT = true;
        private static final String TABLES = "specifications s INNER JOIN property_items pi ON s.item = pi.item";

        private static final String[] COLUMNS = new String[] {
                "s.id"
        };

        private static final String WHERE = "pi.id = ?";
        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;
        /**
         * The query string is built once for the class; the item id is bound to the single
         * placeholder on each run.
         */
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        /**
         * Holds only the item id, matching the one placeholder in WHERE.
         */
        private String[] mSelectionArgs;

        public SpecificationsCursorLoader(final Context context, String propertyItemId) {
            super(context);
            mSelectionArgs = new String[] {propertyItemId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Returns one name and value pair per specification value stored for this property item. There
     * is no ORDER_BY, so the description lists the pairs in whatever order SQLite returns them.
     */
    private static class PropertyItemSpecificationsCursorLoader extends SimpleCursorLoader {

        private static final String TAG = LogUtils.makeLogTag(PropertyItemSpecificationsCursorLoader.class);

        /**
         * These indexes follow the order of COLUMNS below, and setDescriptionField reads the
         * cursor through them.
         */
        public static final int COLUMN_NAME = 0;
        public static final int COLUMN_VALUE = 1;

        private static final boolean DISTINCT = true;
        private static final String TABLES =
                "property_item_specifications pis INNER JOIN specifications s ON pis.specification = s.id";
        private static final String[] COLUMNS = {
                "s.name",
                "pis.value"
        };

        private static final String WHERE = "pis.property_item = ?";
        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public PropertyItemSpecificationsCursorLoader(final Context context, String propertyItemId) {
            super(context);
            mSelectionArgs = new String[] {propertyItemId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Returns the row for this item in this room. The limitations count column is a correlated
     * subquery run per row, and its inner join with limitations skips links to limitations that no
     * longer exist.
     */
    private static class ItemDetailsCursorLoader extends SimpleCursorLoader {
        private static final String TAG = LogUtils.makeLogTag(ItemDetailsCursorLoader.class);

        /**
         * Each index must match the position of its expression in COLUMNS; reordering one without
         * the other would read the wrong values in setItemDetails.
         */
        public static final int COLUMN_ITEM_STATUS = 0;
        public static final int COLUMN_ROOM_ITEM_STATUS = 1;
        public static final int COLUMN_ITEM_NAME = 2;
        public static final int COLUMN_ROOM_NAME = 3;
        public static final int COLUMN_NUM_LIMITATIONS = 4;

        private static final boolean DISTINCT = true;
        private static final String TABLES = "property_items pi " +
                "INNER JOIN property_room_items pri ON pi.id = pri.property_item " +
                "INNER JOIN property_rooms pr ON pri.property_room= pr.id";
        private static final String[] COLUMNS = {
                "pi.status",
                "pri.status",
                "pi.name",
                "pr.name",
                "(SELECT count(*) FROM property_item_limitations" +
                        " pil INNER JOIN limitations l " +
                        " ON pil.limitation = l.id" +
                        " WHERE pil.property_item = pi.id)"
        };

        /**
         * The two placeholders are bound in order: the item id first, then the room id.
         */
        private static final String WHERE = "pi.id = ? AND pri.property_room = ?";
        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public ItemDetailsCursorLoader(final Context context, String propertyItemId,
                                       String propertyRoomId) {
            super(context);
            // The argument order here must match the placeholder order in WHERE.
            mSelectionArgs = new String[] {propertyItemId, propertyRoomId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }
}
