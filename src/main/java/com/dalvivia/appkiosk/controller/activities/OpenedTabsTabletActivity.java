/*
 * Tablet version of the open-tabs screen. It shows tabs in a three-column grid and hands tab logic
 * to a presenter, through the view interface this class implements. The grid adapter's tab
 * listener is the presenter, which calls back into showWebViewActivity, onSelectVkTab,
 * onMessageClosedTab, notifyDataChanged, cfgDisabledDelAll and the empty-state methods. The badge
 * count is read straight from OpenTabsManager. Back navigation matches the phone screen but does
 * not set the feed flag, and home only finishes.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.OpenTabsTabletAdapter;
import com.dalvivia.appkiosk.controller.mvp.presenres.OpenedTabsTabletPresenter;
import com.dalvivia.appkiosk.controller.mvp.views.OpenedTabsTabletView;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.view.SpacesItemDecoration;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

public class OpenedTabsTabletActivity extends BaseNavigationBarActivity implements OpenedTabsTabletView {

    /**
     * Same key string as the phone activity, so the extra put by OpenedTabsActivity.instantiate is
     * found here.
     */
    private static final String BUNDLE_TAB_ID = "kBUNDLE_TAB_ID";

    /**
     * Created with the activity and attached to it in onCreate, before the adapter is given it as
     * listener.
     */
    private OpenedTabsTabletPresenter mPresenter = new OpenedTabsTabletPresenter();
    private OpenTabsTabletAdapter mAdapter;
    /**
     * Launching tab id from the intent; null or empty makes back use the default behaviour.
     */
    private String mPrevTabId = "";
    private TextView mTextViewCountOpenTabs;
    private MenuItem mItemMenuDeleteAll;
    private View mEmptyBack;

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opened_tablet_tabs);
        // Attaches this view before the presenter is handed to the adapter and before bindEmpty
        // runs.
        mPresenter.onCreate(this);
        setupNavigationBar();
        cfgSupportActionBar();
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_open_tabs);
        mEmptyBack = findViewById(R.id.empty_back);
        // Three columns; the decoration below is given the same span count of 3, and the two must
        // match.
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new OpenTabsTabletAdapter();
        mAdapter.setTabListener(mPresenter);
        rv.setAdapter(mAdapter);
        rv.addItemDecoration(new SpacesItemDecoration(getSpace(), 3));
        mPrevTabId = getIntent().getStringExtra(BUNDLE_TAB_ID);
        configuresViewMargin(rv);
        // Runs last, after mEmptyBack is assigned, because showEmptyBack and hideEmptyBack use
        // that field without a null check.
        mPresenter.bindEmpty();
    }

    public void cfgSupportActionBar() {
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setHomeAsUpIndicator(R.drawable.ic_kiosk);
        }
    }

    public int getSpace() {
        // Converts 48 dp to pixels; for example, a density of 2.0 gives 96 px between items.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
    }

    // Side margins: fixed in portrait, a fifth of the screen width in landscape
    private void configuresViewMargin(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int margin;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            margin = getResources().getDimensionPixelSize(R.dimen.lr_tabs_margin);
        } else {
            // Example: a landscape width of 2560 px gives a 512 px margin on each side.
            margin = (int) (displayMetrics.widthPixels * 0.2);
        }
        // Applied as left and right margins on the grid view; this is computed only in onCreate.
        ViewCustomizator.create(view).setLeftMargin(margin).setRightMargin(margin);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        super.onPause();
    }

    @Override
    public void onSelectVkTab(String tabId, String categoryId) {
        OpenTabsManager.getInstance().setLastOpenTabId(tabId);
        startActivity(VkWallPostActivity.instantiate(this, tabId, categoryId));
        Analytics.getInstance().sendEvent("Opened tabs screen", "Pressing the tab open");
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_open_tabs, menu);
        MenuItem item = menu.findItem(R.id.item_open_tabs);
        final View notifCount = item.getActionView();
        mTextViewCountOpenTabs = (TextView) notifCount.findViewById(R.id.text_view_count_tabs);
        updateTextCountOpenTabs();
        notifCount.setOnClickListener(this::onClickNotifCount);
        mItemMenuDeleteAll = menu.findItem(R.id.item_close_all_tabs);
        // The presenter decides whether close-all is enabled by calling cfgDisabledDelAll, so
        // mItemMenuDeleteAll must already be assigned here.
        mPresenter.cfgDisabledDelAll();
        forceMenuToShowIcons(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void updateTextCountOpenTabs() {
        if (mTextViewCountOpenTabs != null) {
            long count = OpenTabsManager.getInstance().getOpenedTabsCount();
            // Example: 0 shows an empty badge, 42 shows "42", 150 shows "+99".
            String text = count == 0 ? "" : count > 99 ? "+99" : String.valueOf(count);
            mTextViewCountOpenTabs.setText(text);
        }
    }

    @Override
    public void cfgDisabledDelAll(boolean notEmpty) {
        if (mItemMenuDeleteAll != null) {
            mItemMenuDeleteAll.setEnabled(notEmpty);
        }
    }

    public void onClickNotifCount(View v) {
        Analytics.getInstance().sendEvent("Opened tabs screen", "Pressed icon open tabs TABS");
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Same lookup as the phone screen: by tab id, then by original object id. Unlike the phone
        // screen, the feed flag is not set here.
        if (mPrevTabId != null && !mPrevTabId.isEmpty()) {
            OpenTabObject tabObj = OpenTabsManager.getInstance().getOpenTab(mPrevTabId);
            if (tabObj == null) {
                tabObj = OpenTabsManager.getInstance().getOpenTabByOriginalId(mPrevTabId);
            }
            if (tabObj != null) {
                if (!TextUtils.isEmpty(tabObj.getCategoryId())) {
                    startActivity(VkWallPostActivity.instantiate(this, tabObj.getOriginalObjectId(), tabObj.getCategoryId()));
                } else {
                    startActivity(WebViewActivity.instantiate(this, new WebObject(tabObj)));
                }
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onMessageClosedTab(String source, String title) {
        Analytics.getInstance().sendEvent("Opened tabs screen", "Remove_open_tab");
        showDeleteSnackbar(source == null ? "" : source, title == null ? "" : title);
        updateTextCountOpenTabs();
    }

    @Override
    public void showDeleteSnackbar(String source, String title) {
        String shTitle = source + (title.isEmpty() ? "" : ": " + title);
        final Snackbar snackbar = Snackbar.make(getRootView(), formatMsgDel(shTitle), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.msg_snack_bar_undo), mPresenter::restoreOpenTab)
                .setActionTextColor(ContextCompat.getColor(this, R.color.snack_bar_undo));
        snackbar.show();
    }

    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    public String formatMsgDel(String source) {
        return String.format("%s %s", getString(R.string.msg_close_tab), source);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showWebViewActivity(WebObject webObject) {
        startActivity(WebViewActivity.instantiate(this, webObject));
        Analytics.getInstance().sendEvent("Opened tabs screen", "Pressing the tab open");
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home only finishes. Unlike the phone screen, it does not clear the tabs queue or
                // set the feed flag.
                Analytics.getInstance().sendEvent("Opened tabs screen", "Clicking item back in showcase");
                finish();
                break;
            case R.id.item_close_all_tabs:
                Analytics.getInstance().sendEvent("Opened tabs screen", "Remove_all_tabs");
                // Order: remove all tabs, refresh the grid and badge, offer undo, then recheck the
                // empty state and the badge.
                mPresenter.removeAllTabs();
                notifyDataChanged();
                showDeleteAllSnackbar();
                mPresenter.bindEmpty();
                updateTextCountOpenTabs();
                break;
            case R.id.item_open_tabs:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void notifyDataChanged() {
        // mAdapter is set in onCreate, so this must not be called before then.
        mAdapter.notifyDataSetChanged();
        updateTextCountOpenTabs();
    }

    @Override
    public void showDeleteAllSnackbar() {
        final Snackbar snackbar = Snackbar.make(getRootView(), getString(R.string.msg_close_all_open_tabs), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.msg_snack_bar_undo), mPresenter::restoreOpenTab)
                .setActionTextColor(ContextCompat.getColor(this, R.color.snack_bar_undo));
        snackbar.show();
    }

    @Override
    public void showEmptyBack() {
        // mEmptyBack is assigned in onCreate before the presenter's first bindEmpty.
        mEmptyBack.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyBack() {
        mEmptyBack.setVisibility(View.GONE);
    }
}
