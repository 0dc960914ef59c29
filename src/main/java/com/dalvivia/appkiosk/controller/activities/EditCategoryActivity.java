package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.CategoryEditRecyclerViewAdapter;
import com.dalvivia.appkiosk.controller.adapters.helpers_adapter.ItemTouchHelperCategoryEdit;
import com.dalvivia.appkiosk.model.utils.Analytics;

/**
 * Shows, hides and reorders the categories; a tap on one edits its sites. On closing, a change is
 * sent to the server and reported to MainActivity by the result code.
 */
public class EditCategoryActivity extends BaseNavigationBarActivity {

    /**
     * MainActivity redraws its tabs and refreshes the feed on this result code.
     */
    public static final int CODE_CATEGORIES_CHANGED = 171717;
    private static final int REQUEST_EDIT_SITE = 5555;

    private CategoryEditRecyclerViewAdapter mAdapter;
    private boolean mChanged;

    public static Intent instantiate(Context context) {
        Analytics.getInstance().sendScreen(Analytics.Screens.SCREEN_EDIT_CATEGORY);
        return new Intent(context, EditCategoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_category);
        setupNavigationBar();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_edit_category);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CategoryEditRecyclerViewAdapter(this);
        mAdapter.setSelectionHandler(categoryId ->
                startActivityForResult(EditSiteActivity.instantiate(this, categoryId), REQUEST_EDIT_SITE));
        // Both a checkbox change and a drag move rows.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                mChanged = true;
            }
        });
        recyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(new ItemTouchHelperCategoryEdit(mAdapter)).attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_SITE && resultCode == EditSiteActivity.CODE_SITES_CHANGED) {
            mChanged = true;
            // site counters of the rows
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void finish() {
        if (mChanged) {
            mAdapter.reorderServer();
            setResult(CODE_CATEGORIES_CHANGED);
        }
        super.finish();
    }
}
