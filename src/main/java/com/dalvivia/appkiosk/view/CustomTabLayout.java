/*
 * On tablets, after each layout, chooses between fixed centered tabs and scrollable tabs,
 * depending on whether all tabs fit the available width. onLayout triggers configTabLayaut, which
 * adds up the tab views' widths and switches the mode and left padding. prevTabCount stores the
 * tab count from the last check, so a change in count forces a recheck even when the layout itself
 * did not change.
 */
package com.dalvivia.appkiosk.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomTabLayout extends TabLayout {

    /**
     * Half of the tab_layout_plus_height dimension, used as the left padding in fixed mode.
     */
    private final int TAB_LAYOUT_PLUS_HEIGHT;
    /**
     * Extra width added for each tab when estimating whether all tabs fit.
     */
    private final int DELTA_PADDING;
    private boolean isTablet;
    private int prevTabCount;

    public CustomTabLayout(Context context) {
        super(context);
        TAB_LAYOUT_PLUS_HEIGHT = getResources().getDimensionPixelSize(R.dimen.tab_layout_plus_height) / 2;

        DELTA_PADDING = getResources().getDimensionPixelSize(R.dimen.delta_padding);
        isTablet = HelperUtils.isTablet();
    }

    public CustomTabLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        TAB_LAYOUT_PLUS_HEIGHT = getResources().getDimensionPixelSize(R.dimen.tab_layout_plus_height) / 2;

        DELTA_PADDING = getResources().getDimensionPixelSize(R.dimen.delta_padding);
        isTablet = HelperUtils.isTablet();
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TAB_LAYOUT_PLUS_HEIGHT = getResources().getDimensionPixelSize(R.dimen.tab_layout_plus_height) / 2;

        DELTA_PADDING = getResources().getDimensionPixelSize(R.dimen.delta_padding);
        isTablet = HelperUtils.isTablet();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The parent lays out first so that the tab widths read in configTabLayaut are current.
        super.onLayout(changed, l, t, r, b);

        if(isTablet && (changed || prevTabCount != getTabCount()))
            configTabLayaut();

    }

    private void configTabLayaut()
    {
        List<Integer> widths = new ArrayList<>();

        for (int i = 0; i < getTabCount(); i++) {
            // The first child is the tab strip, and its children are the individual tab views.
            View customView = ((ViewGroup)getChildAt(0)).getChildAt(i);
            widths.add(customView.getWidth() + DELTA_PADDING);
        }

        int width = getWidth();
        // Example: three tabs of 100 px with DELTA_PADDING 8 need 324 px, so a 400 px layout gets
        // fixed, centered tabs, while a 300 px one switches to scrolling with no padding.
        if(width > sum(widths))
        {
            setTabMode(MODE_FIXED);
            setTabGravity(TabLayout.GRAVITY_CENTER);
            setPadding(TAB_LAYOUT_PLUS_HEIGHT, 0, 0,0);
        }
        else
        {
            setTabMode(MODE_SCROLLABLE);
            setPadding(0, 0, 0,0);
        }
        prevTabCount = getTabCount();
    }

    private int sum(List<Integer> widths)
    {
        int sum = 0;
        for (Integer i:widths)
            sum +=i;
        return sum;
    }
}
