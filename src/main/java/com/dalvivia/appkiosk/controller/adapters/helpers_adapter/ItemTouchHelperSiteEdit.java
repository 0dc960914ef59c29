/*
 * Lets checked site rows of a SiteEditRecyclerViewAdapter be reordered by dragging up or down,
 * with no swipe. Unchecked rows and other holder types return 0 flags and cannot move. Accepted
 * drags call the adapter's onItemMove with source and target positions, but a target at position 0
 * is ignored. Edit mode on the adapter follows the helper's selection state.
 */
package com.dalvivia.appkiosk.controller.adapters.helpers_adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.dalvivia.appkiosk.controller.adapters.SiteEditRecyclerViewAdapter;

public class ItemTouchHelperSiteEdit extends ItemTouchHelper.SimpleCallback {

    private SiteEditRecyclerViewAdapter rAdapter;
    public static final int DRAG_FLAGS = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

    public ItemTouchHelperSiteEdit(SiteEditRecyclerViewAdapter adapter) {
        super(DRAG_FLAGS, 0);
        rAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        boolean isSite = viewHolder instanceof SiteEditRecyclerViewAdapter.ViewHolderSite;
        if (isSite) {
            if (((SiteEditRecyclerViewAdapter.ViewHolderSite) viewHolder).isChecked()) {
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
        // Moves whose target is position 0 or NO_POSITION are not passed on, yet true is still
        // returned.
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
        // Edit mode stays on from pickup until the helper reports idle after the drop.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            rAdapter.setEditMode(true);
        } else {
            rAdapter.setEditMode(false);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
