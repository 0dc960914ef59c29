package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.dialog.AddNewSourceDialogFragment;
import com.dalvivia.appkiosk.controller.fragments.WebViewFragment;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.VideoEnabledWebChromeClient;

import java.util.List;

/**
 * The in-app browser: hosts the open tab's WebViewFragment (which brings its own toolbar) and
 * shows the open-tabs count and the overflow menu.
 */
public class WebViewActivity extends BaseNavigationBarActivity implements WebViewFragment.ActivityCallback {

    private static final String WEB_OBJECT_EXTRA = "kWebObject";
    private static final String REMOVE_TAB_AFTER_CLOSING_EXTRA = "kRemoveTabAfterClosing";
    private static final String IN_CATALOG_EXTRA = "kInCatalog";
    /**
     * Origin of the opening reveal, in the window's pixels.
     */
    public static final String REVEAL_X_EXTRA = "RevX";
    public static final String REVEAL_Y_EXTRA = "RevY";

    private WebViewFragment mFragment;
    private VideoEnabledWebChromeClient mWebChromeClient;
    private TextView mTvCountTabs;
    private MenuItem mAddPlusItem;

    /**
     * Reopens a tab; it stays open after this screen closes.
     */
    public static Intent instantiate(Context context, WebObject web) {
        return instantiate(context, web, false);
    }

    public static Intent instantiate(Context context, WebObject web, boolean removeTabAfterClosing) {
        return instantiate(context, web, removeTabAfterClosing, true);
    }

    /**
     * @param removeTabAfterClosing the tab is closed with this screen, unless the user leaves for
     *                              the tabs, bookmarks or kiosk
     * @param inCatalog             false for a page from outside the app's sites: the page can then
     *                              be added as a source (item_add_plus)
     */
    public static Intent instantiate(Context context, WebObject web, boolean removeTabAfterClosing, boolean inCatalog) {
        Analytics.getInstance().sendScreen(Analytics.Screens.WEBVIEW_SCREEN);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WEB_OBJECT_EXTRA, web);
        intent.putExtra(REMOVE_TAB_AFTER_CLOSING_EXTRA, removeTabAfterClosing);
        intent.putExtra(IN_CATALOG_EXTRA, inCatalog);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // After a recreation the retained fragment is already here; asking the manager again
        // would open another tab for an object id.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.containerView);
        if (current instanceof WebViewFragment) {
            mFragment = (WebViewFragment) current;
            mFragment.setActivityCallback(this);
            // The add-source dialog is recreated with the activity, but without its callback.
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(AddNewSourceDialogFragment.DIALOG);
            if (dialog instanceof AddNewSourceDialogFragment) {
                ((AddNewSourceDialogFragment) dialog).setCompletionBlock(this::onAddSourceCategories);
            }
            return;
        }
        WebObject web = (WebObject) getIntent().getSerializableExtra(WEB_OBJECT_EXTRA);
        if (web == null || web.getObjectId() == null) {
            finish();
            return;
        }
        mFragment = OpenTabsManager.getInstance().getWebViewFragment(web.getObjectId(), web.getUrl(), web.getSource(),
                getIntent().getBooleanExtra(REMOVE_TAB_AFTER_CLOSING_EXTRA, false));
        // Must precede the fragment's view, which takes its chrome client from here.
        mFragment.setActivityCallback(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.containerView, mFragment).commit();
        startReveal(findViewById(R.id.containerView));
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcast(findViewById(R.id.containerView));
    }

    private void startReveal(View root) {
        Intent intent = getIntent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || root == null || !intent.hasExtra(REVEAL_X_EXTRA)) {
            return;
        }
        int x = intent.getIntExtra(REVEAL_X_EXTRA, 0);
        int y = intent.getIntExtra(REVEAL_Y_EXTRA, 0);
        root.setVisibility(View.INVISIBLE);
        root.post(() -> {
            root.setVisibility(View.VISIBLE);
            if (root.isAttachedToWindow()) {
                float radius = (float) Math.hypot(Math.max(x, root.getWidth() - x), Math.max(y, root.getHeight() - y));
                ViewAnimationUtils.createCircularReveal(root, x, y, 0, radius).setDuration(400).start();
            }
        });
    }

    @Override
    public VideoEnabledWebChromeClient getWebChromeClient(View pFullScreenView, ViewGroup pVideoContainer, WebView pWebView,
                                                          WebViewFragment.ProgressLoadCallback progressLoadCallback) {
        mWebChromeClient = new VideoEnabledWebChromeClient(pFullScreenView, pVideoContainer, null, pWebView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressLoadCallback != null) {
                    progressLoadCallback.onProgressChanged(newProgress);
                }
            }
        };
        mWebChromeClient.setOnToggledFullscreen(this::onToggledFullscreen);
        return mWebChromeClient;
    }

    private void onToggledFullscreen(boolean fullscreen) {
        ActionBar actionBar = getSupportActionBar();
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        mAddPlusItem = menu.findItem(R.id.item_add_plus);
        mAddPlusItem.setVisible(!getIntent().getBooleanExtra(IN_CATALOG_EXTRA, true));
        View actionViewCountTabs = menu.findItem(R.id.item_open_tabs).getActionView();
        if (actionViewCountTabs != null) {
            mTvCountTabs = (TextView) actionViewCountTabs.findViewById(R.id.text_view_count_tabs);
            actionViewCountTabs.setOnClickListener(v -> onClickCountTabs());
        }
        View actionViewOverflow = menu.findItem(R.id.item_owerflow_menu).getActionView();
        if (actionViewOverflow != null) {
            actionViewOverflow.setOnClickListener(v -> onShowOverflow());
        }
        updateTextCountOpenTabs();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_owerflow_menu:
                onShowOverflow();
                return true;
            case R.id.item_open_tabs:
                onClickCountTabs();
                return true;
            case R.id.item_add_plus:
                onClickAddPlus();
                return true;
            default:
                // Up goes through onBackPressed in the base class
                return super.onOptionsItemSelected(item);
        }
    }

    private void onShowOverflow() {
        if (mFragment != null) {
            mFragment.onShowOverflow();
        }
    }

    public void updateTextCountOpenTabs() {
        if (mTvCountTabs != null) {
            long count = OpenTabsManager.getInstance().getOpenedTabsCount();
            // 0 gives "", 5 gives "5" and 150 gives "+99".
            mTvCountTabs.setText(count == 0 ? "" : count > 99 ? "+99" : String.valueOf(count));
        }
    }

    /**
     * Leaves for the tabs list; this tab stays open and is the one the list comes back to.
     */
    private void onClickCountTabs() {
        Analytics.getInstance().sendEvent(Analytics.Screens.WEBVIEW_SCREEN, Analytics.Action.PRESSED_ICON_OPEN_TABS_WEB);
        String tabId = getOpenTabId();
        if (mFragment != null && mFragment.getArguments() != null) {
            mFragment.getArguments().putBoolean(WebViewFragment.REMOVE_TAB_AFTER_CLOSING_EXTRA, false);
        }
        if (tabId != null) {
            OpenTabsManager.getInstance().setLastOpenTabId(tabId);
        }
        startActivity(OpenedTabsActivity.instantiate(this, tabId == null ? "" : tabId));
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        finish();
    }

    /**
     * Adds the page as a user source to the categories picked in the dialog.
     */
    private void onClickAddPlus() {
        Analytics.getInstance().sendEvent(Analytics.Screens.MAIN_SCREEN, Analytics.Action.OTHER_SITE_PRESS_ADD);
        AddNewSourceDialogFragment.newInstance().show(getSupportFragmentManager(), this::onAddSourceCategories);
    }

    private void onAddSourceCategories(List<String> categoryIds) {
        OpenTabObject tab = OpenTabsManager.getInstance().getOpenTab(getOpenTabId());
        WebObject web = (WebObject) getIntent().getSerializableExtra(WEB_OBJECT_EXTRA);
        if (categoryIds == null || categoryIds.isEmpty() || tab == null || web == null) {
            return;
        }
        MagazinesManager.getInstance().createNewUserSite(categoryIds, web.getSource(), tab.getUrl());
        for (String categoryId : categoryIds) {
            CategoriesDataManager.getInstance().addChangeId(categoryId);
        }
        Analytics.getInstance().sendEvent(Analytics.Screens.MAIN_SCREEN, tab.getUrl(), Analytics.Action.OTHER_SITE_DONE);
        if (mAddPlusItem != null) {
            mAddPlusItem.setVisible(false);
        }
    }

    private String getOpenTabId() {
        return mFragment != null && mFragment.getArguments() != null
                ? mFragment.getArguments().getString(WebViewFragment.OPEN_TAB_ID_EXTRA)
                : null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebChromeClient != null && mWebChromeClient.onBackPressed()) {
                return true;
            }
            // Without an open tab the fragment has no WebView to go back in.
            if (mFragment != null && OpenTabsManager.getInstance().getOpenTab(getOpenTabId()) != null
                    && mFragment.getView() != null && mFragment.onKeyDown(keyCode)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back with no page history left (and Up) closes the page, also as the task's root.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Closing the screen closes the tab too when the fragment's argument still asks for it.
     */
    @Override
    public void finish() {
        if (mFragment != null && mFragment.getArguments() != null
                && mFragment.getArguments().getBoolean(WebViewFragment.REMOVE_TAB_AFTER_CLOSING_EXTRA, false)) {
            String tabId = getOpenTabId();
            if (tabId != null) {
                OpenTabsManager.getInstance().closeTab(tabId);
            }
        }
        setResult(RESULT_OK);
        super.finish();
    }
}
