/*
 * Dismisses an activity by dragging its content. A ViewDragHelper captures the first child, and
 * DragCallback keeps it on one axis and one side of its rest position, recording the distance in
 * mOffset, which onLayout reuses and the listener receives as fractions. On release the callback
 * settles the child either back to zero or a full layout size away, and computeScroll drives that
 * settling frame by frame. Once the helper goes idle with the child fully off screen, the hosting
 * activity finishes.
 */
package com.dalvivia.appkiosk.controller.activities.swipe;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child that can be pulled towards the drag edge. Released past FINISH_ANCHOR of the
 * way (or flung that way) it leaves the screen and the activity finishes; otherwise it springs
 * back. DragEdge names the edge the content leaves through: BOTTOM is a pull down.
 */
public class SwipeBackLayout extends ViewGroup {

    public enum DragEdge {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public interface SwipeBackListener {
        /**
         * @param fractionAnchor offset relative to the finish anchor, 0..1
         * @param fractionScreen offset relative to the whole layout, 0..1
         */
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);
    }

    private static final float FINISH_ANCHOR = 0.25f;
    private static final float FLING_VELOCITY = 2000f;

    private final ViewDragHelper mDragHelper;
    private DragEdge mDragEdge = DragEdge.BOTTOM;
    private boolean mEnablePullToBack = true;
    private SwipeBackListener mListener;
    private View mTarget;
    private int mOffset;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setDragEdge(DragEdge dragEdge) {
        mDragEdge = dragEdge;
    }

    public void setEnablePullToBack(boolean enable) {
        mEnablePullToBack = enable;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        mListener = listener;
    }

    private boolean isVertical() {
        return mDragEdge == DragEdge.TOP || mDragEdge == DragEdge.BOTTOM;
    }

    /**
     * +1 when the content leaves towards the right or bottom, -1 otherwise.
     */
    private int direction() {
        return mDragEdge == DragEdge.RIGHT || mDragEdge == DragEdge.BOTTOM ? 1 : -1;
    }

    private int dragRange() {
        return isVertical() ? getHeight() : getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the first child takes part: it is picked again on every measure and sized exactly
        // to the layout, while other children are neither measured nor laid out.
        mTarget = getChildCount() > 0 ? getChildAt(0) : null;
        if (mTarget != null) {
            mTarget.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTarget != null) {
            // mOffset is a distance, so direction() puts the sign back: with RIGHT and mOffset 300
            // the child is laid out at left 300, and with LEFT at -300, so a layout pass during a
            // drag does not snap it home.
            int dx = isVertical() ? 0 : mOffset * direction();
            int dy = isVertical() ? mOffset * direction() : 0;
            mTarget.layout(dx, dy, dx + getWidth(), dy + getHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The gesture is followed even while pulling is off (tryCaptureView refuses then): the photo
        // turns it off for 100 ms at each touch, and a pull must still be caught once it is back on.
        try {
            return mDragHelper.shouldInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index out of range on some multi-touch sequences
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Returning true claims every event of the gesture so the helper sees its moves and
            // release; an exception from the helper drops just that event.
            mDragHelper.processTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling steps the animation begun by settleCapturedViewAt and stays true until
        // the child arrives, so each frame asks for another.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void finishActivity() {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.finish();
            // Called after finish so the window plays no exit animation of its own, since the
            // content has already slid off by the time this runs.
            activity.overridePendingTransition(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mEnablePullToBack && child == mTarget;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A nonzero range only on the drag axis tells the helper which direction of movement
            // may start a capture.
            return isVertical() ? 0 : getWidth();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return isVertical() ? getHeight() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return isVertical() ? 0 : clamp(left);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return isVertical() ? clamp(top) : 0;
        }

        private int clamp(int position) {
            // Keeps the child between its rest position and one full range on the leaving side:
            // with LEFT and width 1000, a left of -1200 becomes -1000 and a left of 50 becomes 0.
            return direction() > 0 ? Math.max(0, Math.min(position, dragRange()))
                    : Math.min(0, Math.max(position, -dragRange()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mOffset = Math.abs(isVertical() ? top : left);
            int range = dragRange();
            if (mListener != null && range > 0) {
                // With height 1600 the anchor is 400 px, so an offset of 300 gives fractionAnchor
                // 0.75 and fractionScreen 0.1875. The range check avoids dividing by zero before
                // layout.
                float fractionAnchor = Math.min(1f, mOffset / (range * FINISH_ANCHOR));
                float fractionScreen = Math.min(1f, (float) mOffset / range);
                mListener.onViewPositionChanged(fractionAnchor, fractionScreen);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float velocity = (isVertical() ? yvel : xvel) * direction();
            // Either test sends the content out: offset 300 of 1600 at 1000 px/s springs back,
            // while offset 500, or any offset flung faster than 2000 px/s towards the edge, goes
            // out. A fling against the edge is negative after the sign flip and never counts.
            boolean back = mOffset >= dragRange() * FINISH_ANCHOR || velocity > FLING_VELOCITY;
            int end = back ? dragRange() * direction() : 0;
            if (mDragHelper.settleCapturedViewAt(isVertical() ? 0 : end, isVertical() ? end : 0)) {
                ViewCompat.postInvalidateOnAnimation(SwipeBackLayout.this);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // mOffset > 0 stops a zero-size layout, where 0 >= 0, from finishing; only a settle
            // that ends a full range away finishes, because a spring-back ends at 0.
            if (state == ViewDragHelper.STATE_IDLE && mOffset > 0 && mOffset >= dragRange()) {
                finishActivity();
            }
        }
    }
}
