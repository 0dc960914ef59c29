package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.BookmarksAdapter;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.utils.Analytics;

/**
 * The bookmarks list. A tap opens the page (or the VK post); a swipe deletes, with undo.
 */
public class BookmarksActivity extends BaseNavigationBarActivity {

    private BookmarksAdapter mAdapter;
    private View mEmptyView;

    public static Intent instantiate(Context context) {
        Analytics.getInstance().sendScreen(Analytics.Screens.SCREEN_BOOKMARKS);
        return new Intent(context, BookmarksActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        setupNavigationBar();

        mEmptyView = findViewById(R.id.text_view_empty_bookmarks);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bookmarks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BookmarksAdapter(this);
        mAdapter.setSelectionHandler(new BookmarksAdapter.SelectionHandler() {
            @Override
            public void onSelectBookmark(String bookmarkId, String categId) {
                // VK posts are bookmarked under their feed id.
                startActivity(VkWallPostActivity.instantiate(BookmarksActivity.this, bookmarkId, categId));
            }

            @Override
            public void onSelectBookmark(WebObject bookmarkObject) {
                startActivity(WebViewActivity.instantiate(BookmarksActivity.this, bookmarkObject, true));
            }
        });
        mAdapter.setChangeCountHandler(this::showEmptyView);
        mAdapter.setRemoveHandler(this::onRemoveBookmark);
        recyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                mAdapter.remove(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);
        showEmptyView(mAdapter.getItemCount());
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    protected void onDestroy() {
        mAdapter.release();
        super.onDestroy();
    }

    private void showEmptyView(int count) {
        mEmptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The deletion reaches the server once the undo offer is gone.
     */
    private void onRemoveBookmark() {
        Analytics.getInstance().sendEvent(Analytics.Screens.SCREEN_BOOKMARKS, Analytics.Action.REMOVE_FROM_BOOKMARKS);
        mAdapter.notifyDataSetChanged();
        showEmptyView(mAdapter.getItemCount());
        Snackbar.make(findViewById(R.id.containerView), R.string.msg_bookmark_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.msg_snack_bar_undo, v -> {
                    mAdapter.restoreBookmark();
                    mAdapter.notifyDataSetChanged();
                    showEmptyView(mAdapter.getItemCount());
                })
                .setActionTextColor(ContextCompat.getColor(this, R.color.snack_bar_undo))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (event != DISMISS_EVENT_ACTION) {
                            mAdapter.deleteBookmarksServer();
                        }
                    }
                })
                .show();
    }
}
