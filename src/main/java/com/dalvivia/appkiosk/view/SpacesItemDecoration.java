/*
 * Adds top spacing above the first topViewCount items of a RecyclerView and no offsets elsewhere.
 */
package com.dalvivia.appkiosk.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private final int COUNT;

    public SpacesItemDecoration(int space, int topViewCount) {
        this.space = space;
        this.COUNT =  topViewCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {


        // Example: with a count of 2, adapter positions 0 and 1 get space on top and position 2
        // onward gets none. A view with no adapter position reports -1, which also falls below any
        // non-negative count.
        if(parent.getChildAdapterPosition(view) < COUNT)
        {
            outRect.top = space;
            outRect.bottom = 0;

        }
        else
            outRect.set(0, 0, 0, 0);
    }
}
