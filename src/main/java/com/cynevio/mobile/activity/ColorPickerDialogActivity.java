/*
 * Shows five colour swatches and returns the tapped colour to the caller. onCreate binds the views
 * and colour resources, then paints each swatch with a ColorDrawable. A click reads the colour
 * back from the tapped view's background, returns it with RESULT_OK and finishes.
 */
package com.cynevio.mobile.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynevio.mobile.R;

public class ColorPickerDialogActivity extends AppCompatActivity {

    public static final String RES_PICKED_COLOR = "res_picked_color";

    @BindColor(R.color.red)
    int redId;
    @BindColor(R.color.yellow)
    int yellowId;
    @BindColor(R.color.green)
    int greenId;
    @BindColor(R.color.white)
    int whiteId;
    @BindColor(R.color.blue)
    int blueId;

    @BindView(R.id.color0View)
    View colorRedView;
    @BindView(R.id.color1View)
    View colorYellowView;
    @BindView(R.id.color2View)
    View colorGreenView;
    @BindView(R.id.colorWhiteView)
    View colorWhiteView;
    @BindView(R.id.color4View)
    View colorBlueView;

    /**
     * The returned value is whatever colour the background holds, so it follows initViewsColors
     * rather than the clicked view id. A background that is not a ColorDrawable ends the activity
     * with RESULT_CANCELED and no data.
     */
    @OnClick({R.id.color0View, R.id.color1View, R.id.color2View, R.id.colorWhiteView, R.id.color4View})
    public void pickColor(View colorView) {
        Drawable drawable = colorView.getBackground();

        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();

            Intent result = new Intent();
            // Stored as an int ARGB colour, the form ColorDrawable.getColor returns.
            result.putExtra(RES_PICKED_COLOR, color);

            setResult(RESULT_OK, result);
            finish();
            return;
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_picker_dialog);
        // Binding must come before initViewsColors, since the view and colour fields are unset
        // until then.
        ButterKnife.bind(this);

        initViewsColors();
    }

    private void initViewsColors() {
        setColorToView(colorRedView, redId);
        setColorToView(colorYellowView, yellowId);
        setColorToView(colorGreenView, greenId);
        setColorToView(colorWhiteView, whiteId);
        setColorToView(colorBlueView, blueId);
    }

    private void setColorToView(View view, int color) {
        ColorDrawable drawable = new ColorDrawable(color);

        // setBackground exists only from API 16, so older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

}
