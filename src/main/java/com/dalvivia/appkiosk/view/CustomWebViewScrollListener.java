/*
 * Slides a root container vertically with the finger during touch scrolling, by at most the
 * toolbar's height. scrollModeChanged must first be called with SCROLL_STATE_TOUCH_SCROLL and the
 * starting touch position, or onTouch does nothing. onTouch then moves the container by each
 * finger delta and keeps its translation between minus the toolbar height and zero.
 */
package com.dalvivia.appkiosk.view;

import android.view.View;

public class CustomWebViewScrollListener {

    public static final int SCROLL_STATE_TOUCH_SCROLL = 0;
    public static final int SCROLL_STATE_NO_TOUCH_SCROLL = 1;
    private View mainContainer;
    private View toolbar;
    private int scrollMode = SCROLL_STATE_NO_TOUCH_SCROLL;
    private int prevTouch = 0;

    public CustomWebViewScrollListener(View rootView, View toolbar)
    {
        this.mainContainer = rootView;
        this.toolbar = toolbar;
    }

    public void scrollModeChanged(int scrollMode, int verticalTouchPos)
    {
        // Only entering touch scroll resets the reference position; any other mode just stops the
        // movement.
        if(scrollMode == SCROLL_STATE_TOUCH_SCROLL)
            prevTouch = verticalTouchPos;

        this.scrollMode = scrollMode;
    }

    public synchronized boolean onTouch(int newTouchY)
    {
        if(scrollMode  == SCROLL_STATE_TOUCH_SCROLL && prevTouch != newTouchY)
        {
            int toolBarHeight = toolbar.getHeight();
            // Example: with a 56 px toolbar, a current translation of -20 and a previous touch of
            // 300, a new touch of 270 gives -50; a new touch of 250 gives -70, which is clamped to
            // -56.
            int translationBy = newTouchY - prevTouch;
            int onScreenPosition = (int) mainContainer.getTranslationY();
            int curentPos = translationBy + onScreenPosition;

            int maxTop = 0;
            int maxBottom = -toolBarHeight;

            if(curentPos < maxBottom )
                curentPos = maxBottom;

            if(curentPos > maxTop)
                curentPos = maxTop;

            if(curentPos > onScreenPosition)
            {
                if(curentPos - onScreenPosition > toolBarHeight) {
                    curentPos = onScreenPosition + toolBarHeight;
                }
            }
            else
            {
                if(onScreenPosition - curentPos > toolBarHeight) {
                    curentPos = onScreenPosition - toolBarHeight;
                }
            }

            mainContainer.setTranslationY(curentPos);

            prevTouch = newTouchY;
        }

        // Always returns false, leaving the touch event unconsumed.
        return false;
    }
}
