/*
 * Shows the open tabs on phones as a swipeable pager and sends the user back into a tab's web or
 * wall-post screen. instantiate picks this activity or the tablet one and passes an optional tab
 * id. onCreate connects the pager adapter's select, close and empty-state callbacks to this
 * activity. The OpenTabsManager singleton is the shared store for counts, page positions and the
 * last opened tab. Closing tabs shows a snackbar whose undo asks the adapter to restore. Back
 * reopens the tab the screen was launched from when that id still resolves, and otherwise uses the
 * default back action.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.OpenTabsPagerAdapter;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.TabHelper;

public class OpenedTabsActivity extends BaseNavigationBarActivity {

    /**
     * Intent extra key for the launching tab's id; the tablet activity uses the same string, so
     * the extra set by instantiate is read by whichever class is started.
     */
    private static final String BUNDLE_TAB_ID = "kBUNDLE_TAB_ID";

    private OpenTabsPagerAdapter mTabsAdapter;
    /**
     * Id of the tab this screen was opened from. A null or empty value makes onBackPressed use the
     * default behaviour. It stays empty if onCreate skips the pager setup.
     */
    private String mPrevTabId = "";
    private TextView mTextViewCountOpenTabs;
    private MenuItem mMenuDeleteAllItem;
    private View mEmptyBlockView;

    /**
     * Passes an empty tab id, so back from the opened screen falls through to the default back
     * action.
     */
    public static Intent instantiate(Activity activity) {
        return instantiate(activity, "");
    }

    public static Intent instantiate(Activity activity, String tabId) {
        // The screen hit is sent when the intent is built, not when the activity appears.
        Analytics.getInstance().sendScreen("Opened tabs screen");
        // On tablets the grid activity is started instead; it reads the same extra key.
        Class clazz = HelperUtils.isTablet() ? OpenedTabsTabletActivity.class : OpenedTabsActivity.class;
        Intent intent = new Intent(activity, clazz);
        intent.putExtra(BUNDLE_TAB_ID, tabId);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart, so it runs again each time the screen becomes visible.
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBarColor();
        setContentView(R.layout.activity_opened_tabs);
        setupNavigationBar();
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setHomeAsUpIndicator(R.drawable.ic_kiosk);
        }
        mEmptyBlockView = findViewById(R.id.empty_back);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // If either view is missing, the whole pager setup and the read of mPrevTabId are skipped
        // and mTabsAdapter stays null. The null checks in restoreOpenTab, onDestroy and close-all
        // depend on that.
        if (viewPager != null && mEmptyBlockView != null) {
            mTabsAdapter = new OpenTabsPagerAdapter(getSupportFragmentManager());
            mTabsAdapter.setEventEmptyTabsListener(this::onIsEmptyTabs);
            mTabsAdapter.setSelectTabListener(new OpenTabsPagerAdapter.SelectTabListener() {
                @Override
                public void onSelectTab(String tabId) {
                    onSelectWebTab(tabId);
                }

                @Override
                public void onSelectVkWallTab(String tabId, String categoryId) {
                    onSelectVkTab(tabId, categoryId);
                }
            });
            mTabsAdapter.setClosedTabListener(this::onMessageClosedTab);
            // Sets the starting empty-state visibility from the adapter; later changes come
            // through onIsEmptyTabs.
            mEmptyBlockView.setVisibility(mTabsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            viewPager.setAdapter(mTabsAdapter);
            // Posted so the refresh runs on a later pass of the main thread, after this setup has
            // finished.
            viewPager.post(mTabsAdapter::notifyDataSetChanged);
            // Keeps up to four pages on each side of the current one alive instead of recreating
            // them.
            viewPager.setOffscreenPageLimit(4);
            // Lets neighbouring pages draw into the pager's padding; the dimension below is the
            // gap between pages.
            viewPager.setClipToPadding(false);
            float pageMargin = getResources().getDimension(R.dimen.openedtab_pager_side_padding);
            viewPager.setPageMargin((int) pageMargin);
            setupTabPosition(viewPager);
            mPrevTabId = getIntent().getStringExtra(BUNDLE_TAB_ID);
        }
    }

    private void setupStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_status_bar_open_tab));
        }
    }

    /**
     * Shows the page of the last opened tab. If the manager has no such tab (position -1), it asks
     * for index count, one past the end, which the pager clamps to the last page. With no stored
     * id, the pager stays on page 0.
     */
    private void setupTabPosition(ViewPager viewPager) {
        String lastOpenTabId = OpenTabsManager.getInstance().getLastOpenTabId();
        if (lastOpenTabId != null && !lastOpenTabId.isEmpty()) {
            int position = OpenTabsManager.getInstance().getTabPosition(lastOpenTabId);
            if (position == -1) {
                viewPager.setCurrentItem(mTabsAdapter.getCount());
            } else {
                viewPager.setCurrentItem(position);
            }
        }
    }

    /**
     * Adapter callback after a tab is closed. Null parts become empty strings so
     * showDeleteSnackbar can call isEmpty on them.
     */
    private void onMessageClosedTab(String source, String title) {
        Analytics.getInstance().sendEvent("Opened tabs screen", "Remove_open_tab");
        showDeleteSnackbar(source == null ? "" : source, title == null ? "" : title);
    }

    public void showDeleteSnackbar(String source, String title) {
        // Example: source "News" and title "Budget" give "News: Budget"; an empty title gives just
        // "News".
        String shTitle = source + (title.isEmpty() ? "" : ": " + title);
        // The undo action goes through restoreOpenTab to the adapter, which decides what gets
        // restored.
        final Snackbar snackbar = Snackbar.make(getRootView(), String.format("%s %s", getString(R.string.msg_close_tab), shTitle), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.msg_snack_bar_undo), this::restoreOpenTab)
                .setActionTextColor(ContextCompat.getColor(this, R.color.snack_bar_undo));
        snackbar.show();
    }

    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    private void restoreOpenTab(View view) {
        if (mTabsAdapter != null) {
            mTabsAdapter.restoreOpenTab();
        }
    }

    /**
     * Records the tab as last opened, so setupTabPosition lands on it next time. It then finishes
     * so this list is not left under the web screen.
     */
    private void onSelectWebTab(String tabId) {
        WebObject web = new WebObject(OpenTabsManager.getInstance().getOpenTab(tabId));
        OpenTabsManager.getInstance().setLastOpenTabId(tabId);
        startActivity(WebViewActivity.instantiate(this, web));
        Analytics.getInstance().sendEvent("Opened tabs screen", "Pressing the tab open");
        finish();
    }

    /**
     * Same flow for wall-post tabs, which need the category id as well as the tab id.
     */
    private void onSelectVkTab(String tabId, String categoryId) {
        OpenTabsManager.getInstance().setLastOpenTabId(tabId);
        startActivity(VkWallPostActivity.instantiate(this, tabId, categoryId));
        Analytics.getInstance().sendEvent("Opened tabs screen", "Pressing the tab open");
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_open_tabs, menu);
        MenuItem item = menu.findItem(R.id.item_open_tabs);
        // The open-tabs item uses a custom action view holding the count badge. Tapping it acts
        // like back.
        final View notifCount = item.getActionView();
        mTextViewCountOpenTabs = (TextView) notifCount.findViewById(R.id.text_view_count_tabs);
        updateTextCountOpenTabs();
        notifCount.setOnClickListener(v -> {
            Analytics.getInstance().sendEvent("Opened tabs screen", "Pressed icon open tabs TABS");
            onBackPressed();
        });
        mMenuDeleteAllItem = menu.findItem(R.id.item_close_all_tabs);
        // Close-all starts enabled only when the manager holds open tabs; onIsEmptyTabs keeps it
        // in step afterwards.
        mMenuDeleteAllItem.setEnabled(!OpenTabsManager.getInstance().getOpenedTabs().isEmpty());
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
    public void onBackPressed() {
        // Tries to return to the launching tab. The stored id is first looked up as a tab id, then
        // as an original object id. A non-empty category means a wall post, opened by its original
        // object id; otherwise a web view opens. If nothing is found, the default back action
        // runs.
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
                // Sets the feed flag before finishing; the home action does the same.
                TabHelper.setNeedShowFeed(true);
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mTabsAdapter != null) {
            // Releases the adapter before the base class tears down the activity.
            mTabsAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home clears the tabs queue, flags the feed to show, and closes this screen.
                TabHelper.clearTabsQueue();
                Analytics.getInstance().sendEvent("Opened tabs screen", "Clicking item back in showcase");
                TabHelper.setNeedShowFeed(true);
                finish();
                break;
            case R.id.item_close_all_tabs:
                // When there is no adapter, nothing is removed, but the badge below is still
                // refreshed from the manager.
                if (mTabsAdapter != null) {
                    Analytics.getInstance().sendEvent("Opened tabs screen", "Remove_all_tabs");
                    mTabsAdapter.removeAllTabs();
                    mTabsAdapter.notifyDataSetChanged();
                    TabHelper.clearTabsQueue();
                    showDeleteAllSnackbar();
                }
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

    public void showDeleteAllSnackbar() {
        final Snackbar snackbar = Snackbar.make(getRootView(), getString(R.string.msg_close_all_open_tabs), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.msg_snack_bar_undo), this::restoreOpenTab)
                .setActionTextColor(ContextCompat.getColor(this, R.color.snack_bar_undo));
        snackbar.show();
    }

    /**
     * Adapter callback when the list becomes empty or non-empty. It syncs the empty block, the
     * close-all item and the badge. The menu item is null until onCreateOptionsMenu has run.
     */
    public void onIsEmptyTabs(boolean isEmpty) {
        if (mEmptyBlockView != null) {
            mEmptyBlockView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        if (mMenuDeleteAllItem != null) {
            mMenuDeleteAllItem.setEnabled(!isEmpty);
        }
        updateTextCountOpenTabs();
    }

    @Override
    protected void onPause() {
        // Applies the fade animations to whatever transition is pausing this screen, such as
        // opening a tab or finishing.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        super.onPause();
    }
}
