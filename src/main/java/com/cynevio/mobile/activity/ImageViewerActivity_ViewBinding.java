/*
 * Connects an ImageViewerActivity to its layout: each annotated view is looked up and stored in
 * the activity's fields, the colour picker button forwards clicks to startColorPickerDialog, and
 * the brush colour gets its initial red value. Binding relies on the layout already existing under
 * the source view, and any missing or mistyped view aborts with an exception naming the field.
 * unbind clears the fields and the listener, and calling it twice throws.
 */
package com.cynevio.mobile.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.DrawingView;
import com.ortiz.touch.TouchImageView;

public class ImageViewerActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which is how a repeated unbind is detected.
   */
  private ImageViewerActivity target;

  /**
   * The one view with a listener attached, remembered so unbind can clear that listener.
   */
  private View colorPickerButtonView;

  @UiThread
  public ImageViewerActivity_ViewBinding(ImageViewerActivity target) {
    // Defaults the search root to the decor view, which holds the content only after the activity
    // has set its layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImageViewerActivity_ViewBinding(final ImageViewerActivity target, View source) {
    this.target = target;

    View view;
    // Fetched once and reused for the field and the listener; the message lists both bindings for
    // the error raised when the id is absent.
    view = Utils.findRequiredView(source, R.id.color_picker_button, "field 'mColorPickerImageButton' and method 'startColorPickerDialog'");
    // Fails if the view under this id is not an ImageButton.
    target.mColorPickerImageButton = Utils.castView(view, R.id.color_picker_button, "field 'mColorPickerImageButton'", ImageButton.class);
    colorPickerButtonView = view;
    // Repeated clicks in quick succession are ignored by the debouncing listener, so one tap opens
    // one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startColorPickerDialog(p0);
      }
    });
    // The remaining lookups combine find and type check; none relies on another having run first.
    target.mTouchImageView = Utils.findRequiredViewAsType(source, R.id.touch_image_view, "field 'mTouchImageView'", TouchImageView.class);
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.done_button, "field 'doneButton'", Button.class);
    target.mOvalButton = Utils.findRequiredViewAsType(source, R.id.oval_button, "field 'mOvalButton'", ImageButton.class);
    target.mRectButton = Utils.findRequiredViewAsType(source, R.id.rect_button, "field 'mRectButton'", ImageButton.class);
    target.mArrowButton = Utils.findRequiredViewAsType(source, R.id.arrow_button, "field 'mArrowButton'", ImageButton.class);
    target.mLineButton = Utils.findRequiredViewAsType(source, R.id.line_button, "field 'mLineButton'", ImageButton.class);
    target.mCaptionEditText = Utils.findRequiredViewAsType(source, R.id.caption_edittext, "field 'mCaptionEditText'", EditText.class);
    target.mClearButton = Utils.findRequiredViewAsType(source, R.id.clear_button, "field 'mClearButton'", Button.class);
    target.mUndoButton = Utils.findRequiredViewAsType(source, R.id.undo_button, "field 'mUndoButton'", Button.class);
    target.mRotateClockwiseButton = Utils.findRequiredViewAsType(source, R.id.rotate_clockwise_button, "field 'mRotateClockwiseButton'", ImageButton.class);
    target.mRotateCounterclockwiseButton = Utils.findRequiredViewAsType(source, R.id.rotate_counterclockwise_button, "field 'mRotateCounterclockwiseButton'", ImageButton.class);
    target.annotateButton = Utils.findRequiredViewAsType(source, R.id.annotate_button, "field 'annotateButton'", ImageButton.class);
    target.mDrawingView = Utils.findRequiredViewAsType(source, R.id.drawing_view, "field 'mDrawingView'", DrawingView.class);
    target.mRedoButton = Utils.findRequiredViewAsType(source, R.id.redo_button, "field 'mRedoButton'", Button.class);
    target.captionTextView = Utils.findRequiredViewAsType(source, R.id.caption_textview, "field 'captionTextView'", TextView.class);
    // Sets a plain int, not a view: the initial brush colour comes from the red colour resource
    // via the source's context.
    target.mBrushColor = ContextCompat.getColor(source.getContext(), R.color.red);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clearing this.target before the field resets means a second call hits the exception instead
    // of repeating work.
    ImageViewerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field becomes null, so code in the activity that runs after unbind must not
    // touch these views.
    target.mColorPickerImageButton = null;
    target.mTouchImageView = null;
    target.doneButton = null;
    target.mOvalButton = null;
    target.mRectButton = null;
    target.mArrowButton = null;
    target.mLineButton = null;
    target.mCaptionEditText = null;
    target.mClearButton = null;
    target.mUndoButton = null;
    target.mRotateClockwiseButton = null;
    target.mRotateCounterclockwiseButton = null;
    target.annotateButton = null;
    target.mDrawingView = null;
    target.mRedoButton = null;
    target.captionTextView = null;

    // Removing the listener releases the activity it captured; the view reference is then dropped
    // too.
    colorPickerButtonView.setOnClickListener(null);
    colorPickerButtonView = null;
  }
}
