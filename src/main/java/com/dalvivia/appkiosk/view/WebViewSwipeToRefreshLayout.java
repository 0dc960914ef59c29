/*
 * A SwipeRefreshLayout that reports a touch event as consumed when the superclass handler throws
 * on it. canChildScrollUp always returns true, so the layout treats its child as able to scroll up
 * and does not begin the pull-to-refresh gesture. isActionBarShowing judges toolbar visibility
 * from the parent container's vertical translation.
 */
package com.dalvivia.appkiosk.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dalvivia.appkiosk.R;

public class WebViewSwipeToRefreshLayout extends SwipeRefreshLayout {

    private CanChildScrollUpCallback mCanChildScrollUpCallback;
    private float lastX, lastY;

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    public WebViewSwipeToRefreshLayout(Context context) {
        super(context);
    }

    public WebViewSwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
       return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any exception from the superclass touch handling is swallowed and the event is counted
        // as handled.
        try {
            return super.onTouchEvent(ev);
        } catch(Exception e) {
            return true;
        }
    }

    public boolean isActionBarShowing() {
        ViewGroup mainContainer = (ViewGroup)getParent();
        if(mainContainer != null) {
            Toolbar toolbar = (Toolbar) mainContainer.findViewById(R.id.toolbar);
            // True when the parent holds no toolbar or its translation truncates to zero; for
            // example -0.6 becomes 0 and counts as showing, while -40 does not.
            return (toolbar == null || (int)mainContainer.getTranslationY() == 0);
        }
        // A view with no parent is treated as having its toolbar showing.
        return true;
    }

    @Override
    public boolean canChildScrollUp() {
        return true;
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        mCanChildScrollUpCallback = canChildScrollUpCallback;
    }
}
