/*
 * Stand-in for the TouchImageView library view (com.ortiz.touch), which is not served here (not
 * on Maven Central): an ImageView that shows its image fitted and centred like FIT_CENTER and,
 * while enabled, zooms with a pinch or a double tap and pans a zoomed image by dragging.
 * getImageWidth()/getImageHeight() give the size the image is drawn at (fitted size x zoom).
 */
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private Matrix mMatrix;
    private float mZoom = MIN_ZOOM;
    // Position of the image's top-left corner in view coordinates.
    private float mTransX;
    private float mTransY;
    private boolean mCentered = true;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private float mLastTouchX;
    private float mLastTouchY;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // A double tap zooms in steps (DoubleTapListener); the detector's own double-tap-and-drag
        // zoom would act on the same taps.
        mScaleDetector.setQuickScaleEnabled(false);
        mGestureDetector = new GestureDetector(context, new DoubleTapListener());
        updateMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The image is always placed through the matrix (fit-centre times zoom), so any other
        // scale type, from XML or code, is replaced by MATRIX.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        onNewImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        onNewImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        onNewImage();
    }

    private void onNewImage() {
        // ImageView's constructor sets an XML src before init() has run.
        if (mMatrix != null) {
            resetZoom();
        }
    }

    /**
     * Returns to the fitted, centred image (zoom 1).
     */
    public void resetZoom() {
        mZoom = MIN_ZOOM;
        mCentered = true;
        updateMatrix();
    }

    /**
     * @return the width the image is drawn at: its fit-centre width times the zoom
     */
    public float getImageWidth() {
        return getFittedWidth() * mZoom;
    }

    /**
     * @return the height the image is drawn at: its fit-centre height times the zoom
     */
    public float getImageHeight() {
        return getFittedHeight() * mZoom;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fitted size follows the view, so the image is centred again at the current zoom.
        mCentered = true;
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event, 0);
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Keep dragging with a finger that is still down.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == mActivePointerId) {
                    startDrag(event, upIndex == 0 ? 1 : 0);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mActivePointerId);
                if (index >= 0 && !mScaleDetector.isInProgress()) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    panBy(x - mLastTouchX, y - mLastTouchY);
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }

        if (mZoom > MIN_ZOOM && getParent() != null) {
            // A zoomed image keeps the gesture instead of letting a scrolling parent take it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void startDrag(MotionEvent event, int pointerIndex) {
        mActivePointerId = event.getPointerId(pointerIndex);
        mLastTouchX = event.getX(pointerIndex);
        mLastTouchY = event.getY(pointerIndex);
    }

    private void panBy(float dx, float dy) {
        mCentered = false;
        mTransX += dx;
        mTransY += dy;
        updateMatrix();
    }

    /**
     * Multiplies the zoom by factor (kept within MIN_ZOOM..MAX_ZOOM), keeping the image point
     * under (focusX, focusY) in place.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom * factor));
        float applied = newZoom / mZoom;
        mZoom = newZoom;
        if (!mCentered || applied != 1f) {
            mCentered = false;
            mTransX = focusX - (focusX - mTransX) * applied;
            mTransY = focusY - (focusY - mTransY) * applied;
        }
        updateMatrix();
    }

    private float getFitScale() {
        Drawable drawable = getDrawable();
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewW <= 0 || viewH <= 0) {
            return 0f;
        }
        int imageW = drawable.getIntrinsicWidth();
        int imageH = drawable.getIntrinsicHeight();
        if (imageW <= 0 || imageH <= 0) {
            // No intrinsic size (e.g. a colour): ImageView stretches it over the view.
            return 1f;
        }
        return Math.min((float) viewW / imageW, (float) viewH / imageH);
    }

    private float getFittedWidth() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return 0f;
        }
        int imageW = drawable.getIntrinsicWidth();
        return imageW > 0 ? imageW * getFitScale() : Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float getFittedHeight() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return 0f;
        }
        int imageH = drawable.getIntrinsicHeight();
        return imageH > 0 ? imageH * getFitScale() : Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    /**
     * Applies zoom and position to the image matrix. Along an axis where the image is smaller
     * than the view it is centred; where it is larger it may not leave a gap at either edge.
     */
    private void updateMatrix() {
        if (mMatrix == null) {
            return;
        }
        float viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        float imageW = getImageWidth();
        float imageH = getImageHeight();

        mTransX = clampTranslation(mTransX, viewW, imageW);
        mTransY = clampTranslation(mTransY, viewH, imageH);

        mMatrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float scale = getFitScale() * mZoom;
            mMatrix.setScale(scale, scale);
        } else {
            mMatrix.setScale(mZoom, mZoom);
        }
        mMatrix.postTranslate(mTransX, mTransY);
        setImageMatrix(mMatrix);
    }

    private float clampTranslation(float trans, float viewSize, float imageSize) {
        if (mCentered || imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f;
        }
        return Math.max(viewSize - imageSize, Math.min(0f, trans));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop());
            return true;
        }
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mZoom > MIN_ZOOM) {
                resetZoom();
            } else {
                zoomBy(DOUBLE_TAP_ZOOM, e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
            }
            return true;
        }
    }
}
