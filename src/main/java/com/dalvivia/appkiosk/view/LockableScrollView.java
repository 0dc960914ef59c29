/*
 * A ScrollView whose touch handling is switched by one flag. setScrollable decides whether it
 * scrolls on touches and whether it takes gestures away from its children.
 */
package com.dalvivia.appkiosk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that ignores touch while locked, so a zoomed WebView inside it gets the pan.
 */
public class LockableScrollView extends ScrollView {

    /**
     * Starts true, so the view behaves as a plain ScrollView until it is locked.
     */
    private boolean mScrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked it returns false without calling super, so the scroll position stays put
        // and the event goes back to the parent.
        return mScrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, returning false lets every touch pass through to the child views
        // unchanged.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }
}
