/*
 * Shows a feed for one WebObject handed over in the launching Intent, in a RecyclerView driven by
 * YoutubeChannelPresenter, with this activity serving as the presenter's YoutubeChannelView.
 * onCreate reads the WebObject and category id extras, makes the presenter the callback of both
 * the overflow menu and the adapter, and then asks the presenter to bind the feed. The presenter
 * answers through showLoader/hideLoader, notifyChanged, showBtnUp/hideBtnUp and the show*
 * navigation methods. Scroll events pass the first visible position to the presenter, which
 * decides whether the scroll-to-top button is visible. Bookmark state is read from
 * BookmarksManager and toggled through the presenter from the overflow menu.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.YoutubeAdapter;
import com.dalvivia.appkiosk.controller.mvp.presenres.YoutubeChannelPresenter;
import com.dalvivia.appkiosk.controller.mvp.views.YoutubeChannelView;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.view.OverflowWebView;
import com.dalvivia.appkiosk.view.SpacesItemDecoration;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

public class YoutubeChannelActivity extends BaseNavigationBarActivity implements YoutubeChannelView {

    /**
     * Extra keys that onCreate reads back; instantiate is the matching way to fill them.
     */
    public static final String WEB_OBJ_EXTRA = "kWeb_obj_extra";
    public static final String CAT_ID_EXTRA = "kCat_id_extra";

    private OverflowWebView mOverflowWebView;
    private YoutubeAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mProgressLoader;
    private View mIvBtnUp;
    private LinearLayoutManager mManager;
    private WebObject mWeb;

    /**
     * Evaluated once when the activity is constructed; it picks the adapter's tablet layout and
     * turns on the extra spacing in tabletConfig.
     */
    private boolean mIsTablet = HelperUtils.isTablet();
    /**
     * Attached to this view in onCreate and released in onDestroy.
     */
    private YoutubeChannelPresenter mPresenter = new YoutubeChannelPresenter();

    /**
     * The WebObject travels as a Serializable extra, which is why onCreate reads it with
     * getSerializableExtra.
     */
    public static Intent instantiate(Context context, WebObject webObject, String catId) {
        Intent intent = new Intent(context, YoutubeChannelActivity.class);
        intent.putExtra(WEB_OBJ_EXTRA, webObject);
        intent.putExtra(CAT_ID_EXTRA, catId);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, handing the layout's container view to the base class.
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_channel);

        // Attached first so that later presenter calls, such as bindFeed, can reach this view.
        mPresenter.onCreate(this);

        setupNavigationBar();

        NativeExpressAdView adView = new NativeExpressAdView(this.getApplicationContext());
        AdSize adSize = new AdSize(360, 110);
        adView.setAdSize(adSize);
        adView.setAdUnitId("");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mWeb = (WebObject) getIntent().getSerializableExtra(WEB_OBJ_EXTRA);
        String catId = getIntent().getStringExtra(CAT_ID_EXTRA);
        // Without both extras none of the views below are bound, so only the layout and navigation
        // bar appear.
        if (mWeb != null && catId != null) {

            setTitle(mWeb.getSource());
            // Inflated without a parent; it is shown later as a popup from the options menu, and
            // its button presses go to the presenter.
            mOverflowWebView = createOwerflowMenu();
            mOverflowWebView.setCallback(mPresenter);
            mOverflowWebView.adaptVkYoutube();

            mProgressLoader = findViewById(R.id.progress_loader);
            mIvBtnUp = findViewById(R.id.iv_btn_up);

            // Must run before bindFeed, so that the adapter exists when the presenter calls
            // notifyChanged, and before tabletConfig, which adds a decoration to mRecyclerView.
            initRecycler(catId);

            mPresenter.bindFeed(mWeb, false);

            // Depends on mOverflowWebView being created above.
            updateBookmarkIcon(mWeb.getUrl());

            mIvBtnUp.setOnClickListener(this::onClickBtnUp);

            tabletConfig();
        }
    }

    private OverflowWebView createOwerflowMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (OverflowWebView) inflater.inflate(R.layout.overflow_menu_webview, null);
    }

    private void initRecycler(String catId) {
        ConfigManager configManager = ConfigManager.instance(getContext());
        // The configured interval is narrowed to int before the adapter receives it.
        int adMobEvery = (int) configManager.getAdMobNativeEvery();

        // Used to turn the list width from pixels into dp: for example, 1080 px at density 3.0
        // gives setWidthFull(360).
        final float scale = getResources().getDisplayMetrics().density;

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_youtube);
        mManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mManager);
        mAdapter = new YoutubeAdapter(this, mPresenter.getChannelId(mWeb), mIsTablet, catId, adMobEvery);
        mAdapter.setBigAdMobBannerId(configManager.getBigAdMobBannerId());
        mAdapter.setSmallAdMobBannerId(configManager.getMiniAdMobBannerId());
        // Deferred with post because the RecyclerView's width is only known once it has been laid
        // out.
        mRecyclerView.post(() -> {
            mAdapter.setWidthFull((int) (mRecyclerView.getWidth() / scale));
        });
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setListener(mPresenter);
        mRecyclerView.addOnScrollListener(createScrollListener());
    }

    public void updateBookmarkIcon(String url) {
        // Looked up by URL so that the overflow icon matches the stored state when the screen
        // opens.
        boolean isBookmarked = BookmarksManager.getInstance().bookmarkExists(url);
        mOverflowWebView.setButtonBookmarkSelectot(getDrawableBmk(isBookmarked));
    }

    public void tabletConfig() {
        // Phones keep the plain layout; only tablets get side margins and item spacing.
        if (mIsTablet) {
            configuresViewMargin(findViewById(R.id.view_content_conteiner));
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(getSpace(), 1));
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @NonNull
    private RecyclerView.OnScrollListener createScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The value can be RecyclerView.NO_POSITION (-1) when no item is visible; the
                // presenter receives it as is.
                int indexFirst = mManager.findFirstVisibleItemPosition();
                mPresenter.controlBtnUp(indexFirst);
            }
        };
    }

    public int getDrawableBmk(boolean isBookmarked) {
        return isBookmarked ? R.drawable.selector_add_to_bookmarks_exists :
                R.drawable.selector_add_to_bookmarks_not_exists;
    }

    private void configuresViewMargin(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int margin;
        // Portrait uses a fixed dimension, while landscape uses 20% of the screen width on each
        // side; a 1920 px wide display gives 384 px per side, leaving 1152 px for content.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            margin = getResources().getDimensionPixelSize(R.dimen.main_vpager_lr_margin);
        } else {
            margin = (int) (displayMetrics.widthPixels * 0.2);
        }

        ViewCustomizator.create(view)
                .setLeftMargin(margin)
                .setRightMargin(margin);
    }

    public int getSpace() {
        return getResources().getDimensionPixelSize(R.dimen.main_vpager_lr_margin);
    }

    private void onClickBtnUp(View view) {
        // Jumps without animation; the button is hidden here directly, without waiting for the
        // presenter's scroll check.
        mManager.scrollToPosition(0);
        mIvBtnUp.setVisibility(View.GONE);
    }

    @Override
    public void showLoader() {
        mProgressLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoader() {
        mProgressLoader.setVisibility(View.GONE);
    }

    @Override
    public WebObject getWebObject() {
        return mWeb;
    }

    @Override
    public void showWebViewActivity(WebObject web) {
        startActivityForResult(WebViewActivity.instantiate(getContext(), web, true), 5555);
    }

    @Override
    public void shareUrl(String url) {
        HelperUtils.share(this, url);
    }

    @Override
    public void btnBuckmark() {
        // A true result takes the add path. The icon is set directly rather than read again from
        // BookmarksManager, and the popup is closed before the Snackbar appears.
        if (mPresenter.checkAvailabilityBkmr(mWeb)) {
            mPresenter.addBookmark(mWeb);
            Analytics.getInstance().sendEvent("Webpage screen", "Add to bookmarks");
            mOverflowWebView.setButtonBookmarkSelectot(R.drawable.selector_add_to_bookmarks_exists);
            mOverflowWebView.closePopup();
            showSnackBarBookmark(rootView(), getString(R.string.msg_bookmark_added), false);
        } else {
            mPresenter.deleteBookmarks(mWeb);
            Analytics.getInstance().sendEvent("Webpage screen", "Remove_from_bookmarks");
            mOverflowWebView.setButtonBookmarkSelectot(R.drawable.selector_add_to_bookmarks_not_exists);
            mOverflowWebView.closePopup();
            showSnackBarBookmark(rootView(), getString(R.string.msg_bookmark_deleted), true);
        }
    }

    private void showSnackBarBookmark(View anchr, String msg, boolean isDelete) {
        Snackbar snackbar = Snackbar.make(anchr, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public View rootView() {
        return findViewById(android.R.id.content);
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before the base class tears the activity down.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void showPhoto(View view, String categoryId, String feedId, String photoValue) {
        // Scales the new screen up from the full bounds of the tapped view.
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                view.getWidth(), view.getHeight());
        startActivity(PhotoActivity.instantiate(getContext(), categoryId, feedId, photoValue), options.toBundle());
        Analytics.getInstance().sendEvent("main_screen", "PHOTO_PRESS_FEED");
    }

    @Override
    public void showVideo(String videoUrl) {
        startActivity(YouTubePlayerActivity.instantiate(getContext(), videoUrl));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies item_owerflow_menu, which onOptionsItemSelected turns into the popup.
        getMenuInflater().inflate(R.menu.menu_vk_group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_owerflow_menu:
                // The popup is anchored to the toolbar item's own view, found by its id.
                mOverflowWebView.showOwerflowMenu(findViewById(R.id.item_owerflow_menu), this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showBtnUp() {
        mIvBtnUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBtnUp() {
        mIvBtnUp.setVisibility(View.GONE);
    }

    @Override
    public void notifyChanged() {
        // Rebinds every row; no finer-grained change is reported.
        mAdapter.notifyDataSetChanged();
    }
}
