/*
 * Drag-only ItemTouchHelper callback for CategoryEditRecyclerViewAdapter; swiping is turned off.
 * Only category rows whose holder reports checked can be dragged, up or down. A drag goes to the
 * adapter's onItemMove unless its target is position 0. The adapter is put in edit mode while a
 * row is selected and taken out of it when the helper goes idle.
 */
package com.dalvivia.appkiosk.controller.adapters.helpers_adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.dalvivia.appkiosk.controller.adapters.CategoryEditRecyclerViewAdapter;

public class ItemTouchHelperCategoryEdit extends ItemTouchHelper.SimpleCallback {

    private CategoryEditRecyclerViewAdapter rAdapter;
    public static final int DRAG_FLAGS = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

    public ItemTouchHelperCategoryEdit(CategoryEditRecyclerViewAdapter adapter) {
        // Swipe directions are 0. getMovementFlags below decides per holder, so these constructor
        // flags only serve as defaults.
        super(DRAG_FLAGS, 0);
        rAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        boolean isCat = viewHolder instanceof CategoryEditRecyclerViewAdapter.ViewHolderCategory;
        if (isCat) {
            if (((CategoryEditRecyclerViewAdapter.ViewHolderCategory) viewHolder).isChecked()) {
                return makeMovementFlags(DRAG_FLAGS, 0);
            } else {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int targetPosition = target.getAdapterPosition();
        // Position 0 never receives a dragged row, and a target of NO_POSITION (-1) is skipped
        // too. True is returned whether or not the move was forwarded.
        if (targetPosition > 0) {
            rAdapter.onItemMove(source.getAdapterPosition(), targetPosition);
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, such as dragging, turns edit mode on. Dropping the row returns to
        // ACTION_STATE_IDLE and turns it off. The super call keeps the base selection handling.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            rAdapter.setEditMode(true);
        } else {
            rAdapter.setEditMode(false);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
