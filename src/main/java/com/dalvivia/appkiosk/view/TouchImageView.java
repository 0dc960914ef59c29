/*
 * Keeps one Matrix that maps the drawable into the view. fitImage rebuilds it as a centred fit,
 * zoomBy scales it and scroll gestures shift it. mZoom tracks the total scale over the fit,
 * clamped to 1..4, and fixTranslation runs after each scale or pan to keep the image centred or
 * edge to edge. onTouchEvent feeds every event to both detectors, which do the actual work, then
 * tells the optional listener.
 */
package com.dalvivia.appkiosk.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch and double-tap zoom. The image is fitted to the view at zoom 1 and can be
 * zoomed up to MAX_ZOOM and panned while zoomed. A single tap is a click.
 */
public class TouchImageView extends ImageView {

    /**
     * Called for every touch event the view gets, whether or not the image moved.
     */
    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private Matrix mMatrix;
    /**
     * Scale relative to the fitted image; the checks against MIN_ZOOM below mean "zoomed in".
     */
    private float mZoom = MIN_ZOOM;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OnTouchImageViewListener mListener;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMatrix = new Matrix();
        // With MATRIX, ImageView draws with the matrix passed to setImageMatrix instead of fitting
        // the image itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor covers only the step since the last event, such as 1.05; zoomBy
                // multiplies it into mZoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once no second tap follows, so a double tap zooms without also
                // clicking.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: when zoomed it goes back to the fit, and at the fit it
                // zooms 2.5 times about the tapped point.
                if (mZoom > MIN_ZOOM) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom > MIN_ZOOM) {
                    // Distances are the previous position minus the current one, so they are
                    // negated to make the image follow the finger.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    fixTranslation();
                    setImageMatrix(mMatrix);
                }
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mListener = listener;
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    /**
     * Zoom relative to the fitted image, about the view's centre. 1 shows the whole image.
     */
    public void setZoom(float zoom) {
        // Resetting first makes the zoom absolute: setZoom(2) at zoom 3 gives 2, not 6.
        fitImage();
        zoomBy(zoom, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The constructor of ImageView may get here before the fields are set.
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits to the new size but keeps the zoom level; the pan goes back to the centre.
        setZoom(mZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed the pan belongs to this view, not to a pager or a swipe layout above it.
        if (mZoom > MIN_ZOOM && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mListener != null) {
            mListener.onMove();
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    private void fitImage() {
        mZoom = MIN_ZOOM;
        Drawable drawable = getDrawable();
        // With no drawable, no laid-out size or no intrinsic size (a ColorDrawable reports -1),
        // the identity matrix is used.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            mMatrix.reset();
        } else {
            // CENTER scales uniformly to fit and centres the image. For example, 200x100 in a
            // 400x400 view is scaled by 2 and moved 100 down.
            mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the total rather than the step, then recomputes the step: at zoom 3 a factor of 2
        // gives 4, so the step applied is 4/3.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;
        // Scaling about the focus keeps that point of the image under the fingers.
        mMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps a smaller image centred and a larger one covering the view edge to edge.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // mapRect gives where the image now lies in view coordinates.
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(fixOffset(rect.left, rect.right, getWidth()), fixOffset(rect.top, rect.bottom, getHeight()));
    }

    /**
     * Returns the shift along one axis. An image from 0 to 200 in a 400 view moves 100 to centre.
     * One from 100 to 600 moves -100 to touch the start edge, and one from -300 to 200 moves 200
     * to reach the end edge.
     */
    private static float fixOffset(float start, float end, float size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
