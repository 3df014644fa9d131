/*
 * Shows one concern for a property item, or the item's own photos and videos when no concern is
 * set, as a main photo with an SVG annotation overlay, a thumbnail strip and the concern's text
 * fields. Data arrive through cursor loaders: with a concern id, a details loader and a
 * concern-media loader run; without one, only the item-media loader runs. onLoadFinished sends
 * rows to fillInDetails or fillInMedia, and the first media row becomes the main photo unless one
 * is already shown. Buttons start capture, viewer, move, location and add/edit screens, and
 * onActivityResult stores new media, links it to the concern and reloads. The host must implement
 * both listener interfaces and be a ViewProblemActivity, because room ids and names are read from
 * it by cast.
 */
package com.cynevio.mobile.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.AddEditProblemActivity;
import com.cynevio.mobile.activity.ChangeMediaLocationActivity;
import com.cynevio.mobile.activity.ChangeProblemLocationActivity;
import com.cynevio.mobile.activity.ImageViewerActivity;
import com.cynevio.mobile.activity.ImageViewerActivity2;
import com.cynevio.mobile.activity.MediaViewerActivity;
import com.cynevio.mobile.activity.ViewProblemActivity;
import com.cynevio.mobile.adapter.MiniGalleryAdapter;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.NoProblemImagesCursorLoader;
import com.cynevio.mobile.data.ProblemImagesCursorLoader;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.PropertyProblemMediaTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.CaptureUtils;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.NeedStoragePermissionDelegate;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.cynevio.mobile.misc.UpdateItemStatusAsyncTask;
import com.cynevio.mobile.misc.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ViewProblemFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
         View.OnClickListener, View.OnLongClickListener,
          MiniGalleryAdapter.OnPreviewClickListener {
    private static final String TAG = LogUtils.makeLogTag(ViewProblemFragment.class);

    /**
     * The camera writes to a file URI chosen before launch, and the result handler reads it back
     * from a field, so the URI must survive the fragment being recreated while the camera app is
     * in front.
     */
    private static final String STATE_ITEM_MEDIA_CAPTURE_URI =
            "state_item_media_capture_uri";
    /**
     * Despite the key name, the whole ImageInfo parcelable is stored, not just an id.
     */
    private static final String STATE_MAIN_PHOTO_ID = "state_main_photo_id";

    /**
     * The details and concern-media loaders are used only when a concern id exists; the item-media
     * loader replaces both when it is null. onCreateLoader rejects any other id.
     */
    private static final int PROBLEM_DETAILS_LOADER = 1;
    private static final int PROBLEM_IMAGES_AND_MEDIA_LOADER = 2;
    private static final int NO_PROBLEM_LOADER = 3;

    /**
     * Each code is dispatched in onActivityResult. Code 5 is shared by the image viewer and the
     * video viewer, so both returns trigger the same reload.
     */
    private static final int REQUEST_CODE_CAPTURE_CAMERA_PHOTO = 1;
    private static final int REQUEST_CODE_CAPTURE_GALLERY_PHOTO = 2;
    private static final int REQUEST_CODE_CAPTURE_CAMERA_VIDEO = 3;
    private static final int REQUEST_CODE_CAPTURE_GALLERY_VIDEO = 4;
    private static final int REQUEST_CODE_ANNOTATE_PROBLEM_IMAGE = 5;
    private static final int REQUEST_CODE_ADD_OR_EDIT_CONCERN = 6;
    private static final int REQUEST_CODE_ANNOTATE_AFTER_ADD_CONCERN = 7;
    private static final int REQUEST_CODE_MOVE_MEDIA = 8;
    private static final int REQUEST_CODE_CHANGE_LOCATION = 9;

    @BindView(R.id.mini_gallery_container)
    RecyclerView mMiniGalleryContainerRV;

    @BindView(R.id.problem_scroll_view)
    ScrollView mDetailsScrollView;

    /**
     * Both listeners are set in onAttach by casting the host activity.
     */
    private OnLastScrollState mOnLastScrollState;
    private OnProblemModifiedListener mListener;
    private NeedStoragePermissionDelegate mStorageDelegate;
    private String mPropertyItemId;
    private String mPropertyProblemId;
    /**
     * Target file for camera photo and video captures. It is assigned just before the capture
     * intent starts and read again in storeCameraPhoto or storeCameraVideo.
     */
    private Uri mItemMediaCaptureUri;
    private String mPropertyProblemLocation;
    /**
     * The ImageInfo last placed in the main photo. It is saved in onSaveInstanceState so the same
     * photo comes back after recreation.
     */
    private MiniGalleryAdapter.ImageInfo mMainPhotoState;
    /**
     * Becomes true once any main photo is set. fillInMedia promotes a row to main photo only while
     * this is false, so only the first row is used. reloadData and onCreateView reset it so the
     * next load picks again.
     */
    private boolean isPostedToMainPhoto;

    @BindView(R.id.text_concern)
    TextView mConcern;
    @BindView(R.id.text_concern_location)
    TextView mLocation;
    @BindView(R.id.text_additional_info)
    TextView mAdditionalInfo;
    @BindView(R.id.text_implication)
    TextView mImplication;
    @BindView(R.id.text_suggested_action)
    TextView mSuggestedAction;
    @BindView(R.id.photo)
    ImageView mPhoto;
    @BindView(R.id.annotation_image_view)
    ImageView mAnnotation;
    @BindView(R.id.annotated_text_view)
    TextView mAnnotatedTextView;
    @BindView(R.id.photo_tools)
    LinearLayout mPhotoTools;
    @BindView(R.id.btn_add_annotation)
    View mAddAnnotation;
    @BindView(R.id.btn_edit_concern)
    TextView mAddConcern;
    @BindView(R.id.btn_move_photo)
    TextView mMovePhotoOrVideo;
    @BindView(R.id.btn_remove_photo)
    TextView mRemovePhotoOrVideo;
    @BindView(R.id.video_indicator)
    View mVideoIndicator;

    private MiniGalleryAdapter mMiniGalleryAdapter;
    /**
     * The load started by the latest setToMainPhoto; it is cancelled before a new main photo
     * starts loading.
     */
    private ImageUtils.DownloadAndDisplayMediaTask mMainPhotoLoadTask;
    /**
     * Filled only by the details loader. These stay null with no concern or before that load ends,
     * which is why callers fall back to the activity's context room id.
     */
    private String mPropertyRoomId;
    private String mPropertyItemName;
    private String mPropertyRoomName;

    @BindView(R.id.btn_change_location)
    View mChangeConcernLocationButton;

    /**
     * Implemented by the host activity. onItemImageOrMediaAdded is also called after media is
     * unlinked or a concern is removed, not only after additions.
     */
    public interface OnProblemModifiedListener {
        void onItemImageOrMediaAdded();
        void onPropertyProblemImageOrMediaAdded(String propertyProblemId);
        void onClickPreviousConcern();
        void onClickNextConcern();
    }

    /**
     * Called from onPause with the scroll offset and view height, keyed by the concern id, which
     * may be null.
     */
    public interface OnLastScrollState {
        void onLastScrollState(String propertyProblemId, int y, int h);
    }

    @Override
    public void onPreviewClick(View view, MiniGalleryAdapter.ImageInfo imageInfo) {
        // The thumbnail holds its ImageInfo as tag; this overload first hides the shown annotation.
        setToMainPhoto(view);
    }

    /**
     * Both interfaces are required. A host that lacks either one fails here at attach time, rather
     * than later with a null listener in onPause or a button handler.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnProblemModifiedListener) activity;
            mOnLastScrollState = (OnLastScrollState) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener and OnLastScrollPosition");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null concern id puts the screen in add-concern mode: onCreateView hides the remove and
        // change-location buttons, and only the item-media loader runs.
        mPropertyItemId = getArguments().getString("arg_property_item_id");
        mPropertyProblemId = getArguments().getString("arg_property_problem_id");

        mStorageDelegate = new NeedStoragePermissionDelegate(R.string.permission_write_external_storage_rationale_camera);

        // Restores the pending capture target so that a camera result arriving after recreation
        // still finds the written file.
        if(savedInstanceState != null) {
            mItemMediaCaptureUri = savedInstanceState.getParcelable(STATE_ITEM_MEDIA_CAPTURE_URI);
        }
    }

    /**
     * ButterKnife-bound clicks are sent to the same switch as the listeners set by hand in
     * onCreateView: remove concern and previous/next.
     */
    @OnClick({R.id.btn_add_annotation, R.id.btn_edit_concern, R.id.btn_change_location,
            R.id.btn_add_video, R.id.btn_remove_photo, R.id.btn_add_camera_photo, R.id.photo,
            R.id.btn_move_photo })
    void redirectClick(View v) {
        onClick(v);
    }

    @OnLongClick(R.id.photo)
    boolean redirectLongClick(View v) {
        return onLongClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife.bind must run before initScrollState and initMiniGallery, since both use
        // bound views.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_view_problem, container, false);

        ButterKnife.bind(this, rootView);

        // Any new view starts without a main photo, so the first media load can choose one.
        isPostedToMainPhoto = false;

        initScrollState();
        initMiniGallery();

        View btnRemoveConcern = rootView.findViewById(R.id.btn_remove_concern);
        // INVISIBLE rather than GONE keeps the buttons' layout space, and the edit button is
        // relabelled for adding a concern.
        if(mPropertyProblemId == null) {
            btnRemoveConcern.setVisibility(View.INVISIBLE);
            mAddConcern.setText(R.string.btn_add_concern);
            mChangeConcernLocationButton.setVisibility(View.INVISIBLE);
        } else {
            btnRemoveConcern.setVisibility(View.VISIBLE);
            btnRemoveConcern.setEnabled(true);
            btnRemoveConcern.setOnClickListener(this);
            mChangeConcernLocationButton.setVisibility(View.VISIBLE);
        }

        View btnPrevConcern = rootView.findViewById(R.id.btn_prev_concern);
        // Previous/next buttons exist only in some layouts. When the previous button is present,
        // the next button is assumed present too.
        if(btnPrevConcern != null) {
            btnPrevConcern.setOnClickListener(this);

            View btnNextConcern = rootView.findViewById(R.id.btn_next_concern);
            btnNextConcern.setOnClickListener(this);
        }

        // Placeholder state until the media loader reports at least one row.
        setNonPhotoState();

        return rootView;
    }

    private void initMiniGallery() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mMiniGalleryContainerRV.setLayoutManager(layoutManager);

        // The adapter gets this fragment as its preview listener, so a thumbnail tap ends in
        // onPreviewClick.
        mMiniGalleryAdapter = new MiniGalleryAdapter(getActivity(), this);
        mMiniGalleryContainerRV.setAdapter(mMiniGalleryAdapter);
    }

    private void initScrollState() {
        // A missing argument gives -1, which ScrollToBottom treats as scroll to the end. Any other
        // value is a y offset to smooth-scroll to.
        int position = getArguments().getInt("arg_details_scroll_state", -1);

        ScrollToBottom s = new ScrollToBottom(position);
        // The listener fires on each layout pass of the scroll view and applies the position again
        // each time.
        mDetailsScrollView.addOnLayoutChangeListener(s);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved photo is restored before the loaders start. setToMainPhoto sets
        // isPostedToMainPhoto, so fillInMedia then keeps this photo instead of moving to the first
        // row.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_MAIN_PHOTO_ID)) {
            setToMainPhoto((MiniGalleryAdapter.ImageInfo) savedInstanceState.getParcelable(STATE_MAIN_PHOTO_ID));
        }

        if(mPropertyProblemId != null) {
            // restartLoader rather than initLoader forces a fresh query and a loader built with
            // the current ids.
            getLoaderManager().restartLoader(PROBLEM_DETAILS_LOADER, null, this);
            getLoaderManager().restartLoader(PROBLEM_IMAGES_AND_MEDIA_LOADER, null, this);
        } else {
            getLoaderManager().restartLoader(NO_PROBLEM_LOADER, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The URI may be null when no capture is pending; putParcelable stores the null as is.
        outState.putParcelable(STATE_ITEM_MEDIA_CAPTURE_URI, mItemMediaCaptureUri);

        if(mMainPhotoState != null) {
            outState.putParcelable(STATE_MAIN_PHOTO_ID, mMainPhotoState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the scroll position before the fragment leaves the screen, so a later instance
        // can receive it through arg_details_scroll_state.
        mOnLastScrollState.onLastScrollState(mPropertyProblemId,
                mDetailsScrollView.getScrollY(), mDetailsScrollView.getHeight());
    }


    @Override
    public void onDestroyView() {
        // Drops the main photo's drawable before the view goes away, so the bitmap no longer stays
        // referenced from this view.
        clearBitmaps();
        super.onDestroyView();
    }

    private void clearBitmaps() {
        if(mPhoto != null) {
            mPhoto.setImageDrawable(null);
        }
    }

    /**
     * True only with a concern and with the annotation button showing. setToMainPhoto shows that
     * button only for images linked to the concern.
     */
    public boolean allowCoachMarks() {
        return mPropertyProblemId != null && mAddAnnotation.getVisibility() == View.VISIBLE;
    }

    /**
     * Expects the cursor on a row; onLoadFinished calls this only after moveToFirst succeeds.
     * Besides the visible text, it captures the item name, room name and room id used by the
     * wrong-room check and by outgoing intents.
     */
    private void fillInDetails(Cursor data) {
        mConcern.setText(data.getString(ProblemDetailsCursorLoader.COLUMN_DESCRIPTION));
        mAdditionalInfo.setText(data.getString(ProblemDetailsCursorLoader.COLUMN_ADDITIONAL));
        mImplication.setText(data.getString(ProblemDetailsCursorLoader.COLUMN_IMPACT));
        mSuggestedAction.setText(data.getString(ProblemDetailsCursorLoader.COLUMN_SUGGESTION));
        setPropertyProblemLocation(data.getString(ProblemDetailsCursorLoader.COLUMN_LOCATION));
        mPropertyItemName = data.getString(ProblemDetailsCursorLoader.COLUMN_ITEM_NAME);
        mPropertyRoomName = data.getString(ProblemDetailsCursorLoader.COLUMN_ROOM_NAME);
        mPropertyRoomId = data.getString(ProblemDetailsCursorLoader.COLUMN_ROOM_ID);
    }

    /**
     * Columns are read by position: 0 type, 1 item media id, 2 filename, 4 concern-media link id,
     * and column 3 is not read. The cursor must start before the first row, because the loop
     * advances with moveToNext.
     */
    private void fillInMedia(Cursor data) {
        int numPhotos = data.getCount();
        // With zero rows the tools and thumbnail strip are hidden, yet the adapter below is still
        // reset, to an empty list.
        if(numPhotos <= 0) {
            setNonPhotoState();
        } else {
            mPhotoTools.setVisibility(View.VISIBLE);
            mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mMiniGalleryContainerRV.setVisibility(View.VISIBLE);
        }

        ArrayList<MiniGalleryAdapter.ImageInfo> dataSet =
                new ArrayList<>();
        while(data.moveToNext()) {
            String problemType = data.getString(0);
            String imageId = data.getString(1);
            String mediaFilename = data.getString(2);

            String propertyProblemImageId = data.getString(4);

            MiniGalleryAdapter.ImageInfo ii = new MiniGalleryAdapter.ImageInfo(problemType, imageId, mediaFilename,
                    propertyProblemImageId);
            dataSet.add(ii);

            // Only the first row is promoted, because setToMainPhoto sets the flag, unless a
            // restored or already chosen photo set it earlier.
            if(!isPostedToMainPhoto) {
                setToMainPhoto(ii);
            }
        }
        mMiniGalleryAdapter.resetData(dataSet);
    }

    @SuppressWarnings("WeakerAccess")
    public void onImagesOrMediaChanged() {
        reloadData();
    }

    /**
     * The main photo's ImageInfo is its view tag. It is null before any media loads, after
     * reloadData and when the last item has been removed.
     */
    private MiniGalleryAdapter.ImageInfo getMainPhotoImageInfo() {
        return getImageInfo(mPhoto);
    }

    private MiniGalleryAdapter.ImageInfo getImageInfo(View v) {
        return (MiniGalleryAdapter.ImageInfo) v.getTag();
    }

    /**
     * The view's tag must be an ImageInfo, as the thumbnails set it. Any visible annotation is
     * cleared before switching.
     */
    private void setToMainPhoto(View v) {
        hideAnnotationPreview();
        setToMainPhoto(getImageInfo(v));
    }

    private void cancelMainPhotoLoading() {
        // cancel(false) asks the earlier load to stop without interrupting it, so its result is
        // not meant for the new main photo.
        if(mMainPhotoLoadTask != null && !mMainPhotoLoadTask.isCancelled()) {
            mMainPhotoLoadTask.cancel(false);
        }
    }

    /**
     * Sets the flag first, so loader rows arriving meanwhile do not replace this choice. It then
     * shows a placeholder, defers the real load until the view is measured, and updates the
     * buttons for image or video.
     */
    private void setToMainPhoto(final MiniGalleryAdapter.ImageInfo ii) {
        isPostedToMainPhoto = true;

        cancelMainPhotoLoading();

        // Clear previous bitmap
        mPhoto.setImageDrawable(null);
        mMainPhotoState = ii;
        final String filename = ii.getImageOrMediaFilename();
        mPhoto.setImageResource(R.drawable.icon_pic_placeholder_lg);
        // Wait for mPhoto to be where it belongs
        mPhoto.post(() -> {
            // Need to check this because fragment may have closed
            if (mPhoto != null) {
                mMainPhotoLoadTask = ImageUtils.setPropertyItemMediaViewBitmap(mPhoto, filename,
                        mPhoto.getWidth(), mPhoto.getHeight());
            }
        });
        mRemovePhotoOrVideo.setVisibility(View.VISIBLE);
        mMovePhotoOrVideo.setVisibility(View.VISIBLE);

        // The tag is the single record of the main photo; removal, move, viewer, save and add/edit
        // all read it back.
        mPhoto.setTag(ii);
        if(ii.isImage()) {
            // With a concern, the media is only unlinked from it; without one, the item's media
            // row itself is deleted, so the wording differs (see removePhotoOrVideo).
            mRemovePhotoOrVideo.setText(mPropertyProblemId != null ? R.string.btn_remove_photo :
                    R.string.btn_delete_photo);
            mMovePhotoOrVideo.setText(R.string.btn_move_photo);
            mVideoIndicator.setVisibility(View.GONE);
            // Annotations are stored per concern-media link, so the annotate button needs a link
            // id.
            if(ii.propertyProblemImageOrMediaId != null) {
                mAddAnnotation.setVisibility(View.VISIBLE);
            }
            showAnnotation(ii.propertyProblemImageOrMediaId);
        } else {
            mRemovePhotoOrVideo.setText(mPropertyProblemId != null ? R.string.btn_remove_video :
                    R.string.btn_delete_video);
            mMovePhotoOrVideo.setText(R.string.btn_move_video);
            mVideoIndicator.setVisibility(View.VISIBLE);
            mAddAnnotation.setVisibility(View.GONE);
        }
    }

    /**
     * Setting a transparent colour clears the overlay bitmap while keeping the view in place.
     */
    private void hideAnnotationPreview() {
        mAnnotation.setImageResource(android.R.color.transparent);
        mAnnotatedTextView.setVisibility(View.GONE);
    }

    /**
     * The markup is read on the calling thread. A null link id or missing markup leaves the
     * overlay as it is, which is why callers hide the preview first.
     */
    private void showAnnotation(String propertyProblemMediaId) {
        if(propertyProblemMediaId != null) {
            PropertyProblemMediaTableHelper h = new PropertyProblemMediaTableHelper();
            String svgMarkup = h.getAnnotations(propertyProblemMediaId);
            if(svgMarkup != null) {
                setSVG(svgMarkup);
            }
        }
    }

    /**
     * The SVG is rendered to a Picture, converted to a Bitmap and shown with CENTER_CROP, the same
     * scale type as the main photo, so the marks line up with it. On a parse error the stack trace
     * is printed and the overlay and label stay unchanged.
     */
    private void setSVG(String svgMarkup) {
        try {
            SVG svg = SVG.getFromString(svgMarkup);
            Bitmap annotationViewBitmap =
                    ImageUtils.convertPictureDrawableToBitmap(
                            new PictureDrawable(svg.renderToPicture()));
            mAnnotation.setImageBitmap(annotationViewBitmap);
            mAnnotation.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Force redraw when image changes (changes to the same area does not redraw)
            mAnnotation.invalidate();
            mAnnotatedTextView.setVisibility(View.VISIBLE);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the activity's current room with the concern's room. If the details have not loaded
     * yet, mPropertyRoomId is null and the result is false. The context id itself must not be
     * null, since equals is called on it.
     */
    private boolean propertyProblemIsInCurrentPropertyRoom() {
        String contextPropertyRoomId = getContextPropertyRoomId();
        Log.d(TAG, "Current context propertyRoomId = " + contextPropertyRoomId);
        Log.d(TAG, "Current problem propertyRoomId = " + mPropertyRoomId);
        return contextPropertyRoomId.equals(mPropertyRoomId);
    }


    /**
     * Tapping the photo opens the viewer without annotation mode and also sends an analytics
     * event; the annotate button opens the same viewer in annotation mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_annotation:
                launchViewerActivity(true);
                break;
            case R.id.btn_add_camera_photo:
                // Goes through the generated dispatcher, so capturePhoto runs only with storage
                // permission granted.
                ViewProblemFragmentPermissionsDispatcher.capturePhotoWithCheck(ViewProblemFragment.this);
                break;
            case R.id.btn_add_video:
                ViewProblemFragmentPermissionsDispatcher.captureVideoWithCheck(ViewProblemFragment.this);
                break;
            case R.id.btn_change_location:
                launchChangeConcernLocationDialog();
                break;
            case R.id.btn_edit_concern:
                launchSelectConcernDialog();
                break;
            case R.id.btn_move_photo:
                movePhotoOrVideo();
                break;
            case R.id.btn_next_concern:
                // Moving between concerns is left to the host activity.
                mListener.onClickNextConcern();
                break;
            case R.id.btn_prev_concern:
                mListener.onClickPreviousConcern();
                break;
            case R.id.btn_remove_concern:
                removeAllConcerns();
                break;
            case R.id.btn_remove_photo:
                removePhotoOrVideo();
                break;
            case R.id.photo:
                launchViewerActivity(false);
                AnalyticHelper.sendEvent("MultipleNavigation",
                        "ViewImage",
                        AnalyticUtils.getScreenNameActivity(ViewProblemActivity.class.getSimpleName()));
                break;
        }
    }

    /**
     * Reads the main photo's tag, so it relies on a main photo being set; the button showing it is
     * made visible only by setToMainPhoto. Both the item-media id and the concern-media link id
     * are passed, and the room falls back to the context room.
     */
    private void movePhotoOrVideo() {
        Intent intent = new Intent(getActivity(), ChangeMediaLocationActivity.class);
        intent.putExtra("property_id", CyneVioApplication.getCurrentPropertyId());
        intent.putExtra("property_room_id",
                mPropertyRoomId != null ? mPropertyRoomId : getContextPropertyRoomId());
        intent.putExtra("property_item_id", mPropertyItemId);
        MiniGalleryAdapter.ImageInfo ii = getImageInfo(mPhoto);
        intent.putExtra("property_item_media_id", ii.propertyItemImageOrMediaId);
        intent.putExtra("property_problem_media_id", ii.propertyProblemImageOrMediaId);
        startActivityForResult(intent, REQUEST_CODE_MOVE_MEDIA);
    }

    private String getContextPropertyRoomId() {
        // Host must be a ViewProblemActivity, or this cast throws.
        return ((ViewProblemActivity) getActivity()).getContextPropertyRoomId();
    }

    /**
     * Returning true consumes the long press, so the same touch does not also trigger the photo's
     * click handler.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.photo:
                ViewProblemFragmentPermissionsDispatcher.saveMediaToGalleryWithCheck(ViewProblemFragment.this);
                break;
        }
        return true;
    }

    /**
     * Copies the main media file into a gallery album named after the property's first address
     * line. A missing file and a failed export both show the not-saved toast; with no main photo
     * it does nothing.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void saveMediaToGallery() {
        MiniGalleryAdapter.ImageInfo ii = getMainPhotoImageInfo();
        if(ii != null) {
            PropertiesTableHelper pth = new PropertiesTableHelper();
            String albumName = pth.getAddressLine1(CyneVioApplication.getCurrentPropertyId());
            File file = ImageUtils.getImageOrMediaFile(ii.getImageOrMediaFilename());
            if(file.exists()) {
                if(ImageUtils.exportMedia(albumName, file)) {
                    Utility.showToast(getActivity(), getResources().getString(R.string.message_media_saved_to_gallery));
                } else {
                    Utility.showToast(getActivity(), getResources().getString(R.string.message_media_not_saved_to_gallery));
                }
            } else {
                Utility.showToast(getActivity(), getResources().getString(R.string.message_media_not_saved_to_gallery));
            }
        }
    }

    private void removePhotoOrVideo() {
        // Four cases: concern plus image, concern plus video, no concern plus image, and no
        // concern plus video. Each chooses matching remove or delete wording.
        int titleResId, messageResId;
        if(mPropertyProblemId != null) {
            if(getMainPhotoImageInfo().isImage()) {
                titleResId = R.string.btn_remove_photo;
                messageResId = R.string.remove_photo_confirm_message;
            } else {
                titleResId = R.string.btn_remove_video;
                messageResId = R.string.remove_video_confirm_message;
            }
        } else {
            if(getMainPhotoImageInfo().isImage()) {
                titleResId = R.string.btn_delete_photo;
                messageResId = R.string.delete_photo_confirm_message;
            } else {
                titleResId = R.string.btn_delete_video;
                messageResId = R.string.delete_video_confirm_message;
            }
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(titleResId));
        alertDialog.setMessage(getString(messageResId));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            hideAnnotationPreview();

            // Both values come from the same tag and are captured now, because
            // removeThumbnailAndAdvanceMainImage changes the tag before the background callbacks
            // run.
            MiniGalleryAdapter.ImageInfo imageInfo = getImageInfo(mPhoto);
            MiniGalleryAdapter.ImageInfo mainPhotoImageInfo = getMainPhotoImageInfo();

            if(mPropertyProblemId != null) {
                // With a concern, only the link row in property_problem_media is deleted, in the
                // background. The listener is told and a toast shown once that finishes.
                AsyncWorkManager.withResults()
                .setAsyncWork(
                        () -> ResourceManager.getInstance().delete("property_problem_media",
                                imageInfo.propertyProblemImageOrMediaId))
                .setAsyncResult(result -> {
                    mListener.onItemImageOrMediaAdded();
                    Toast.makeText(getActivity().getApplicationContext(),
                            mainPhotoImageInfo.isImage()? R.string.toast_photo_removed_from_concern : R.string.toast_video_removed_from_concern,
                            Toast.LENGTH_SHORT).show();
                }).build();
            } else {
                deleteMainImage(mainPhotoImageInfo);
            }

            // Updates the strip and main photo at once, without waiting for the background delete.
            removeThumbnailAndAdvanceMainImage();
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    /**
     * After removal the same index points at the next item. If the last item was removed, the new
     * last item is used instead: for example, removing index 2 of 3 leaves a count of 2, so 2 is
     * clamped to 1. Removing the only item clears the tag and shows the placeholder state.
     */
    private void removeThumbnailAndAdvanceMainImage() {
        MiniGalleryAdapter.ImageInfo info = (MiniGalleryAdapter.ImageInfo)mPhoto.getTag();
        int position = mMiniGalleryAdapter.getItemPosition(info);
        mMiniGalleryAdapter.removeItem(position);
        int numPhotos = mMiniGalleryAdapter.getItemCount();
        if(numPhotos > 0) {
            // Removed last element, so take previous
            if(position >= numPhotos) { // do >= here because 1 of 3 turns to 3 of 2
                position = numPhotos - 1;
            }
            MiniGalleryAdapter.ImageInfo nextMain =
                    mMiniGalleryAdapter.getItem(position);
            setToMainPhoto(nextMain);
        } else {
            mPhoto.setTag(null);
            setNonPhotoState();
            mVideoIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Does not clear the main photo's tag; callers that need it cleared do so themselves.
     */
    private void setNonPhotoState() {
        mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPhoto.setImageResource(R.drawable.icon_pic_placeholder_lg);
        mPhotoTools.setVisibility(View.GONE);
        mMiniGalleryContainerRV.setVisibility(View.GONE);
    }

    @Deprecated
    private void resetPhotoCache(ImageView imageView) {
        if(imageView != null) {
            imageView.destroyDrawingCache();
            imageView.buildDrawingCache();
            imageView.getDrawingCache(); // Rebuild
        }
    }

    /**
     * Looks for a pager with id pager in the host's layout and asks its adapter to refresh. It
     * does nothing when the layout has no such pager.
     */
    private void reloadAllPhotos() {
        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        if(viewPager != null) {
            viewPager.getAdapter().notifyDataSetChanged();
            viewPager.postInvalidate();
        }
    }

    /**
     * Without a concern, the item's own media row is deleted in the background, followed by a
     * toast naming photo or video.
     */
    private void deleteMainImage(MiniGalleryAdapter.ImageInfo mainPhotoImageInfo) {
        // Deleting image from property
        AsyncWorkManager.withResults()
        .setAsyncWork(()-> ResourceManager.getInstance().delete("property_item_media", mainPhotoImageInfo.propertyItemImageOrMediaId))
        .setAsyncResult(result -> {
            Toast.makeText(getActivity().getApplicationContext(),
                    mainPhotoImageInfo.isImage()? R.string.toast_photo_deleted : R.string.toast_video_deleted,
                    Toast.LENGTH_SHORT).show();
        }).build();
    }

    /**
     * Removes Concern by removing only
     *  link to property item and
     * does not delete actual concern record
     */
    private void removeAllConcerns() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.btn_remove_concern));
        alertDialog.setMessage(getString(R.string.remove_concern_confirm_message));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // Remove all problem media links
            ArrayList<MiniGalleryAdapter.ImageInfo> dataset = mMiniGalleryAdapter.getData();
            for(MiniGalleryAdapter.ImageInfo ii : dataset) {
                AsyncResourceManager.getInstance().delete("property_problem_media",
                        ii.propertyProblemImageOrMediaId);
            }

            mListener.onItemImageOrMediaAdded();

            // Then deletes the property_problems row. Once that finishes, the item status is reset
            // and the activity is finished through updateItemStatusAsync(true).
            AsyncWorkManager.withResults()
            .setAsyncWork(() -> ResourceManager.getInstance()
            .delete("property_problems", mPropertyProblemId))
            .setAsyncResult(result -> {
                updateItemStatusAsync(true);
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.toast_concern_removed,
                        Toast.LENGTH_SHORT).show();
            }).build();
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        alertDialog.show();
    }

    /**
     * Looks up the room-item row for the concern's room, or the context room, and the current
     * item. The status update is skipped if no row exists, but the item status task still runs,
     * and it finishes the activity when the flag is true.
     */
    private void updateItemStatusAsync(boolean finishActivityOnCompletion) {
        Log.d(TAG, "Updating item status...");

        // Set status of PropertyRoomItem to 'Satisfactory (No Concerns)'
        PropertyRoomItemsTableHelper prith = new PropertyRoomItemsTableHelper();
        String propertyRoomItemId = prith.getId(mPropertyRoomId != null ? mPropertyRoomId :
                getContextPropertyRoomId(), mPropertyItemId);
        if(propertyRoomItemId != null) {
            ContentValues roomItemValues = new ContentValues();
            roomItemValues.put("status",
                    Integer.valueOf(StatusAndSignificanceUtils.getSatisfactoryStatusId()));
            AsyncResourceManager.getInstance().update("property_room_items",
                    propertyRoomItemId, roomItemValues);
        }
        new UpdateItemStatusAsyncTask(getActivity(), finishActivityOnCompletion)
                .execute(mPropertyItemId, CyneVioApplication.getCurrentPropertyId());
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void capturePhoto() {
        Log.d(TAG, "capturePhoto()");
        // Concern is not in the same room
        if(mPropertyProblemId != null && !propertyProblemIsInCurrentPropertyRoom()) {
            displayWrongRoomForCurrentConcernDialog(getString(R.string.photo));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.capture_photo_dialog_title)).setItems(
                    new CharSequence[] {
                            getString(R.string.camera), getString(R.string.gallery)
                    }, (dialog, which) -> {
                        // Index 0 matches the first dialog entry (camera) and index 1 the second
                        // (gallery).
                        switch (which) {
                            case 0:
                                captureCameraPhoto();
                                break;
                            case 1:
                                captureGalleryPhoto();
                                break;
                        }
                    });
            builder.show();
        }
    }

    private void captureCameraPhoto() {
        Log.d(TAG, "captureCameraPhoto()");

        // The target URI is stored before launch; storeCameraPhoto reads it again when the result
        // arrives.
        mItemMediaCaptureUri = ImageUtils.getOutputImageFileUri();
        Intent intent = CaptureUtils.getCaptureCameraPhotoIntent(mItemMediaCaptureUri);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA_PHOTO);
    }

    @SuppressLint("NewApi")
    private void captureGalleryPhoto() {
        Log.d(TAG, "captureGalleryPhoto");

        Intent intent = CaptureUtils.getCaptureGalleryPhotoIntent();
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_GALLERY_PHOTO);
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void captureVideo() {
        Log.d(TAG, "captureVideo()");
        // Concern is not in the same room
        if(mPropertyProblemId != null && !propertyProblemIsInCurrentPropertyRoom()) {
            displayWrongRoomForCurrentConcernDialog(getString(R.string.video));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.capture_video_dialog_title)).setItems(
                    new CharSequence[] {
                            getString(R.string.camera), getString(R.string.gallery)
                    }, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                captureCameraVideo();
                                break;
                            case 1:
                                captureGalleryVideo();
                                break;
                        }
                    });
            builder.show();
        }
    }

    private void captureCameraVideo() {
        Log.d(TAG, "captureCameraVideo()");

        // Same pattern as photo capture, with a video file target.
        mItemMediaCaptureUri = ImageUtils.getOutputVideoFileUri();
        Intent intent = CaptureUtils.getCaptureCameraVideoIntent(mItemMediaCaptureUri);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA_VIDEO);
    }

    private void captureGalleryVideo() {
        Log.d(TAG, "captureGalleryVideo()");

        Intent intent = CaptureUtils.getCaptureGalleryVideoIntent();
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_GALLERY_VIDEO);
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForWriteExternalStorage(PermissionRequest request) {
        // The three storage callbacks are called by the generated dispatcher, and each delegates
        // the dialog or message to the shared delegate.
        mStorageDelegate.showRationaleForWriteExternalStorage(getActivity(), request);
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForWriteExternalStorage() {
        mStorageDelegate.showDeniedForWriteExternalStorage(getActivity());
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showNeverAskForWriteExternalStorage() {
        mStorageDelegate.showNeverAskForWriteExternalStorage(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The generated dispatcher must see the result, so it can call the pending capture or save
        // method once permission is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        ViewProblemFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void displayWrongRoomForCurrentConcernDialog(String photoOrVideo) {
        // Format arguments in order: context room, concern room, item, context room again, item
        // again, then the word for photo or video. The concern's names are null until the details
        // loader has run.
        String contextRoomName =
                ((ViewProblemActivity) getActivity()).getContextPropertyRoomName();
        Utility.showAlert(getActivity(), "",
                getString(R.string.message_wrong_room_for_concern, contextRoomName,
                mPropertyRoomName, mPropertyItemName, contextRoomName, mPropertyItemName, photoOrVideo));
    }

    private void launchSelectConcernDialog() {
        Log.d(TAG, "launchSelectConcernDialog()");
        // A null concern id in the extras means adding a new concern. The current main media, if
        // any, is passed as a one-element list under the image key or the media key, depending on
        // its type.
        Intent i = new Intent(getActivity(), AddEditProblemActivity.class);

        String contextPropertyRoomId = getContextPropertyRoomId();

        i.putExtra("extra_property_problem_id", mPropertyProblemId);
        i.putExtra("extra_property_room_id",
                mPropertyRoomId != null ? mPropertyRoomId : contextPropertyRoomId);
        i.putExtra("extra_property_item_id", mPropertyItemId);

        MiniGalleryAdapter.ImageInfo ii = getMainPhotoImageInfo();
        if(ii != null) {
            if(ii.isImage()) {
                ArrayList<String> propertyItemImageIds = new ArrayList<>(1);
                propertyItemImageIds.add(ii.propertyItemImageOrMediaId);
                i.putStringArrayListExtra("extra_property_item_image_ids",
                        propertyItemImageIds);
            } else if(ii.isMedia()) {
                ArrayList<String> propertyItemMediaIds = new ArrayList<>(1);
                propertyItemMediaIds.add(ii.propertyItemImageOrMediaId);
                i.putStringArrayListExtra("extra_property_item_media_ids",
                        propertyItemMediaIds);
            }
        }
        startActivityForResult(i, REQUEST_CODE_ADD_OR_EDIT_CONCERN);
    }

    private void launchChangeConcernLocationDialog() {
        Intent intent = new Intent(getActivity(), ChangeProblemLocationActivity.class);
        // The location screen returns item id, concern id and new location text, which
        // onActivityResult applies.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_property_problem_id", mPropertyProblemId);
        intent.putExtra("extra_property_item_id", mPropertyItemId);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_LOCATION);
    }

    /**
     * Ignores any result other than RESULT_OK. On success it adopts the returned concern id, then
     * either opens the annotation viewer or updates the status and finishes the host.
     */
    private void handleSelectConcernDialogComplete( int resultCode, Intent data) {
        Log.d(TAG, "handleSelectConcernDialogComplete(), resultCode: " + resultCode +
                ", data: " + data);
        if(resultCode == Activity.RESULT_OK) {
            mPropertyProblemId = data.getStringExtra(
                    "extra_property_problem_id");
            Log.d("mPropertyProblemId: " + mPropertyProblemId);
            if(mPropertyProblemId != null) {
                // Add new problem to this item
                getArguments().putString("arg_property_problem_id", mPropertyProblemId);
                getLoaderManager().restartLoader(PROBLEM_DETAILS_LOADER, null, this);
                mListener.onPropertyProblemImageOrMediaAdded(mPropertyProblemId);
            }

            ArrayList<String> propertyProblemMediaIdsToAnnotate = data.getStringArrayListExtra(
                    "extra_property_problem_media_to_annotate");
            String propertyItemImageId = data.getStringExtra(
                    "extra_property_item_media_to_annotate");
            // Annotation is requested only when the add/edit screen returns at least one
            // concern-media link and an item image id. Its result,
            // REQUEST_CODE_ANNOTATE_AFTER_ADD_CONCERN, finishes the host.
            if(propertyProblemMediaIdsToAnnotate != null &&
                    propertyProblemMediaIdsToAnnotate.size() > 0 &&
                    propertyItemImageId != null) {
                // Update item status in background
                updateItemStatusAsync(false);
                Log.d(TAG, "Starting image viewer for annotations...");
                Intent i = new Intent(getActivity(), ImageViewerActivity2.class);
                i.putExtra("extra_property_item_image_id",
                        propertyItemImageId);
                i.putExtra("extra_property_problem_media_ids",
                        propertyProblemMediaIdsToAnnotate);
                i.putExtra("extra_annotate_mode_on", true);
                startActivityForResult(i, REQUEST_CODE_ANNOTATE_AFTER_ADD_CONCERN);
            } else {
                // Update item status in background
                updateItemStatusAsync(true);
                Log.d(TAG, "Annotate image not requested so finishing activity...");
                getActivity().finish();
            }
        }
    }

    /**
     * Images go to ImageViewerActivity with filename, ids and annotation flag; videos go to
     * MediaViewerActivity with only the item media id. Both use the same request code, so any
     * return reloads. With no main photo nothing starts.
     */
    private void launchViewerActivity(boolean startAnnotationMode) {
        MiniGalleryAdapter.ImageInfo ii = getMainPhotoImageInfo();
        if(ii != null) {
            Intent intent;
            if(ii.isImage()) {
                intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("extra_image_filename",
                        ii.propertyItemImageOrMediaFilename);
                intent.putExtra("extra_property_item_image_id",
                        ii.propertyItemImageOrMediaId);
                intent.putExtra("extra_property_problem_image_id",
                        ii.propertyProblemImageOrMediaId);
                intent.putExtra("extra_annotate_mode_on",
                        startAnnotationMode);
            } else {
                intent = new Intent(getActivity(), MediaViewerActivity.class);
                intent.putExtra("extra_property_item_media",
                        ii.propertyItemImageOrMediaId);
            }
            startActivityForResult(intent, REQUEST_CODE_ANNOTATE_PROBLEM_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Capture and gallery results are stored only on RESULT_OK, while the viewer code
            // below reloads for any result code.
            case REQUEST_CODE_CAPTURE_CAMERA_PHOTO:
                if(resultCode == Activity.RESULT_OK) {
                    storeCameraPhoto();
                }
                break;
            case REQUEST_CODE_CAPTURE_GALLERY_PHOTO:
                if(resultCode == Activity.RESULT_OK) {
                    storeGalleryPhoto(data);
                }
                break;
            case REQUEST_CODE_CAPTURE_CAMERA_VIDEO:
                if(resultCode == Activity.RESULT_OK) {
                    storeCameraVideo();
                }
                break;
            case REQUEST_CODE_CAPTURE_GALLERY_VIDEO:
                if(resultCode == Activity.RESULT_OK) {
                    storeGalleryVideo(data);
                }
                break;
            case REQUEST_CODE_ANNOTATE_PROBLEM_IMAGE:
                if(mPropertyProblemId != null) {
                    // Loaders pick the current concern id, which the viewer may have left
                    // unchanged or not; both branches match onActivityResult's counterpart in
                    // onActivityCreated.
                    getLoaderManager().restartLoader(PROBLEM_DETAILS_LOADER, null, this);
                    getLoaderManager().restartLoader(PROBLEM_IMAGES_AND_MEDIA_LOADER, null, this);
                } else {
                    getLoaderManager().restartLoader(NO_PROBLEM_LOADER, null, this);
                }
                getActivity().recreate(); // Redraw view pager
                break;
            case REQUEST_CODE_ANNOTATE_AFTER_ADD_CONCERN:
                getActivity().finish();
                break;
            case REQUEST_CODE_ADD_OR_EDIT_CONCERN:
                handleSelectConcernDialogComplete(resultCode, data);
                break;
            case REQUEST_CODE_MOVE_MEDIA:
                if(resultCode == Activity.RESULT_OK) {
                    reloadData();
                }
                break;
            // Adopts the returned ids, which are used by later intents and loaders. The location
            // label changes only when a location is returned; the loaders are not restarted here.
            case REQUEST_CODE_CHANGE_LOCATION:
                if(resultCode == Activity.RESULT_OK) {
                    mPropertyItemId = data.getStringExtra("extra_property_item_id");
                    mPropertyProblemId = data.getStringExtra("extra_property_problem_id");
                    String location = data.getStringExtra("result_concern_location");
                    if(location != null) {
                        setPropertyProblemLocation(location);
                    }
                }
                break;
        }
    }

    /**
     * Stores the raw value and shows it with a space after each comma, for example "North,Left"
     * becomes "North, Left". A null location keeps the old label.
     */
    public void setPropertyProblemLocation(String location) {
        mPropertyProblemLocation = location;
        if(location != null) {
            mLocation.setText(mPropertyProblemLocation.replace(",", ", "));
        }
    }

    /**
     * The background step stores the captured file as item media and returns its id. A non-null id
     * is then linked to the concern and the media reloaded; a null result changes nothing.
     */
    private void storeCameraPhoto() {
        AsyncWorkManager.withResults()
        .setAsyncWork(() -> CaptureUtils.onCameraPhotoCapturedItem(TAG, mItemMediaCaptureUri,
                mPropertyItemId))
        .setAsyncResult(result -> {
            if(result != null) {
                String propertyItemMediaId = (String)result;
                proceedNewProblemMedia(propertyItemMediaId);

                reloadData();
            }
        }).build();
    }
    @SuppressLint("NewApi")
    private void storeGalleryPhoto(Intent data) {
        // Success links the new item media to the concern and reloads; failure shows a toast that
        // includes the id it was given.
        CaptureUtils.onGalleryPhotoCapturedAsync(TAG, data, getActivity().getContentResolver(),
                mPropertyItemId, new CaptureUtils.OnCaptureItem(){
                    public void onItemStoreSuccess(String propertyItemMediaId) {
                        proceedNewProblemMedia(propertyItemMediaId);

                        reloadData();
                    }

                    public void onItemStoreFail(String propertyItemMediaId) {
                        String msg = "Cannot process file " + propertyItemMediaId +
                                getResources().getString(R.string.gallery_photo_unable_processed_message);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @SuppressLint("NewApi")
    private void storeGalleryVideo(Intent data) {
        // Same flow as storeGalleryPhoto for a chosen video.
        CaptureUtils.onGalleryVideoCapturedAsync(TAG, data, getActivity().getContentResolver(),
                mPropertyItemId, new CaptureUtils.OnCaptureItem(){
            public void onItemStoreSuccess(String propertyItemImageId) {
                proceedNewProblemMedia(propertyItemImageId);

                reloadData();
            }

            public void onItemStoreFail(String propertyItemMediaId) {
                String msg = "Cannot process file " + propertyItemMediaId +
                        getResources().getString(R.string.gallery_photo_unable_processed_message);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Links new item media to the current concern. Without a concern the media stays on the item
     * only. The insert is done before returning, so the reload that follows finds the link.
     */
    private void proceedNewProblemMedia(String propertyItemImageId) {
        if(mPropertyProblemId != null) {
            // Attach photo to problem
            ContentValues values = new ContentValues();
            // The link row pairs the concern id with the new item media id.
            values.put("property_problem", mPropertyProblemId);
            values.put("property_item_media", propertyItemImageId);
            ResourceManager.getInstance().insert("property_problem_media", values);
        }
    }

    private void storeCameraVideo() {
        // Mirrors storeCameraPhoto, using the video capture helper on the same stored URI.
        AsyncWorkManager.withResults()
        .setAsyncWork(()-> CaptureUtils.onCameraVideoCaptured(TAG, mItemMediaCaptureUri,
                mPropertyItemId))
        .setAsyncResult(result -> {
            if(result != null) {
                String propertyItemMediaId= (String)result;
                proceedNewProblemMedia(propertyItemMediaId);

                reloadData();
            }
        }).build();
    }

    /**
     * Clears the overlay, the main photo tag and the flag, so the next fillInMedia makes its first
     * row the main photo. Only media is reloaded; concern details are not.
     */
    private void reloadData() {
        hideAnnotationPreview();
        mPhoto.setTag(null);
        isPostedToMainPhoto = false;
        if(mPropertyProblemId != null) {
            getLoaderManager().restartLoader(PROBLEM_IMAGES_AND_MEDIA_LOADER, null, this);
        } else {
            getLoaderManager().restartLoader(NO_PROBLEM_LOADER, null, this);
        }
    }

    public String getPropertyProblemId() {
        return mPropertyProblemId;
    }

    /**
     * Each loader is built with the ids current at that moment, which is why callers use
     * restartLoader after the concern or item id changes.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader;
        switch(id) {
            case PROBLEM_DETAILS_LOADER:
                cursorLoader = new ProblemDetailsCursorLoader(getActivity(), mPropertyProblemId);
                break;
            case PROBLEM_IMAGES_AND_MEDIA_LOADER:
                cursorLoader = new ProblemImagesCursorLoader(getActivity(), mPropertyProblemId);
                break;
            case NO_PROBLEM_LOADER:
                cursorLoader = new NoProblemImagesCursorLoader(getActivity(), mPropertyItemId);
                break;
            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            int loaderId = loader.getId();
            Log.d(TAG, "Found " + data.getCount() + " rows for loader " + loaderId);
            switch(loaderId) {
                case PROBLEM_DETAILS_LOADER:
                    // Only the first row is used; an empty result leaves the previous text in
                    // place.
                    if(data.moveToFirst()) {
                        fillInDetails(data);
                    }
                    break;
                case PROBLEM_IMAGES_AND_MEDIA_LOADER:
                    // A cursor delivered again, for example after the view is rebuilt, keeps the
                    // position left by the previous fillInMedia pass, which ends past the last
                    // row. Rewinding to -1 makes the moveToNext loop see every row.
                    data.moveToPosition(-1);
                    fillInMedia(data);
                    break;
                case NO_PROBLEM_LOADER:
                    data.moveToPosition(-1);
                    fillInMedia(data);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e);
            throw e;
        }
    }

    /**
     * Nothing to release: fillInDetails and fillInMedia copy values out of the cursor, and no
     * adapter or view holds the cursor itself.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Fetches the text and room of one concern with a raw SQL query against the application
     * database, run on the loader's background thread.
     */
    private static class ProblemDetailsCursorLoader extends SimpleCursorLoader {
        private static final String TAG = LogUtils.makeLogTag(ProblemDetailsCursorLoader.class);

        private static final boolean DISTINCT = true;
        /**
         * The room-item join must match on both item and room. A concern whose item has no row in
         * that room returns no rows, so fillInDetails is skipped.
         */
        private static final String TABLES =
            "problems p "
            + "INNER JOIN property_problems pp ON p.id = pp.problem"
            + " INNER JOIN property_items pi ON pp.property_item = pi.id"
            + " INNER JOIN property_room_items pri ON pi.id = pri.property_item"
                    + " AND pp.property_room = pri.property_room"
            + " INNER JOIN property_rooms pr ON pri.property_room = pr.id"
                ;
        /**
         * Order must match the COLUMN_* indexes below, which fillInDetails uses to read the row.
         */
        private static final String[] COLUMNS = {
            "p.description",
            "p.additional",
            "p.impact",
            "p.suggestion",
            "pp.location", // Location
            "pi.name",
            "pr.name",
            "pr.id"
        };

        public static final int COLUMN_DESCRIPTION = 0;
        public static final int COLUMN_ADDITIONAL = 1;
        public static final int COLUMN_IMPACT = 2;
        public static final int COLUMN_SUGGESTION = 3;
        public static final int COLUMN_LOCATION = 4;
        public static final int COLUMN_ITEM_NAME = 5;
        public static final int COLUMN_ROOM_NAME = 6;
        public static final int COLUMN_ROOM_ID = 7;

        /**
         * The single placeholder is bound to the concern id passed to the constructor.
         */
        private static final String WHERE = "pp.id = ?"
                ;
        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;
        /**
         * Built once when the class loads, since every part of the query is constant.
         */
        private static final String SQL = SQLiteQueryBuilder.buildQueryString(DISTINCT,
                TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public ProblemDetailsCursorLoader(Context context, String propertyProblemId) {
            super(context);
            mSelectionArgs = new String[] {
                propertyProblemId
            };
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Restores the details scroll position on each layout change of the scroll view: -1 jumps to
     * the bottom, and any other value smooth-scrolls to that y offset.
     */
    static class ScrollToBottom implements View.OnLayoutChangeListener {
        int position;

        public ScrollToBottom(int position) {
            this.position = position;
        }

        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            ScrollView scrollView = (ScrollView)v;
            if(position == -1) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else {
                scrollView.smoothScrollTo(0, position);
            }
        }
    }
}
