/*
 * Shows one stored image in a zoomable view, lets the user rotate it when a property item image id
 * is passed, and lets the user draw shape annotations and edit a caption when a property problem
 * image id is passed. Annotations live in DrawingView as SVG: they are loaded from
 * PropertyProblemMediaTableHelper in onCreate and written back through AsyncResourceManager in
 * finish() when they or the caption changed. Rotation rewrites the image file on disk and records
 * the filename in property item media when the activity finishes. The annotate toggle switches
 * between a DrawingView laid over the image and a single merged bitmap shown in the zoomable view.
 * Posted calls and a layout listener keep the DrawingView sized to the scaled image; the listener
 * relies on onConfigurationChanged having recorded the previous size first.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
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

import com.caverock.androidsvg.SVG;
import com.google.common.base.Preconditions;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.PropertyProblemMediaTableHelper;
import com.cynevio.mobile.misc.DrawingView;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;
import com.ortiz.touch.TouchImageView;

import java.io.File;
import java.io.IOException;

/**
 * Receives DrawingView callbacks: drawing changes drive the undo, redo and clear buttons, and SVG
 * error choices close the screen.
 */
public class ImageViewerActivity extends Activity implements DrawingView.DrawingViewListener, DrawingView.SVGErrorListener {
    private static final String TAG = LogUtils.makeLogTag(ImageViewerActivity.class);

    /**
     * Required extra. onCreate passes it through checkNotNull, so a missing filename fails at
     * startup.
     */
    public static final String EXTRA_IMAGE_FILENAME = "extra_image_filename";
    /**
     * When present, the rotate buttons are shown, and finish() writes the filename to
     * property_item_media after a net rotation.
     */
    public static final String EXTRA_PROPERTY_ITEM_IMAGE_ID = "extra_property_item_image_id";
    /**
     * When present, the annotation UI and caption are enabled, and rotation first asks to discard
     * any annotations.
     */
    public static final String EXTRA_PROPERTY_PROBLEM_IMAGE_ID = "extra_property_problem_image_id";
    /**
     * Read-only mode hides all editing controls and makes finish() skip saving annotations and
     * caption.
     */
    public static final String EXTRA_READ_ONLY_MODE = "extra_read_only_mode";
    /**
     * When true, onCreate enters drawing mode at once by simulating a click on the annotate
     * button.
     */
    public static final String EXTRA_ANNOTATE_MODE_ON = "extra_annotate_mode_on";

    public static final String STATE_BRUSH_COLOR = "brush_color";
    public static final String STATE_DRAW_SHAPE_ID = "draw_shape_id";
    public static final String STATE_DRAW_SHAPE_BUTTON_ID = "draw_shape_button_id";
    public static final String STATE_SVG = "svg";
    public static final String STATE_STACK_OBJECT_TO_DRAW = "stack_object_to_draw";
    public static final String STATE_STACK_OBJECT_TO_REDO = "stack_object_to_redo";
    public static final String STATE_IMAGE_W = "image_w";
    public static final String STATE_IMAGE_H = "image_h";

    // Request code for starting ColorPickerDialogActivity
    private static final int REQUEST_COLOR_PICKER = 10;

    /**
     * All views below are null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.touch_image_view) TouchImageView mTouchImageView;
    @BindView(R.id.drawing_view) DrawingView mDrawingView;
    @BindView(R.id.done_button) Button doneButton;
    @BindView(R.id.annotate_button) ImageButton annotateButton;
    @BindView(R.id.rotate_counterclockwise_button) ImageButton mRotateCounterclockwiseButton;
    @BindView(R.id.rotate_clockwise_button) ImageButton mRotateClockwiseButton;
    @BindView(R.id.oval_button) ImageButton mOvalButton;
    @BindView(R.id.rect_button) ImageButton mRectButton;
    @BindView(R.id.arrow_button) ImageButton mArrowButton;
    @BindView(R.id.line_button) ImageButton mLineButton;
    @BindView(R.id.clear_button) Button mClearButton;
    @BindView(R.id.undo_button) Button mUndoButton;
    @BindView(R.id.redo_button) Button mRedoButton;
    @BindView(R.id.color_picker_button) ImageButton mColorPickerImageButton;
    @BindView(R.id.caption_edittext) EditText mCaptionEditText;
    @BindView(R.id.caption_textview) TextView captionTextView;

    /**
     * Net rotation applied to the file since the screen opened. rotate() maps 360 to 0 and -90 to
     * 270, so it stays one of 0, 90, 180 or 270.
     */
    private Float mImageRotateDegrees = 0f;
    /**
     * Starts as the red color resource and is replaced by each color picker result.
     */
    @BindColor(R.color.red) int mBrushColor;

    private String mImageFilename; // filename of image
    private String mPropertyItemImageId; // DataId of PropertyItemMedia
    private String mPropertyProblemImageId; // DataId of PropertyProblemMedia
    private String mOriginalCaptionText;
    /**
     * Set by setSVG when stored annotations load. Cleared when the user agrees to drop them before
     * a rotation.
     */
    private boolean mHasExistingAnnotations; // true if original SVG annotations for this image exist
    private boolean mReadOnlyMode;

    /**
     * Displayed image size after a layout change, with x as width and y as height.
     */
    private Point currentState;
    /**
     * Displayed image size recorded in onConfigurationChanged, before the new layout runs.
     */
    private Point prevState;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_COLOR_PICKER) {
            if(resultCode == RESULT_OK){
                // Reads the color from the "res_picked_color" extra, with red as the fallback when
                // the extra is absent.
                mBrushColor = data.getIntExtra("res_picked_color", Color.RED);
                applyBrushColor();
            }
        }
    }

    /**
     * Works out the fit-center size of the drawable inside the view, keeping its aspect ratio. The
     * ratios are compared by cross-multiplying, which avoids floating-point division. Example: a
     * 1000x800 view and a 4000x2000 image give 3,200,000 against 2,000,000, so width is the limit:
     * ww = 1000 and hh = 2000*1000/4000 = 500. Integer division truncates the result.
     */
    public Point getImageSize(ImageView img) {
        Drawable drawing = img.getDrawable();
        int imgHeight = drawing.getIntrinsicHeight();
        int imgWidth = drawing.getIntrinsicWidth();

        int imgViewH = img.getHeight();
        int imgViewW = img.getWidth();

        int ww = 0, hh = 0;

        if( imgViewH * imgWidth <= imgViewW * imgHeight) {
            hh = imgViewH;
            ww = imgWidth * imgViewH / imgHeight;
        } else {
            ww = imgViewW;
            hh = imgHeight * imgViewW / imgWidth;
        }

        return new Point(ww, hh);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mTouchImageView != null && mTouchImageView.getDrawable() != null) {
            // Records the size before the relayout so that the layout listener can give
            // DrawingView both the old size and the new size for rescaling.
            prevState = getImageSize(mTouchImageView);
        }
    }

    /**
     * Reads the extras and shows the image file. It then wires the rotate, annotate, shape, undo,
     * redo and clear controls according to which ids were passed, and finally applies the
     * read-only overrides.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);
        ButterKnife.bind(this);

        //
        // Get parameters
        //
        mImageFilename = Preconditions.checkNotNull(getIntent().getStringExtra(EXTRA_IMAGE_FILENAME));
        // Either media id may be absent. The two ids decide independently whether rotation and
        // annotation are offered.
        mPropertyItemImageId = getIntent().getStringExtra(EXTRA_PROPERTY_ITEM_IMAGE_ID);
        mPropertyProblemImageId = getIntent().getStringExtra(EXTRA_PROPERTY_PROBLEM_IMAGE_ID);
        mReadOnlyMode = getIntent().getBooleanExtra(EXTRA_READ_ONLY_MODE, false);

        // Annotation is only possible for property problem images, because finish() saves
        // annotations under that id.
        boolean allowAnnotations = (mPropertyProblemImageId != null);

        File imageFile = ImageUtils.getImageOrMediaFile(mImageFilename);

        // When the file does not exist, none of the listeners below are attached, so even the done
        // button does nothing.
        if (imageFile.exists()) {
            String path = imageFile.getAbsolutePath();

            mTouchImageView.setImageURI(Uri.parse(path));

            mTouchImageView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                       oldLeft, oldTop, oldRight, oldBottom) -> {
                // Ignores the first layout, where oldRight is 0. It then reacts only when both
                // width and height change, as when the device orientation changes.
                if (oldRight != 0) {
                    if (right != oldRight && bottom != oldBottom) {
                        currentState = getImageSize(mTouchImageView);
                        // DrawingView takes the height first, which is why y is passed before x.
                        mDrawingView.setCurrImageSize(currentState.y, currentState.x);
                        mDrawingView.setPrevImageSize(prevState.y, prevState.x);

                        // Post adjustments after mTouchImageView got its size
                        mDrawingView.post(() -> {
                            // Posted so the resize reads TouchImageView's scaled image size after
                            // the current layout pass has finished.
                            setDrawingViewSize();
                        });
                    }
                }
            });

            // Saving happens in the overridden finish(), so closing the screen is also the commit
            // point.
            doneButton.setOnClickListener(v -> finish());

            // Rotate only property item photos
            if (mPropertyItemImageId == null) {
                mRotateClockwiseButton.setVisibility(View.GONE);
                mRotateCounterclockwiseButton.setVisibility(View.GONE);
            } else {
                mRotateClockwiseButton.setOnClickListener(v -> {
                    // Problem images may carry annotations whose coordinates would no longer match
                    // a rotated image, so that path goes through a confirmation.
                    if (mPropertyProblemImageId == null) {
                        // The old angle is captured before the change so that rotate() receives a
                        // delta of +90.
                        float fromDegree = mImageRotateDegrees;
                        mImageRotateDegrees += 90f;
                        rotate(fromDegree, mImageRotateDegrees);
                    } else {
                        confirmAnnotationsLostOnRotateIfNeeded(90f);
                    }
                });

                mRotateCounterclockwiseButton.setOnClickListener(v -> {
                    if (mPropertyProblemImageId == null) {
                        float fromDegree = mImageRotateDegrees;
                        mImageRotateDegrees -= 90f;
                        rotate(fromDegree, mImageRotateDegrees);
                    } else {
                        confirmAnnotationsLostOnRotateIfNeeded(-90f);
                    }
                });
            }

            if (allowAnnotations) {
                // Pushes the starting red color to the swatch button and to DrawingView.
                applyBrushColor();

                // After view inflate
                mTouchImageView.post(() -> {
                    // Resize DrawingView to match actual size of touchImageView (touchImageView.fitsCenter)
                    setDrawingViewSize();
                });

                // Enable draw caches
                mTouchImageView.setDrawingCacheEnabled(true);
                // Both caches must be on because leaving drawing mode merges the two drawing-cache
                // bitmaps.
                mDrawingView.setDrawingCacheEnabled(true);

                annotateButton.setOnClickListener(v -> {
                    // The button's selected state is the drawing-mode flag. Each click flips it.
                    v.setSelected(!v.isSelected());

                    if (v.isSelected()) {
                        // Entering drawing mode resets zoom and reloads the original file,
                        // replacing any merged bitmap. This keeps strokes aligned with the
                        // unzoomed, unannotated image. The touch view is disabled so that touches
                        // go to DrawingView.
                        mTouchImageView.destroyDrawingCache();
                        mTouchImageView.resetZoom();
                        mTouchImageView.setEnabled(false);
                        mTouchImageView.setImageURI(Uri.parse(imageFile.getAbsolutePath()));

                        mDrawingView.setEnabled(true);
                        mDrawingView.setVisibility(View.VISIBLE);

                        // Oval is selected first and arrow second. Each call deselects the other
                        // buttons, so arrow ends up as the active shape.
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

                        // Rebuilds the cache destroyed above so that it can be merged when drawing
                        // mode is left.
                        mTouchImageView.buildDrawingCache();
                        // Called directly so that undo, redo and clear match the loaded
                        // annotations on entry.
                        OnDrawingChanged();
                    } else {
                        // Leaving drawing mode flattens image and strokes into one bitmap in the
                        // zoomable view, then hides and deselects every drawing control.
                        Bitmap bmOverlay = ImageUtils.mergeBitmaps(mTouchImageView.getDrawingCache(),
                                mDrawingView.getDrawingCache());

                        mTouchImageView.setImageBitmap(bmOverlay);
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

                // Shape selection buttons
                mOvalButton.setOnClickListener(v -> setShapeSelected(v, DrawingView.SHAPE_OVAL));
                // Each shape button makes its own shape active and is the only button left
                // selected.
                mRectButton.setOnClickListener(v -> setShapeSelected(v, DrawingView.SHAPE_RECT));
                mArrowButton.setOnClickListener(v -> setShapeSelected(v, DrawingView.SHAPE_ARROW));
                mLineButton.setOnClickListener(v -> setShapeSelected(v, DrawingView.SHAPE_LINE));

                // Listen to drawing view changes
                mDrawingView.setDrawingViewListener(this);
                // Lets onRecreateSVG and onCancelSVGError react to SVG load problems.
                mDrawingView.setSVGErrorListener(this);

                mClearButton.setOnClickListener(v -> {
                    // Asks for confirmation before anything is cleared.
                    clearAnnotations();
                });

                mUndoButton.setOnClickListener(v -> {
                    mDrawingView.undo();
                });

                mRedoButton.setOnClickListener(v -> {
                    mDrawingView.redo();
                });

                // Load saved annotations
                PropertyProblemMediaTableHelper propertyProblemMediaHelper = new PropertyProblemMediaTableHelper();
                // A null result means nothing is stored, so mHasExistingAnnotations stays false.
                String svg = propertyProblemMediaHelper.getAnnotations(mPropertyProblemImageId);
                if (svg != null) {
                    setSVG(svg);
                }

                // Kept unchanged so that finish() can tell whether the caption was edited.
                mOriginalCaptionText = propertyProblemMediaHelper.getCaption(mPropertyProblemImageId);
                mCaptionEditText.setText(mOriginalCaptionText);

                if (getIntent().getBooleanExtra(EXTRA_ANNOTATE_MODE_ON, false)) {
                    // performClick runs the toggle listener above, so drawing mode is entered
                    // through the same path as a user tap.
                    annotateButton.performClick();
                } else {
                    // Otherwise the image is shown with the stored annotations merged in.
                    onAnnotateView();
                }

                // Runs after the mode choice and overrides it. Both views are disabled, while
                // DrawingView is made visible so that its annotations still show.
                if (mReadOnlyMode) {
                    // Do not respond on user clicks
                    mTouchImageView.setEnabled(false);
                    mDrawingView.setEnabled(false);

                    // Hide all editing buttons
                    mDrawingView.setVisibility(View.VISIBLE);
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

                    // Replace caption edit with text view
                    if (mOriginalCaptionText != null && mOriginalCaptionText.length() > 0) {
                        // The read-only text view replaces the edit box only for a non-empty
                        // caption. An empty caption leaves the edit box as already set.
                        mCaptionEditText.setVisibility(View.INVISIBLE);
                        captionTextView.setText(mOriginalCaptionText);
                        captionTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Annotations are not allowed
                annotateButton.setVisibility(View.GONE);
            }
        }
    }

    // Show mTouchImageView with drawing view annotations applied
    private void onAnnotateView() {
        // Makes the zoomable view interactive and hides DrawingView, so the merged bitmap below is
        // the only thing shown.
        mTouchImageView.setEnabled(true);
        mDrawingView.setEnabled(false);
        mDrawingView.setVisibility(View.INVISIBLE);

        mTouchImageView.setVisibility(View.VISIBLE);

        mDrawingView.setDrawingCacheEnabled(true);
        mTouchImageView.setDrawingCacheEnabled(true);

        Drawable drawable = mTouchImageView.getDrawable();
        // Assumes the image loaded from the file URI is a BitmapDrawable.
        Bitmap baseBitmap = ((BitmapDrawable) drawable).getBitmap();

        // Merge base and annotations
        SVG svg = mDrawingView.getParsedSVG();
        if (svg != null) {
            // Renders the parsed SVG to a Picture, converts it to a bitmap and merges it over the
            // base image. Without an SVG the base bitmap is set again unchanged.
            Bitmap annotationBitmap = ImageUtils.convertPictureDrawableToBitmap(new PictureDrawable(svg.renderToPicture()));

            Bitmap mergedBitmap = ImageUtils.mergeBitmaps(baseBitmap, annotationBitmap);

            mTouchImageView.setImageBitmap(mergedBitmap);
        } else {
            mTouchImageView.setImageBitmap(baseBitmap);
        }
    }

    // Loads existing annotations into mDrawingView
    private void setSVG(final String svg) {
        mDrawingView.setSVG(svg);
        // Marks the stored annotations so that a later clear counts as a change in finish() and so
        // that rotation asks first.
        mHasExistingAnnotations = true;
    }

    // Mark shape button as selected and disable previous selection
    private void setShapeSelected(final View shapeButtonView, final int shape) {
        // Tells DrawingView the shape first, then deselects every button, so exactly one button
        // stays selected.
        mDrawingView.setShapeToDraw(shape);

        disableAllShapesButtons();
        shapeButtonView.setSelected(true);
    }

    /**
     * Does nothing when no view has the given id.
     */
    private void setShapeSelected(final int shapeButtonViewId, final int shape) {
        View buttonView = findViewById(shapeButtonViewId);
        if (buttonView != null) {
            setShapeSelected(buttonView, shape);
        }
    }

    // Disables all shape buttons
    private void disableAllShapesButtons() {
        mOvalButton.setSelected(false);
        mRectButton.setSelected(false);
        mArrowButton.setSelected(false);
        mLineButton.setSelected(false);
    }

    // Returns id of selected shape button or -1 if none selected
    private int getSelectedShapeButtonId() {
        // Checks the buttons in the order oval, rect, arrow, line, and returns the first selected
        // one.
        View buttonView = null;
        if (mOvalButton.isSelected())
            buttonView = mOvalButton;
        else if (mRectButton.isSelected())
            buttonView = mRectButton;
        else if (mArrowButton.isSelected())
            buttonView = mArrowButton;
        else if (mLineButton.isSelected())
            buttonView = mLineButton;

        return (buttonView == null ? -1 : buttonView.getId());
    }

    @OnClick(R.id.color_picker_button)
    public void startColorPickerDialog(View v) {
        Intent intent = new Intent(this, ColorPickerDialogActivity.class);
        // The result comes back in onActivityResult under REQUEST_COLOR_PICKER.
        startActivityForResult(intent, REQUEST_COLOR_PICKER);
    }

    private void applyBrushColor() {
        // Keeps the swatch button and the actual brush color in step.
        mColorPickerImageButton.setImageDrawable(new ColorDrawable(mBrushColor));
        mDrawingView.setBrushColor(mBrushColor);
    }

    @Override
    public void finish() {
        // Read-only mode never saves annotations or the caption. The rotation update below still
        // runs.
        if (mDrawingView != null && !mReadOnlyMode) {
            String svg = mDrawingView.getSVG();
            String caption = mCaptionEditText.getText().toString();

            // Saves when there are pending strokes, when saved annotations were cleared (the SVG
            // is now null), or when the caption differs. A null original caption counts as an
            // empty one.
            boolean annotationsChanged = (mDrawingView.hasAnnotationsToDraw() ||
                    (mHasExistingAnnotations && svg == null) ||
                    !caption.equals(mOriginalCaptionText == null ? "" : mOriginalCaptionText));

            // Save annotations if any
            if (annotationsChanged && mPropertyProblemImageId != null) {
                ContentValues values = new ContentValues();
                // A null SVG is stored as is, which erases the saved annotations after a clear.
                values.put("annotations", svg);
                values.put("caption", caption);

                // Queued through AsyncResourceManager against the property_problem_media row with
                // this id.
                AsyncResourceManager.getInstance().update("property_problem_media",
                        mPropertyProblemImageId, values);
            }
        }

        // A full turn returns the angle to 0, so four clockwise rotations record nothing.
        if (mImageRotateDegrees != 0f) {
            Log.d(TAG, "imageRotateDegrees: " + mImageRotateDegrees);

            if (mImageRotateDegrees != 0f) {
                // Update property item media entry
                ContentValues values = new ContentValues();
                values.put("filename", mImageFilename);
                // The entry is updated with the same filename, because the rotated file kept its
                // name.
                values.put("media_type", "image/jpeg");

                AsyncResourceManager.getInstance().update("property_item_media",
                        mPropertyItemImageId, values);
            }
        }

        // Runs after both saves so that they are queued before the activity closes.
        super.finish();
    }

    private void setDrawingViewSize() {
        Log.d(TAG, "setDrawingViewSize()");

        // Fit DrawingView size to mTouchImageView scaled image size
        int imageW = (int) mTouchImageView.getImageWidth();
        int imageH = (int) mTouchImageView.getImageHeight();
        Log.d(TAG, "Image dimensions: " + imageW + ", " + imageH);

        ViewGroup.LayoutParams layoutParams = mDrawingView.getLayoutParams();
        layoutParams.width = imageW;
        layoutParams.height = imageH;

        // The new width and height take effect only after this layout request.
        mDrawingView.requestLayout();

        // Set actual source image dimensions
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the header to read the original pixel size, without allocating the bitmap.
        o.inJustDecodeBounds = true;
        File imageFile = ImageUtils.getImageOrMediaFile(mImageFilename);
        if (imageFile.exists()) {
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);
        }

        int imageOriginalHeight = o.outHeight, imageOriginalWidth = o.outWidth;
        // DrawingView receives both the displayed size and the source size, presumably to map
        // between the two coordinate spaces.
        mDrawingView.setImageHeight(imageOriginalHeight);
        mDrawingView.setImageWidth(imageOriginalWidth);
    }

    @Override
    public void OnDrawingChanged() {
        // Undo is shown only while strokes remain to draw.
        if (mDrawingView.hasAnnotationsToDraw()) {
            mUndoButton.setVisibility(View.VISIBLE);
            mClearButton.setVisibility(View.VISIBLE);

        } else {
            mUndoButton.setVisibility(View.GONE);
            mClearButton.setVisibility(View.VISIBLE);
        }

        if (mDrawingView.hasAnnotationsToRedo()) mRedoButton.setVisibility(View.VISIBLE);
        else mRedoButton.setVisibility(View.GONE);

        // This last check decides the final visibility of the clear button and overrides both
        // settings made above.
        if (mDrawingView.hasAnnotationsToClear()) mClearButton.setVisibility(View.VISIBLE);
        else mClearButton.setVisibility(View.GONE);
    }

    private void clearAnnotations() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.clear_annotations));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.clear_annotations_confirm_message));

        // Setting Icon to Dialog
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        // On pressing OK button
        alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // Only the positive button clears. Cancel just dismisses the dialog.
            mDrawingView.clear();
        });

        // On pressing cancel button
        alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        // Showing Alert Message
        alertDialog.show();
    }

    private void confirmAnnotationsLostOnRotateIfNeeded(final float degree) {
        // When there are no saved annotations, the last clause always holds. So the rotation
        // happens without a dialog exactly when nothing is saved and no strokes are pending.
        if (!mHasExistingAnnotations && !mDrawingView.hasAnnotationsToDraw() &&
                (!mHasExistingAnnotations || mDrawingView.getSVG() != null)) {
            float fromDegree = mImageRotateDegrees;
            mImageRotateDegrees += degree;
            rotate(fromDegree, mImageRotateDegrees);
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_rotate_annotated_image);
        adb.setMessage(R.string.message_rotate_annotated_image);
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        // Confirming clears the drawing and writes null annotations straight away rather than
        // waiting for finish(), and then rotates. Cancel has no listener, so the image stays as it
        // was.
        adb.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Clear all annotations
            mDrawingView.clear();
            mHasExistingAnnotations = false;

            // Update property problem media entry to have empty annotations
            ContentValues values = new ContentValues();
            values.put("annotations", (String) null);
            AsyncResourceManager.getInstance().update("property_problem_media",
                    mPropertyProblemImageId, values);

            float fromDegree = mImageRotateDegrees;
            mImageRotateDegrees += degree;
            rotate(fromDegree, mImageRotateDegrees);
        });
        adb.setNegativeButton(R.string.cancel, null);
        adb.show();
    }

    /**
     * Rotates the file on disk by toDegree - fromDegree, which is always +90 or -90 here, and then
     * reloads it into the view.
     */
    private void rotate(final float fromDegree, final float toDegree) {
        Log.d(TAG, "rotate(), fromDegree: " + fromDegree + ", toDegree: " + toDegree);

        File imageFile = ImageUtils.getImageOrMediaFile(mImageFilename);
        boolean isCacheFile = Utility.cacheFileExists(mImageFilename);

        // A cached image is copied to the temp directory, removed from the cache, rotated there
        // and copied back. If the copy throws, the error is only logged and the rotation continues
        // on the original file.
        if (isCacheFile) {
            // Move cache file to the temp directory before rotating it
            File tempFile = new File(ImageUtils.getImageTempFileDirectory(), mImageFilename);
            try {
                Utility.copyFile(imageFile, tempFile);

                // Delete cache file on image rotate
                boolean deleted = imageFile.delete();
                if (!deleted) {
                    Log.e(TAG, "Cannot delete cache file on image rotate: " + imageFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "Delete cache file on image rotate: " + imageFile.getAbsolutePath());
                }

                imageFile = tempFile;
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }

        ImageUtils.rotateBitmap(imageFile.getAbsolutePath(), toDegree - fromDegree);

        if (isCacheFile) {
            // Copy rotated image back to cache directory
            ImageUtils.copyFileToCacheDir(imageFile);
        }

        // Clearing the URI first forces ImageView to reload, because setting the same URI again
        // would be ignored.
        mTouchImageView.setImageURI(null);
        mTouchImageView.setImageURI(Uri.parse(imageFile.getAbsolutePath()));

        if (mPropertyProblemImageId != null) {
            // Only screens with annotations have a DrawingView that must follow the new image
            // size.
            setDrawingViewSize();
        }

        // Normalization happens after the delta is used. Example: 270 + 90 = 360 becomes 0, and 0
        // - 90 = -90 becomes 270.
        if (mImageRotateDegrees == 360f) {
            mImageRotateDegrees = 0f;
        }

        if (mImageRotateDegrees == -90f) {
            mImageRotateDegrees = 270f;
        }
    }

    @Override
    public void onRecreateSVG() {
        // Clear incorrect SVG and force user to recreate it
        mDrawingView.clear();
        finish();
    }

    @Override
    public void onCancelSVGError() {
        // Closes without touching the drawing. finish() still decides whether anything is saved.
        finish();
    }
}
