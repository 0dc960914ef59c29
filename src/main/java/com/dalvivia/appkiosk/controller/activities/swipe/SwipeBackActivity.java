/*
 * Makes an activity's content swipe-dismissable: both setContentView overloads put the content
 * inside one lazily built SwipeBackLayout and install that layout as the window's content, with
 * this activity as the layout's position listener.
 */
package com.dalvivia.appkiosk.controller.activities.swipe;

import android.view.View;
import android.view.ViewGroup;

import com.dalvivia.appkiosk.controller.activities.BaseNavigationBarActivity;

/**
 * Screen whose content sits in a SwipeBackLayout, so pulling it away closes the screen. Use a
 * translucent theme to see the screen below while pulling.
 */
public class SwipeBackActivity extends BaseNavigationBarActivity implements SwipeBackLayout.SwipeBackListener {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    public void setContentView(int layoutResID) {
        // The layout is passed as parent only so the inflated root gets layout params from it;
        // false keeps it unattached, because setContentView(View) adds it.
        setContentView(getLayoutInflater().inflate(layoutResID, getSwipeBackLayout(), false));
    }

    @Override
    public void setContentView(View view) {
        SwipeBackLayout layout = getSwipeBackLayout();
        // Clearing first means a second setContentView replaces the old content instead of adding
        // a second child, which the layout would neither measure nor place.
        layout.removeAllViews();
        layout.addView(view);
        super.setContentView(layout);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        if (mSwipeBackLayout == null) {
            mSwipeBackLayout = new SwipeBackLayout(this);
            mSwipeBackLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mSwipeBackLayout.setOnSwipeBackListener(this);
        }
        return mSwipeBackLayout;
    }

    public void setDragEdge(SwipeBackLayout.DragEdge dragEdge) {
        getSwipeBackLayout().setDragEdge(dragEdge);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
    }
}
