/*
 * Sets item offsets in a RecyclerView whose adapter must be a CategoryRecyclerViewAdapter. Only
 * positions below that adapter's getSiteAndNotEnoughCount get margins, and every later item gets
 * zero offsets. Each item's column is its position modulo rowItemCount. The horizontal margin is
 * split across the columns, and only the first row gets topMargin.
 */
package com.dalvivia.appkiosk.controller.adapters.helpers_adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalvivia.appkiosk.controller.adapters.CategoryRecyclerViewAdapter;

public class GridMarginDecorator extends RecyclerView.ItemDecoration {

    private int rowItemCount = 0;
    private int margin = 0;
    private int topMargin = 0;

    /**
     * rowItemCount must be above zero, since it is used as a divisor for every grid position.
     */
    public GridMarginDecorator(int margin, int topMargin, int rowItemCount) {
        this.margin = margin;
        this.topMargin = topMargin;
        this.rowItemCount = rowItemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        CategoryRecyclerViewAdapter adapter = (CategoryRecyclerViewAdapter) recyclerView.getAdapter();
        int position = recyclerView.getChildAdapterPosition(view);
        int gridCount = adapter.getSiteAndNotEnoughCount();
        if (position < gridCount) {
            // Spread the horizontal margin evenly between the columns of a row
            int column = position % rowItemCount;
            // The margin is multiplied before dividing, so integer rounding stays small. With
            // margin 30 and 3 columns, column 0 gets left 30 and right 10, column 1 gets 20 and
            // 20, and column 2 gets 10 and 30. Each gap between cells adds up to 30, the same as
            // the outer edges.
            outRect.left = margin - column * margin / rowItemCount;
            outRect.right = (column + 1) * margin / rowItemCount;
            boolean isTop = position < rowItemCount;
            if (isTop) {
                outRect.top = topMargin;
            } else {
                outRect.top = 0;
            }
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

}
