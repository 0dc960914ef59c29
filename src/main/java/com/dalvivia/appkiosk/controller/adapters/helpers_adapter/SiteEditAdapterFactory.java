/*
 * Builds the site-edit adapter for a category, looked up by id in CategoriesDataManager, and
 * attaches a drag helper to the given RecyclerView. Showcase categories get a
 * SiteEditSCRecyclerViewAdapter; others get a plain SiteEditRecyclerViewAdapter. Both are wrapped
 * in ItemTouchHelperSiteEdit, so drags reach that adapter. setCallback has to be called before
 * factoryMetod, because the callback is handed to the adapter when it is built.
 */
package com.dalvivia.appkiosk.controller.adapters.helpers_adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.dalvivia.appkiosk.controller.adapters.SiteEditRecyclerViewAdapter;
import com.dalvivia.appkiosk.controller.adapters.SiteEditSCRecyclerViewAdapter;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

public class SiteEditAdapterFactory {

    /**
     * Stays null unless setCallback runs. An adapter built before then receives null.
     */
    protected SimpleCompletionBlock callback;

    /**
     * Records the showcase flag from the last lookup that found a category. It is false before any
     * lookup.
     */
    private boolean isShowcase;

    public void setCallback(SimpleCompletionBlock callback) {
        this.callback = callback;
    }

    @Nullable
    public SiteEditRecyclerViewAdapter factoryMetod(Context context, RecyclerView recyclerView, String categoryId) {
        CategoryObject co = CategoriesDataManager.getInstance().getCategory(categoryId);
        // An unknown id returns null before anything is attached, so isShowcase keeps its earlier
        // value.
        if (co == null) return null;
        isShowcase = co.isShowcase();
        SiteEditRecyclerViewAdapter adapter;
        if (co.isShowcase()) {
            adapter = new SiteEditSCRecyclerViewAdapter(context, categoryId, callback);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperSiteEdit(adapter));
            // The helper's callback is bound to this exact adapter instance, so drags are reported
            // to the adapter that is returned.
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            adapter = new SiteEditRecyclerViewAdapter(context, categoryId, callback);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperSiteEdit(adapter));
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        return adapter;
    }

    public boolean isShowcase() {
        return isShowcase;
    }
}
