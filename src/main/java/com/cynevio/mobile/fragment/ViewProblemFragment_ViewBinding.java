/*
 * Binds the views of a ViewProblemFragment layout to the fragment's fields and routes their clicks
 * to the fragment's handlers. The constructor looks up each required view in the source view and
 * casts it where the field has a narrower type. Clickable views get a debouncing listener that
 * calls redirectClick, and the photo also gets a long-click listener that calls redirectLongClick.
 * Every view that receives a listener is kept in a private field so unbind can detach it. unbind
 * may run only once per binding: it clears the fragment's fields, removes the listeners and throws
 * on a second call.
 */
package com.cynevio.mobile.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cynevio.mobile.R;

public class ViewProblemFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound. unbind sets it to null, which is how a repeated unbind is detected.
   */
  private ViewProblemFragment target;

  /**
   * Each numbered view field holds a view that received a listener, so that unbind can remove it.
   * This one is the photo, which has both a click and a long-click listener.
   */
  private View view2131231038;

  private View view2131230817;

  private View view2131230834;

  private View view2131230828;

  private View view2131230824;

  private View view2131230826;

  private View view2131230821;

  private View view2131230818;

  /**
   * Must run on the UI thread. findRequiredView throws if the source lacks a view, using the
   * description string to name the field or method that needed it, so a layout missing any of
   * these views fails at bind time.
   */
  @UiThread
  public ViewProblemFragment_ViewBinding(final ViewProblemFragment target, View source) {
    this.target = target;

    View view;
    // The photo is both a field and a listener target, so it is looked up once, cast for the field
    // and kept uncast for the listeners.
    view = Utils.findRequiredView(source, R.id.photo, "field 'mPhoto', method 'redirectClick', and method 'redirectLongClick'");
    target.mPhoto = Utils.castView(view, R.id.photo, "field 'mPhoto'", ImageView.class);
    view2131231038 = view;
    // The debouncing listener ignores clicks that arrive while an earlier click is still being
    // handled, so a fast double tap reaches redirectClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
    // The boolean from redirectLongClick is passed through and tells Android whether the long
    // press was consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.redirectLongClick(p0);
      }
    });
    // Kept as a plain View, so no cast and no type check.
    target.mVideoIndicator = Utils.findRequiredView(source, R.id.video_indicator, "field 'mVideoIndicator'");
    target.mMiniGalleryContainerRV = Utils.findRequiredViewAsType(source, R.id.mini_gallery_container, "field 'mMiniGalleryContainerRV'", RecyclerView.class);
    target.mPhotoTools = Utils.findRequiredViewAsType(source, R.id.photo_tools, "field 'mPhotoTools'", LinearLayout.class);
    // The add-annotation button is stored as a plain View, but it still gets a click listener.
    view = Utils.findRequiredView(source, R.id.btn_add_annotation, "field 'mAddAnnotation' and method 'redirectClick'");
    target.mAddAnnotation = view;
    view2131230817 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
    target.mConcern = Utils.findRequiredViewAsType(source, R.id.text_concern, "field 'mConcern'", TextView.class);
    target.mLocation = Utils.findRequiredViewAsType(source, R.id.text_concern_location, "field 'mLocation'", TextView.class);
    target.mAdditionalInfo = Utils.findRequiredViewAsType(source, R.id.text_additional_info, "field 'mAdditionalInfo'", TextView.class);
    target.mImplication = Utils.findRequiredViewAsType(source, R.id.text_implication, "field 'mImplication'", TextView.class);
    target.mSuggestedAction = Utils.findRequiredViewAsType(source, R.id.text_suggested_action, "field 'mSuggestedAction'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_remove_photo, "field 'mRemovePhotoOrVideo' and method 'redirectClick'");
    target.mRemovePhotoOrVideo = Utils.castView(view, R.id.btn_remove_photo, "field 'mRemovePhotoOrVideo'", TextView.class);
    view2131230834 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_move_photo, "field 'mMovePhotoOrVideo' and method 'redirectClick'");
    target.mMovePhotoOrVideo = Utils.castView(view, R.id.btn_move_photo, "field 'mMovePhotoOrVideo'", TextView.class);
    view2131230828 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_change_location, "field 'mChangeConcernLocationButton' and method 'redirectClick'");
    target.mChangeConcernLocationButton = view;
    view2131230824 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_edit_concern, "field 'mAddConcern' and method 'redirectClick'");
    target.mAddConcern = Utils.castView(view, R.id.btn_edit_concern, "field 'mAddConcern'", TextView.class);
    view2131230826 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
    target.mAnnotation = Utils.findRequiredViewAsType(source, R.id.annotation_image_view, "field 'mAnnotation'", ImageView.class);
    target.mAnnotatedTextView = Utils.findRequiredViewAsType(source, R.id.annotated_text_view, "field 'mAnnotatedTextView'", TextView.class);
    target.mDetailsScrollView = Utils.findRequiredViewAsType(source, R.id.problem_scroll_view, "field 'mDetailsScrollView'", ScrollView.class);
    // The video and camera buttons have no fragment field; they are looked up only to attach the
    // click listener.
    view = Utils.findRequiredView(source, R.id.btn_add_video, "method 'redirectClick'");
    view2131230821 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_add_camera_photo, "method 'redirectClick'");
    view2131230818 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectClick(p0);
      }
    });
  }

  /**
   * Clears the target first, so a second call throws before anything else runs. The fields are
   * nulled so the fragment no longer holds the views. The listeners are removed because each
   * anonymous listener captures the fragment.
   */
  @Override
  @CallSuper
  public void unbind() {
    ViewProblemFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoto = null;
    target.mVideoIndicator = null;
    target.mMiniGalleryContainerRV = null;
    target.mPhotoTools = null;
    target.mAddAnnotation = null;
    target.mConcern = null;
    target.mLocation = null;
    target.mAdditionalInfo = null;
    target.mImplication = null;
    target.mSuggestedAction = null;
    target.mRemovePhotoOrVideo = null;
    target.mMovePhotoOrVideo = null;
    target.mChangeConcernLocationButton = null;
    target.mAddConcern = null;
    target.mAnnotation = null;
    target.mAnnotatedTextView = null;
    target.mDetailsScrollView = null;

    // The photo needs both listeners removed, unlike the other views, which only have a click
    // listener.
    view2131231038.setOnClickListener(null);
    view2131231038.setOnLongClickListener(null);
    view2131231038 = null;
    view2131230817.setOnClickListener(null);
    view2131230817 = null;
    view2131230834.setOnClickListener(null);
    view2131230834 = null;
    view2131230828.setOnClickListener(null);
    view2131230828 = null;
    view2131230824.setOnClickListener(null);
    view2131230824 = null;
    view2131230826.setOnClickListener(null);
    view2131230826 = null;
    view2131230821.setOnClickListener(null);
    view2131230821 = null;
    view2131230818.setOnClickListener(null);
    view2131230818 = null;
  }
}
