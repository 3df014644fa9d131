/*
 * Shows one property item photo full-screen with zoom, rotation and, when problem media ids are
 * passed in, shape annotations and a caption for each of those problem media entries. Two cursor
 * loaders run at start: one looks up the image filename and the other fetches the problem
 * descriptions and media ids. displayImageViewer wires up every control once the filename is
 * known, and the problem cursor decides which entry is current. The options menu moves an index
 * through that cursor. Before each move, and on finish, the current entry's SVG annotations,
 * caption and any pending rotation are written through AsyncResourceManager.
 */
package com.cynevio.mobile.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.PropertyProblemMediaTableHelper;
import com.cynevio.mobile.misc.DrawingView;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.Utility;
import com.ortiz.touch.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receives three kinds of callbacks: DrawingView change notifications that toggle the undo, redo
 * and clear buttons, cursor results from the two private loaders, and SVG error choices that end
 * the activity.
 */
public class ImageViewerActivity2 extends AppCompatActivity
        implements DrawingView.DrawingViewListener, LoaderManager.LoaderCallbacks<Cursor>, DrawingView.SVGErrorListener {

    /**
     * Tag used for every log line in this class and in its nested loaders.
     */
    private static final String TAG = LogUtils.makeLogTag(ImageViewerActivity2.class);

    /**
     * Intent extras read in onCreate and displayImageViewer. When the problem media id list is
     * null or empty, annotation and concern navigation are turned off.
     */
    public static final String EXTRA_PROPERTY_PROBLEM_MEDIA_IDS =
            "extra_property_problem_media_ids";
    public static final String EXTRA_PROPERTY_ITEM_IMAGE_ID =
            "extra_property_item_image_id";
    public static final String EXTRA_READ_ONLY_MODE =
            "extra_read_only_mode";
    public static final String EXTRA_ANNOTATE_MODE_ON =
            "extra_annotate_mode_on";

    public static final String STATE_STACK_OBJECT_TO_DRAW = "stack_object_to_draw";
    public static final String STATE_STACK_OBJECT_TO_REDO = "stack_object_to_redo";
    public static final String STATE_SVG = "svg";
    public static final String STATE_IMAGE_W = "image_w";
    public static final String STATE_IMAGE_H = "image_h";
    public static final String STATE_BRUSH_COLOR = "brush_color";
    public static final String STATE_DRAW_SHAPE_ID = "draw_shape_id";
    public static final String STATE_DRAW_SHAPE_BUTTON_ID = "draw_shape_button_id";

    /**
     * Request code matched in onActivityResult to pick up the color chosen in
     * ColorPickerDialogActivity.
     */
    private static final int REQUEST_COLOR_PICKER = 10;
    /**
     * Loader ids. onCreateLoader and onLoadFinished switch on these values to tell the two queries
     * apart.
     */
    private static final int IMAGE_DETAILS_LOADER = 1;
    private static final int PROBLEM_DETAILS_LOADER = 2;

    /**
     * Id of the property_problem_media row whose annotations and caption are on screen. It is set
     * only by navigateToPreviousOrNextConcern, from the problem cursor row at
     * mCurrentPropertyProblemMediaIndex.
     */
    private String mCurrentPropertyProblemMediaId;
    private boolean mReadOnlyMode;
    private String mImageFilename;
    private ArrayList<String> mPropertyProblemMediaIds;
    /**
     * Row position in mProblemDetailsCursor, not in mPropertyProblemMediaIds. The cursor is sorted
     * by problem description, so the order can differ from the order of the extra.
     */
    private int mCurrentPropertyProblemMediaIndex = 0;
    private String mPropertyItemImageId;
    /**
     * Caption as loaded from the database. saveCurrentChanges compares the edited text against it,
     * treating null as "", to decide whether a write is needed.
     */
    private String mOriginalCaptionText;
    /**
     * Rotation applied to the image file since the last save, in 90 degree steps. rotate folds 360
     * back to 0 and -90 to 270, so the value stays within 0, 90, 180 and 270. saveCurrentChanges
     * resets it to 0 after recording the new file.
     */
    private Float mImageRotateDegrees = 0f;
    /**
     * Cursor from the problem details loader, kept so that navigation can move to another row
     * without querying again.
     */
    private Cursor mProblemDetailsCursor;

    @BindView(R.id.touch_image_view) TouchImageView mTouchImageView;
    @BindView(R.id.undo_button) Button mUndoButton;
    @BindView(R.id.redo_button) Button mRedoButton;
    @BindView(R.id.rect_button) ImageButton mRectButton;
    @BindView(R.id.arrow_button) ImageButton mArrowButton;
    @BindView(R.id.line_button) ImageButton mLineButton;
    @BindView(R.id.oval_button) ImageButton mOvalButton;
    @BindView(R.id.color_picker_button) ImageButton mColorPickerImageButton;
    /**
     * Initial brush color, bound from resources by ButterKnife.bind. The color picker result
     * overwrites it later.
     */
    @BindColor(R.color.red) int mBrushColor;
    @BindView(R.id.caption_edittext) EditText mCaptionEditText;
    @BindView(R.id.clear_button) Button mClearButton;
    @BindView(R.id.drawing_view) DrawingView mDrawingView;
    @BindView(R.id.rotate_clockwise_button) ImageButton mRotateClockwiseButton;
    @BindView(R.id.rotate_counterclockwise_button) ImageButton mRotateCounterclockwiseButton;
    @BindView(R.id.annotate_button) ImageButton annotateButton;
    @BindView(R.id.caption_textview) TextView captionTextView;
    @BindView(R.id.done_button) Button doneButton;
    /**
     * Displayed image size captured before a configuration change (prevState) and after the
     * following layout (currentState). Both are passed to the drawing view so it can rescale
     * existing annotations.
     */
    private Point prevState;
    private Point currentState;

    /**
     * On a successful color pick, reads the color extra and pushes it to the swatch and the
     * drawing view. Red is the fallback when the extra is absent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COLOR_PICKER && resultCode == RESULT_OK) {
            mBrushColor = data.getIntExtra("res_picked_color",
                    Color.RED);
            applyBrushColor();
        }
    }

    /**
     * return the correct size of the bitmap, according to the image view
     */
    public static Point getImageSize(final ImageView imageView) {
        // The image view must already hold a drawable.
        int bitmapHeight = imageView.getDrawable().getIntrinsicHeight();
        int bitmapWidth = imageView.getDrawable().getIntrinsicWidth();

        int imageViewHeight = imageView.getHeight();
        int imageViewWidth = imageView.getWidth();

        int actualWidth, actualHeight;
        // Fits the bitmap inside the view while keeping its aspect ratio, by comparing cross
        // products instead of dividing. Example: a 1000x500 view with a 400x400 bitmap gives
        // 500*400 <= 1000*400, so the width becomes 500*400/400 = 500 and the height 500. Integer
        // division truncates any fraction.
        if (imageViewHeight * bitmapWidth <= imageViewWidth * bitmapHeight) {
            actualWidth = imageViewHeight * bitmapWidth / bitmapHeight;
            actualHeight = imageViewHeight;
        } else {
            actualHeight = imageViewWidth * bitmapHeight / bitmapWidth;
            actualWidth = imageViewWidth;
        }
        return new Point(actualWidth, actualHeight);
    }

    /**
     * Records the image's on-screen size before the new layout. The layout change listener in
     * displayImageViewer then compares it with the post-layout size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mTouchImageView.getDrawable() != null) {
            prevState = getImageSize(mTouchImageView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ButterKnife.bind(this);

        mPropertyItemImageId = getIntent().getStringExtra(EXTRA_PROPERTY_ITEM_IMAGE_ID);
        mPropertyProblemMediaIds = getIntent().getStringArrayListExtra(EXTRA_PROPERTY_PROBLEM_MEDIA_IDS);
        mReadOnlyMode = getIntent().getBooleanExtra(EXTRA_READ_ONLY_MODE, false);

        // The image loader always runs. The problem loader starts only with at least one id,
        // because makePlaceholders throws for zero placeholders.
        getSupportLoaderManager().initLoader(IMAGE_DETAILS_LOADER, null, this);
        // The problem details query needs at least one property-problem-media id:
        if (mPropertyProblemMediaIds != null && !mPropertyProblemMediaIds.isEmpty()) {
            getSupportLoaderManager().initLoader(PROBLEM_DETAILS_LOADER, null, this);
        }
    }

    // Uses menu/menu_image_viewer2.xml
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No previous/next navigation unless there are at least two property problem media:
        if (mPropertyProblemMediaIds == null || mPropertyProblemMediaIds.size() <= 1)
            return true;

        // Both items are reached only with two or more ids. Example with 3 ids: at index 0,
        // previous is disabled and next enabled; at index 2 it is the reverse.
        // navigateToPreviousOrNextConcern calls invalidateOptionsMenu, which re-runs this method
        // after every move.
        getMenuInflater().inflate(R.menu.menu_image_viewer2, menu);

        // Enable/disable menu items if applicable
        boolean previousEnabled = mCurrentPropertyProblemMediaIndex > 0;
        boolean nextEnabled = mCurrentPropertyProblemMediaIndex < mPropertyProblemMediaIds.size() - 1;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.action_previous_concern:
                    item.setEnabled(previousEnabled);
                    setMenuItemIconEnabled(previousEnabled, item);
                    break;
                case R.id.action_next_concern:
                    item.setEnabled(nextEnabled);
                    setMenuItemIconEnabled(nextEnabled, item);
                    break;

            }
        }

        return true;
    }

    /**
     * Dims a disabled item's icon to alpha 130 of 255 so its state is visible. Throws if item is
     * null.
     */
    private void setMenuItemIconEnabled(boolean enabled, MenuItem item) {
        Preconditions.checkNotNull(item);

        Drawable icon = item.getIcon();
        icon.setAlpha(enabled ? 255 : 130);
        item.setIcon(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_previous_concern:
                // The order matters. The current entry is saved under its old id before the index
                // changes, navigate then reads the new id from the cursor, and only then are that
                // entry's annotations and caption loaded. The menu enabling keeps the index inside
                // the cursor's range.
                saveCurrentChanges();
                mCurrentPropertyProblemMediaIndex--;
                navigateToPreviousOrNextConcern();
                displayExistingAnnotationsAndCaption();
                break;
            case R.id.action_next_concern:
                saveCurrentChanges();
                mCurrentPropertyProblemMediaIndex++;
                navigateToPreviousOrNextConcern();
                displayExistingAnnotationsAndCaption();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void finish() {
        saveCurrentChanges();

        super.finish();
    }

    @Override
    public void OnDrawingChanged() {
        // Called by DrawingView after each change and once on entering annotate mode. Undo and
        // redo follow the drawing view's history stacks, and the final check alone decides whether
        // clear is shown.
        if (mDrawingView.hasAnnotationsToDraw()) {
            mUndoButton.setVisibility(View.VISIBLE);
            mClearButton.setVisibility(View.VISIBLE);

        } else {
            mUndoButton.setVisibility(View.GONE);
            mClearButton.setVisibility(View.VISIBLE);
        }

        if (mDrawingView.hasAnnotationsToRedo()) {
            mRedoButton.setVisibility(View.VISIBLE);
        } else {
            mRedoButton.setVisibility(View.GONE);
        }

        if (mDrawingView.hasAnnotationsToClear()) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;

        switch (id) {
            case PROBLEM_DETAILS_LOADER:
                loader =  new PropertyProblemDetailsLoader(this, mPropertyProblemMediaIds);
                break;

            case IMAGE_DETAILS_LOADER:
                loader =  new ImageDetailsLoader(this, mPropertyItemImageId);
                break;

            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // The two loaders can finish in either order. The problem branch sets the current id
            // and, if the image is already shown, loads that entry's annotations. The image branch
            // builds the viewer, which loads annotations itself if the id is already known. Any
            // exception is logged, not rethrown.
            Log.d(TAG, "Found " + data.getCount() + " rows for loader id " + loader.getId());

            switch(loader.getId()) {
                case PROBLEM_DETAILS_LOADER:
                    if(data.moveToFirst()) {
                        mProblemDetailsCursor = data;
                        navigateToPreviousOrNextConcern();
                        // When the image loader finished first, the viewer is already built
                        // without this concern's saved annotations and caption.
                        if(mImageFilename != null) {
                            displayExistingAnnotationsAndCaption();
                        }
                    }
                    break;

                case IMAGE_DETAILS_LOADER:
                    if(data.moveToFirst()) {
                        mImageFilename = data.getString(ImageDetailsLoader.COLUMN_IMAGE_FILENAME);
                        displayImageViewer();
                    }
                    break;
            }
        } catch( Exception e ){
            Log.e(TAG, e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Persists the current entry and any rotation, then leaves the drawing view empty for the next
     * entry. The drawing cache is dropped first and rebuilt at the end so later merges use fresh
     * pixels.
     */
    private void saveCurrentChanges() {
        Log.d(TAG, "saveCurrentChanges()");
        mDrawingView.destroyDrawingCache();

        // A write happens when shapes are drawn, when the image had saved annotations but the view
        // now yields no SVG (cleared), or when the caption differs from the original. Example: an
        // original caption of null and an empty edit text compare as "" equals "", so there is no
        // write for the caption alone.
        if (mDrawingView != null && !mReadOnlyMode) {
            String svg = mDrawingView.getSVG();
            String caption = mCaptionEditText.getText().toString();

            PropertyProblemMediaTableHelper ppmth = new PropertyProblemMediaTableHelper();
            boolean propertyItemHasPreviousAnnotations = ppmth
                    .getIdsForPropertyItemMediaWithAnnotations(mPropertyItemImageId).size() > 0;

            // Only write to the database if there are annotations present or if the current
            // property item media has annotations (we may have just cleared annotations currently).
            if (((mDrawingView.hasAnnotationsToDraw() ||
                    (propertyItemHasPreviousAnnotations && svg == null)) ||
                    !caption.equals(mOriginalCaptionText == null ? "" : mOriginalCaptionText))
                    && mPropertyProblemMediaIds != null) {
                // Write the SVG & caption to the DB:
                ContentValues values = new ContentValues();
                values.put("annotations", svg);
                values.put("caption", caption);

                AsyncResourceManager.getInstance().update("property_problem_media",
                        mCurrentPropertyProblemMediaId, values);
            }

            // Clear the drawing view because we don't need anything drawn on it right now:
            mDrawingView.clear();
        }

        // A non-zero angle means rotate already rewrote the file. Updating the row's filename and
        // media type marks the local file as the one to keep. The angle is reset so the next save
        // does not send the update again.
        if(mImageRotateDegrees != 0f) {
            Log.d(TAG, "imageRotateDegrees: " + mImageRotateDegrees);

            // Update the filename so that onSyncComplete handler knows to use the local
            // file rather than from the server:
            ContentValues values = new ContentValues();
            values.put("filename", mImageFilename);
            values.put("media_type", "image/jpeg");

            AsyncResourceManager.getInstance().update("property_item_media",
                    mPropertyItemImageId, values);

            mImageRotateDegrees = 0f;
        }

        mDrawingView.buildDrawingCache();
    }

    private void navigateToPreviousOrNextConcern() {
        Log.d(TAG, "navigateToPreviousOrNextConcern()");

        // Switch mProblemDetailsCursor to point to the new/current problem.  Read and set the
        // ID & problem description based on the updated pointer position:
        Log.d(TAG, "Moving mProblemDetailsCursor to position " + mCurrentPropertyProblemMediaIndex);
        // Moves the cursor to the current index and reads the media id and problem description
        // from that row. The description becomes the action bar title, and invalidating the menu
        // refreshes the previous and next enabled states.
        mProblemDetailsCursor.moveToPosition(mCurrentPropertyProblemMediaIndex);

        // Set the current property-problem-media ID:
        mCurrentPropertyProblemMediaId = mProblemDetailsCursor
                .getString(PropertyProblemDetailsLoader.COLUMN_PROPERTY_PROBLEM_MEDIA_ID);

        Log.d(TAG, "Got new mCurrentPropertyProblemMediaId: " + mCurrentPropertyProblemMediaId);

        // Get/set the property problem media description:
        String problemDesc = mProblemDetailsCursor
                        .getString(PropertyProblemDetailsLoader.COLUMN_PROBLEM_DESCRIPTION);

        Log.d(TAG, "Got new problem description: " + problemDesc);

        // Set the activity title bar as the problem description and refresh the options
        // menu so that we know the next/previous enabled/disabled buttons:
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(problemDesc);
            invalidateOptionsMenu();
        }
    }

    private void displayImageViewer() {
        Log.d(TAG, "displayImageViewer()");
        // Nothing is set up unless the image file exists, so a missing file leaves the layout's
        // default views without listeners.
        final File imageFile = ImageUtils.getImageOrMediaFile(mImageFilename);

        if ((imageFile.exists()) && (mTouchImageView != null)) {
            // Display the full-sized image (scaled down to fit the device screen):
            mTouchImageView = (TouchImageView) findViewById(R.id.touch_image_view);
            mTouchImageView.setImageURI(Uri.parse(imageFile.getAbsolutePath()));
            mTouchImageView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Reacts only when the view had a previous layout (oldRight != 0) and both its
                // width and height changed, as on an orientation change. The drawing view receives
                // the old and new fitted sizes and is resized after the current layout pass.
                if (oldRight != 0 && right != oldRight && bottom != oldBottom) {
                    if (mDrawingView != null) {
                        currentState = getImageSize(mTouchImageView);
                        mDrawingView.setCurrImageSize(currentState.y, currentState.x);
                        mDrawingView.setPrevImageSize(prevState.y, prevState.x);

                        mDrawingView.post(() -> setDrawingViewSize());
                    }
                }
            });

            Button doneButton = (Button) findViewById(R.id.done_button);
            doneButton.setOnClickListener(view -> {
                ImageViewerActivity2.this.finish();
            });

            // If this is an existing property item image, build/handle rotate functionality:
            mRotateClockwiseButton = (ImageButton) findViewById(R.id.rotate_clockwise_button);
            mRotateCounterclockwiseButton = (ImageButton) findViewById(R.id.rotate_counterclockwise_button);

            // Rotation is offered only for a stored property item image, because the rotated file
            // is recorded against that id on save.
            if (mPropertyItemImageId == null) {
                mRotateClockwiseButton.setVisibility(View.GONE);
                mRotateCounterclockwiseButton.setVisibility(View.GONE);

            } else {
                mRotateClockwiseButton.setOnClickListener(v -> {
                    // The arguments are evaluated left to right, so rotate receives the old angle
                    // and then the angle after += 90. Example: from 270 it gets (270, 360),
                    // rotates the file by 90, and then folds the stored value to 0.
                    if (mPropertyProblemMediaIds == null) {
                        // No annotations/concerns? Go ahead and rotate:
                        rotate(mImageRotateDegrees, (mImageRotateDegrees += 90f));
                    } else {
                        // We have annotations/concerns?  Check first with the user to ensure they
                        // are ok with losing the annotations:
                        confirmAnnotationsLostOnRotateIfNeeded(90f);
                    }
                });

                mRotateCounterclockwiseButton.setOnClickListener(v -> {
                    if (mPropertyProblemMediaIds == null) {
                        // No annotations/concerns? Go ahead and rotate:
                        rotate(mImageRotateDegrees, (mImageRotateDegrees -= 90f));
                    } else {
                        // We have annotations/concerns?  Check first with the user to ensure they
                        // are ok with losing the annotations:
                        confirmAnnotationsLostOnRotateIfNeeded(-90f);
                    }
                });
            }

            ImageButton annotateButton = Preconditions
                    .checkNotNull((ImageButton) findViewById(R.id.annotate_button));
            // Annotation controls are wired only when problem media ids exist. Otherwise the
            // annotate button is removed and mDrawingView is never given listeners here.
            boolean allowAnnotations = mPropertyProblemMediaIds != null && mPropertyProblemMediaIds.size() > 0;

            if (allowAnnotations) {
                // Initialize the annotation drawing view:
                mDrawingView = (DrawingView) findViewById(R.id.drawing_view);

                applyBrushColor();

                // Set the drawing view size when it's available to us:
                mTouchImageView.post(() -> {
                    setDrawingViewSize();
                });

                // Trigger new issue annotation mode:
                mOvalButton = (ImageButton) findViewById(R.id.oval_button);
                mRectButton = (ImageButton) findViewById(R.id.rect_button);
                mArrowButton = (ImageButton) findViewById(R.id.arrow_button);
                mLineButton = (ImageButton) findViewById(R.id.line_button);
                mCaptionEditText = (EditText) findViewById(R.id.caption_edittext);

                // Drawing caches on both views supply the bitmaps that onInitScaledTouchView
                // merges, so annotations stay visible while the image is zoomed.
                mTouchImageView.setDrawingCacheEnabled(true);
                mDrawingView.setDrawingCacheEnabled(true);

                annotateButton.setOnClickListener(v -> {
                    v.setSelected(!v.isSelected());

                    // Entering annotate mode resets zoom, disables panning and reloads the plain
                    // file, so drawing coordinates line up with the unzoomed image. Oval is
                    // selected and then arrow, and because each selection clears the others, arrow
                    // ends up as the active shape.
                    if(v.isSelected()) {
                        mTouchImageView.destroyDrawingCache();
                        mTouchImageView.resetZoom();
                        mTouchImageView.setEnabled(false);
                        mTouchImageView.setImageURI(Uri.parse(imageFile.getAbsolutePath()));
                        mDrawingView.setEnabled(true);
                        mDrawingView.setVisibility(View.VISIBLE);

                        setShapeSelected(mOvalButton, DrawingView.SHAPE_OVAL);
                        setShapeSelected(mArrowButton, DrawingView.SHAPE_ARROW);

                        mOvalButton.setVisibility(View.VISIBLE);
                        mRectButton.setVisibility(View.VISIBLE);
                        mArrowButton.setVisibility(View.VISIBLE);
                        mLineButton.setVisibility(View.VISIBLE);
                        mCaptionEditText.setVisibility(View.VISIBLE);
                        mColorPickerImageButton.setVisibility(View.VISIBLE);
                        mRotateClockwiseButton.setVisibility(View.INVISIBLE);
                        mRotateCounterclockwiseButton.setVisibility(View.INVISIBLE);

                        mTouchImageView.buildDrawingCache();

                        OnDrawingChanged();
                    }
                    else {
                        // Leaving annotate mode bakes the drawn shapes into the displayed bitmap
                        // before the drawing view is hidden, then restores zoom and panning, hides
                        // the shape tools and shows rotation again.
                        onInitScaledTouchView();
                        mTouchImageView.setEnabled(true);
                        mDrawingView.setEnabled(false);
                        mDrawingView.setVisibility(View.INVISIBLE);

                        mOvalButton.setVisibility(View.INVISIBLE);
                        mRectButton.setVisibility(View.INVISIBLE);
                        mArrowButton.setVisibility(View.INVISIBLE);
                        mLineButton.setVisibility(View.INVISIBLE);
                        mCaptionEditText.setVisibility(View.INVISIBLE);

                        mOvalButton.setSelected(false);
                        mRectButton.setSelected(false);
                        mArrowButton.setSelected(false);
                        mLineButton.setSelected(false);

                        mClearButton.setVisibility(View.GONE);
                        mUndoButton.setVisibility(View.GONE);
                        mRedoButton.setVisibility(View.GONE);
                        mColorPickerImageButton.setVisibility(View.GONE);
                        mRotateClockwiseButton.setVisibility(View.VISIBLE);
                        mRotateCounterclockwiseButton.setVisibility(View.VISIBLE);
                    }
                });

                mOvalButton.setOnClickListener(v -> {
                    setShapeSelected(v, DrawingView.SHAPE_OVAL);
                });

                mRectButton.setOnClickListener(v -> {
                    setShapeSelected(v, DrawingView.SHAPE_RECT);
                });

                mArrowButton.setOnClickListener(v -> {
                    setShapeSelected(v, DrawingView.SHAPE_ARROW);
                });

                mLineButton.setOnClickListener(v -> {
                    setShapeSelected(v, DrawingView.SHAPE_LINE);
                });

                // After these registrations, drawing edits call OnDrawingChanged and SVG failures
                // call onRecreateSVG or onCancelSVGError.
                mDrawingView.setDrawingViewListener(this);
                mDrawingView.setSVGErrorListener(this);

                mClearButton = (Button) findViewById(R.id.clear_button);
                mClearButton.setOnClickListener(v -> {
                    clearAnnotations();
                });

                mUndoButton = (Button) findViewById(R.id.undo_button);
                mUndoButton.setOnClickListener(v -> {
                    mDrawingView.destroyDrawingCache();
                    mDrawingView.undo();
                    mDrawingView.buildDrawingCache();
                });

                mRedoButton = (Button) findViewById(R.id.redo_button);
                mRedoButton.setOnClickListener(v -> {
                    mDrawingView.destroyDrawingCache();
                    mDrawingView.redo();
                    mDrawingView.buildDrawingCache();
                });

                // if the mCurrentPropertyProblemMediaId is not null,
                // it means that there are some annotations to show
                if (mCurrentPropertyProblemMediaId != null)
                    displayExistingAnnotationsAndCaption();

                // If the extra is passed requesting that we start up in annotate mode, invoke
                // the annotate button click handler:
                if(getIntent().getBooleanExtra(EXTRA_ANNOTATE_MODE_ON, false)) {
                    // Simulating the click runs the same toggle handler as a user tap, so the
                    // start-in-annotate path cannot drift from the normal one.
                    annotateButton.performClick();
                }

                // Make anything not related to read-only mode non-visible/gone:
                if (mReadOnlyMode) {
                    // In read-only mode the drawing view is visible but disabled, so saved shapes
                    // show but cannot be edited. Every editing control is hidden, and the caption
                    // switches from the edit text to a plain text view only when it is non-empty.
                    mTouchImageView.setEnabled(false);
                    mDrawingView.setEnabled(false);
                    mDrawingView.setVisibility(View.VISIBLE);

                    // Make the annotate button hidden while we're in read-only mode. If there
                    // are annotations for this item, they'll show up thanks to the invocation
                    // of displayExistingAnnotationsAndCaption()
                    annotateButton.setVisibility(View.INVISIBLE);
                    doneButton.setVisibility(View.INVISIBLE);

                    mOvalButton.setVisibility(View.GONE);
                    mRectButton.setVisibility(View.GONE);
                    mArrowButton.setVisibility(View.GONE);
                    mLineButton.setVisibility(View.GONE);

                    mOvalButton.setSelected(false);
                    mRectButton.setSelected(false);
                    mArrowButton.setSelected(false);
                    mLineButton.setSelected(false);

                    mClearButton.setVisibility(View.GONE);
                    mUndoButton.setVisibility(View.GONE);
                    mRedoButton.setVisibility(View.GONE);
                    mColorPickerImageButton.setVisibility(View.GONE);
                    mRotateClockwiseButton.setVisibility(View.GONE);
                    mRotateCounterclockwiseButton.setVisibility(View.GONE);

                    // Make the caption text view visible instead of the caption edit text as it's
                    // read-only:
                    if (mOriginalCaptionText != null && mOriginalCaptionText.length() > 0) {
                        mCaptionEditText.setVisibility(View.INVISIBLE);

                        TextView captionTextView = (TextView) findViewById(R.id.caption_textview);
                        captionTextView.setText(mOriginalCaptionText);
                        captionTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                annotateButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when both views have a drawing cache. It replaces the displayed image with the
     * file's pixels merged with the drawing view's pixels.
     */
    private void onInitScaledTouchView() {
        if (mTouchImageView.getDrawingCache() != null && mDrawingView.getDrawingCache() != null) {
            // The plain file is reloaded first so that the merge does not reuse an earlier merged bitmap.
            mTouchImageView.destroyDrawingCache();
            mTouchImageView.setImageURI(Uri.parse(ImageUtils.getImageOrMediaFile(mImageFilename).getAbsolutePath()));
            Bitmap bitmap = ImageUtils.mergeBitmaps(mTouchImageView.getDrawingCache(), mDrawingView.getDrawingCache());
            mTouchImageView.setImageBitmap(bitmap);
        }
    }

    private void setSVG(String svgMarkup) {
        mDrawingView.setSVG(svgMarkup);
    }

    /**
     * Only one shape button is selected at a time: all four are deselected before the given one is
     * marked, and the drawing view is told which shape to draw next.
     */
    private void setShapeSelected(View v, int shapeToDraw) {
        mDrawingView.setShapeToDraw(shapeToDraw);
        disableAllShapesButtons();
        v.setSelected(true);
    }

    /**
     * Looks up the button by id and does nothing if the layout has no such view.
     */
    private void setShapeSelected(int buttonId, int shapeToDraw) {
        View v = findViewById(buttonId);
        if(v != null) {
            setShapeSelected(v, shapeToDraw);
        }
    }

    private void disableAllShapesButtons() {
        mOvalButton.setSelected(false);
        mRectButton.setSelected(false);
        mArrowButton.setSelected(false);
        mLineButton.setSelected(false);
    }

    /**
     * Returns the id of the first selected shape button, checked in the order oval, rect, arrow,
     * line, or -1 when none is selected.
     */
    private int getSelectedShapeButtonId() {
        View v = null;
        if (mOvalButton.isSelected()) {
            v = mOvalButton;
        } else if (mRectButton.isSelected()) {
            v = mRectButton;
        } else if (mArrowButton.isSelected()) {
            v = mArrowButton;
        } else if (mLineButton.isSelected()) {
            v = mLineButton;
        }
        return v == null ? -1 : v.getId();
    }

    /**
     * Bound by ButterKnife to the swatch button. The chosen color returns through onActivityResult
     * under REQUEST_COLOR_PICKER.
     */
    @OnClick(R.id.color_picker_button)
    public void startColorPickerDialog(View view) {
        Intent intent = new Intent(this, ColorPickerDialogActivity.class);
        startActivityForResult(intent, REQUEST_COLOR_PICKER);
    }

    /**
     * Keeps the swatch image and the drawing view's brush on the same color.
     */
    private void applyBrushColor() {
        mColorPickerImageButton.setImageDrawable(new ColorDrawable(mBrushColor));
        mDrawingView.setBrushColor(mBrushColor);
    }

    private void displayExistingAnnotationsAndCaption() {
        Log.d(TAG, "displayExistingAnnotationsAndCaption()");

        // Drop the drawing cache before loading the annotations of this picture:
        mDrawingView.destroyDrawingCache();

        PropertyProblemMediaTableHelper helper = new PropertyProblemMediaTableHelper();

        // Load any previously saved annotations (stored as SVG):
        String svgMarkup = helper.getAnnotations(mCurrentPropertyProblemMediaId);
        // A null SVG clears the view only in read-only mode. In edit mode, saveCurrentChanges has
        // already cleared the view before any navigation.
        if (svgMarkup != null) {
            setSVG(svgMarkup);
        } else if (mReadOnlyMode) {
            mDrawingView.clear();
        }

        // Load any previously saved caption and keep a copy of the original as a string
        // for later comparison:
        mOriginalCaptionText = helper.getCaption(mCurrentPropertyProblemMediaId);
        // Read-only mode shows a non-empty caption in the text view and hides the text view when
        // the caption is empty. Edit mode keeps the caption in the edit text.
        mCaptionEditText.setText(mOriginalCaptionText);
        if (mReadOnlyMode && mOriginalCaptionText != null && mOriginalCaptionText.length() > 0) {
            mCaptionEditText.setVisibility(View.INVISIBLE);
            captionTextView.setText(mOriginalCaptionText);
            captionTextView.setVisibility(View.VISIBLE);
        } else if (mReadOnlyMode) {
            captionTextView.setVisibility(View.GONE);
        }

        mDrawingView.buildDrawingCache();

        onInitScaledTouchView();
    }

    private void setDrawingViewSize() {
        Log.d(TAG, "setDrawingViewSize()");
        // Sizes the drawing view to the image as displayed by the touch view, so strokes land over
        // the picture and not over letterboxing.
        int width = (int) mTouchImageView.getImageWidth();
        int height = (int) mTouchImageView.getImageHeight();
        Log.d(TAG, "Image dimensions: " + width + ", " + height);

        // Set the drawing view image and layout size:
        ViewGroup.LayoutParams params = mDrawingView.getLayoutParams();
        params.width = width;
        params.height = height;
        mDrawingView.requestLayout();

        // Pass the height & width of the actual image so that we can ensure our annotations are
        // scaled down to fit the actual image (may not be the drawing view):
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the file's pixel dimensions without decoding the bitmap. The drawing view
        // uses them to map annotations between screen and file scale. If the file is missing, both
        // values stay 0.
        options.inJustDecodeBounds = true;

        File imageFile = ImageUtils.getImageOrMediaFile(mImageFilename);

        if(imageFile.exists()) {
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        }

        final int actualImageHeight = options.outHeight;
        final int actualImageWidth = options.outWidth;

        mDrawingView.setImageHeight(actualImageHeight);
        mDrawingView.setImageWidth(actualImageWidth);
    }

    private void clearAnnotations() {
        Log.d(TAG, "clearAnnotations()");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.clear_annotations));
        alertDialog.setMessage(getString(R.string.clear_annotations_confirm_message));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        // Clearing happens only after confirmation and only in the view. The database change
        // follows on the next save, which writes a null SVG when the image had saved annotations.
        alertDialog.setPositiveButton(getString(R.string.ok),
                (dialog, which) -> {
                    mDrawingView.destroyDrawingCache();
                    mDrawingView.clear();
                    mDrawingView.buildDrawingCache();
                });

        alertDialog.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.cancel());

        alertDialog.show();
    }

    private void confirmAnnotationsLostOnRotateIfNeeded(float degree) {
        Log.d(TAG, "confirmAnnotationsLostOnRotateIfNeeded(), degree: " + degree);

        PropertyProblemMediaTableHelper ppmth = new PropertyProblemMediaTableHelper();

        // Gather up a list of all the saved annotations for this property item:
        ArrayList<String> propertyProblemMediaWithAnnotations = ppmth
                .getIdsForPropertyItemMediaWithAnnotations(mPropertyItemImageId);

        // Asks before rotating when any problem media row for this image has saved annotations or
        // unsaved shapes are on screen. Otherwise it rotates at once.
        boolean hasExistingAnnotations = propertyProblemMediaWithAnnotations.size() > 0;
        if (hasExistingAnnotations || mDrawingView.hasAnnotationsToDraw()
                || (hasExistingAnnotations && mDrawingView.getSVG() == null)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.title_rotate_annotated_image);
            adb.setMessage(R.string.message_rotate_annotated_image);
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Delete all annotations for this property item media image:
                mDrawingView.clear();

                Log.d(TAG, "Clearing the annotations from any existing property-problem-media...");

                // On OK, the annotations of every saved row for this image are set to null, then
                // the rotation is applied. Cancel leaves the image and the annotations unchanged.
                for (String propertyProblemMediaId : propertyProblemMediaWithAnnotations) {
                    ContentValues values = new ContentValues();
                    values.put("annotations", (String) null);
                    AsyncResourceManager.getInstance()
                            .update("property_problem_media",
                                    propertyProblemMediaId, values);
                }

                rotate(mImageRotateDegrees, (mImageRotateDegrees += degree));
            });
            adb.setNegativeButton(R.string.cancel, null);
            adb.show();
        } else {
            rotate(mImageRotateDegrees, (mImageRotateDegrees += degree));
        }
    }

    /**
     * Rotates the image file by the difference between the two angles and reloads it.
     */
    private void rotate(float fromDegree, float toDegree) {
        Log.d(TAG, "rotate(), fromDegree: " + fromDegree + ", toDegree: " + toDegree);
        mDrawingView.destroyDrawingCache();

        // When a cached copy exists, it is copied to the temp directory and removed from the
        // cache, the temp copy is rotated, and the result is copied back to the cache directory.
        // Otherwise the file is rotated in place. The angle passed is always the difference
        // between the two arguments.
        File imageFile = ImageUtils.getImageOrMediaFile(mImageFilename);
        boolean isCacheFileExists = Utility.cacheFileExists(mImageFilename);
        if (isCacheFileExists) {
            File tempImageFile = new File(ImageUtils.getImageTempFileDirectory(), mImageFilename);
            try {
                Utility.copyFile(imageFile, tempImageFile);
                boolean isDeleted = imageFile.delete();
                if (!isDeleted) {
                    Log.e(TAG, "Cannot delete cache file on image rotate: " + imageFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "Delete cache file on image rotate: " + imageFile.getAbsolutePath());
                }
                imageFile = tempImageFile;
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }

        // Rotate the image:
        ImageUtils.rotateBitmap(imageFile.getAbsolutePath(), toDegree - fromDegree);
        // Setting the URI to null first also makes the view decode the same path again, since the
        // image view does not reload when given an unchanged URI.
        if (isCacheFileExists) {
            ImageUtils.copyFileToCacheDir(imageFile);
        }

        // Reset the touch image view to free the current bitmap:
        mTouchImageView.setImageURI(null);

        // Then load the rotated bitmap back in:
        mTouchImageView.setImageURI(Uri.parse(imageFile.getAbsolutePath()));

        // Recalibrate the drawing view scale if we have one:
        if (mPropertyProblemMediaIds != null) {
            // Rotation swaps the displayed width and height, so the drawing view is resized to
            // match.
            setDrawingViewSize();
        }

        // Folds the two possible out-of-range results of a ±90 step back into 0 to 270. Example: 0
        // - 90 = -90 becomes 270, and 270 + 90 = 360 becomes 0.
        if (mImageRotateDegrees == 360f) {
            mImageRotateDegrees = 0f;
        }

        if (mImageRotateDegrees == -90f) {
            mImageRotateDegrees = 270f;
        }

        mDrawingView.buildDrawingCache();
    }

    /**
     * When the saved SVG cannot be shown, the user can choose to recreate it: the view is emptied
     * before finish runs its save, so the save works against an empty drawing.
     */
    @Override
    public void onRecreateSVG() {
        mDrawingView.clear();
        finish();
    }

    /**
     * Cancelling the SVG error simply leaves the screen, still going through the save in finish.
     */
    @Override
    public void onCancelSVGError() {
        finish();
    }

    /**
     * Looks up one property_item_media row by id. Column 0 holds the filename that onLoadFinished
     * reads.
     */
    private static class ImageDetailsLoader extends SimpleCursorLoader {
        private String[] mSelectionArgs;
        public static final int COLUMN_IMAGE_FILENAME = 0;

        private static final String SQL =
                "SELECT filename FROM property_item_media WHERE id = ?";

        public ImageDetailsLoader(Context context, String propertyItemImageId) {
            super(context);
            mSelectionArgs = new String[] { propertyItemImageId };

            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Joins problems, property_problems and property_problem_media to get a description and media
     * id for each passed id, sorted by description. That sort order defines the positions that
     * navigation steps through.
     */
    private static class PropertyProblemDetailsLoader extends SimpleCursorLoader {
        public static final int COLUMN_PROBLEM_DESCRIPTION = 0;
        public static final int COLUMN_PROPERTY_PROBLEM_MEDIA_ID = 1;
        private String[] mSelectionArgs;
        private String mSql;

        public PropertyProblemDetailsLoader(Context context, ArrayList<String> propertyProblemImageIds) {
            super(context);
            // The IN list gets one placeholder per id, so the values are bound as arguments and
            // not pasted into the SQL. An empty list throws inside makePlaceholders.
            mSql = "SELECT p.description, ppm.id FROM problems p " +
                    "INNER JOIN property_problems " +
                    "pp ON pp.problem = p.id INNER JOIN property_problem_media ppm " +
                    "ON ppm.property_problem = pp.id WHERE ppm.id IN (" +
                    makePlaceholders(propertyProblemImageIds.size()) + ")  " +
                    "ORDER BY p.description";

            // toArray fills the pre-sized array, so the bound arguments keep the list's order and
            // count.
            mSelectionArgs = new String[propertyProblemImageIds.size()];
            mSelectionArgs = propertyProblemImageIds.toArray(mSelectionArgs);

            Log.d(TAG, "query: " + mSql + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(mSql, mSelectionArgs);
        }
    }

    /**
     * Dynamically builds a string of comma-separated question markers to specify placeholders
     * in a query `IN` clause
     * @param len number of placeholders to create
     * @return a string of delimited placeholders suitable to pass to a query `IN` clause
     */
    private static String makePlaceholders(int len) {
        // Example: len 3 gives "?,?,?". The capacity len * 2 - 1 = 5 is exactly that length. A len
        // below 1 throws instead of producing an empty IN clause.
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
