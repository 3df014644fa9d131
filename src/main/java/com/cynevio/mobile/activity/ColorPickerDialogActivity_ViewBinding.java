/*
 * Binds five colour views of a ColorPickerDialogActivity to its fields, sends each view's clicks
 * to the activity's pickColor, and loads five colour resources into its int fields. The
 * constructor does every lookup and listener setup at once. unbind undoes this: it nulls the
 * activity's view fields and detaches the listeners through the references kept here, and it may
 * run only once per binding.
 */
package com.cynevio.mobile.activity;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cynevio.mobile.R;

public class ColorPickerDialogActivity_ViewBinding implements Unbinder {
  private ColorPickerDialogActivity target;

  /**
   * These copies of the clicked views are kept apart from the target's fields because unbind nulls
   * those fields before it detaches the listeners.
   */
  private View colorRedClickView;
  private View colorYellowClickView;
  private View colorGreenClickView;
  private View colorWhiteClickView;
  private View colorBlueClickView;

  @UiThread
  public ColorPickerDialogActivity_ViewBinding(ColorPickerDialogActivity target) {
    // The window's decor view is the search root, so the whole activity layout is searched; the
    // content view must already be set or the lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ColorPickerDialogActivity_ViewBinding(final ColorPickerDialogActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent and puts this description in the message, so a
    // layout missing any of the five views fails here at bind time.
    view = Utils.findRequiredView(source, R.id.color0View, "field 'colorRedView' and method 'pickColor'");
    target.colorRedView = view;
    colorRedClickView = view;
    // A debouncing listener ignores further clicks until the main loop runs again, so a quick
    // double tap reaches pickColor once.
    view.setOnClickListener(new DebouncingOnClickListener() {
    @Override
        public void doClick(View p0) {target.pickColor(p0);}
    });
    view = Utils.findRequiredView(source, R.id.color1View, "field 'colorYellowView' and method 'pickColor'");
    target.colorYellowView = view;
    colorYellowClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
    @Override
        public void doClick(View p0) {target.pickColor(p0);}
    });
    view = Utils.findRequiredView(source, R.id.color2View, "field 'colorGreenView' and method 'pickColor'");
    target.colorGreenView = view;
    colorGreenClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
    @Override
        public void doClick(View p0) {target.pickColor(p0);}
    });
    view = Utils.findRequiredView(source, R.id.colorWhiteView, "field 'colorWhiteView' and method 'pickColor'");
    target.colorWhiteView = view;
    colorWhiteClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
    @Override
        public void doClick(View p0) {target.pickColor(p0);}
    });
    view = Utils.findRequiredView(source, R.id.color4View, "field 'colorBlueView' and method 'pickColor'");
    target.colorBlueView = view;
    colorBlueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
    @Override
        public void doClick(View p0) {target.pickColor(p0);}
    });

    // The colours are resolved against the source view's context and stored as colour ints through
    // ContextCompat, which works across API levels.
    Context context = source.getContext();
    target.redId = ContextCompat.getColor(context, R.color.red);
    target.yellowId = ContextCompat.getColor(context, R.color.yellow);
    target.greenId = ContextCompat.getColor(context, R.color.green);
    target.whiteId = ContextCompat.getColor(context, R.color.white);
    target.blueId = ContextCompat.getColor(context, R.color.blue);
  }

  @Override
  @CallSuper
  public void unbind() {
    ColorPickerDialogActivity target = this.target;
    // A second unbind throws here because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.colorRedView = null;
    target.colorYellowView = null;
    target.colorGreenView = null;
    target.colorWhiteView = null;
    target.colorBlueView = null;

    colorRedClickView.setOnClickListener(null);
    colorRedClickView = null;
    colorYellowClickView.setOnClickListener(null);
    colorYellowClickView = null;
    colorGreenClickView.setOnClickListener(null);
    colorGreenClickView = null;
    colorWhiteClickView.setOnClickListener(null);
    colorWhiteClickView = null;
    colorBlueClickView.setOnClickListener(null);
    colorBlueClickView = null;
  }
}
