/*
 * Shows a scrolling feed for one web object passed in by intent and acts as the presenter's view.
 * onCreate reads the extras, builds a detached overflow menu, then a recycler whose adapter places
 * ads using spacing read from the config, and only then asks the presenter to bind the feed.
 * Scroll positions go to the presenter, which calls back showBtnUp or hideBtnUp. Bookmark
 * toggling, sharing and opening photo, post or web screens arrive as view callbacks, while the
 * presenter also receives the overflow menu and adapter events. The presenter is attached in
 * onCreate and detached in onDestroy.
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
import com.dalvivia.appkiosk.controller.adapters.VkGroupAdapter;
import com.dalvivia.appkiosk.controller.mvp.presenres.VkGroupPresenter;
import com.dalvivia.appkiosk.controller.mvp.views.VkGroupView;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.view.OverflowWebView;
import com.dalvivia.appkiosk.view.SpacesItemDecoration;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

public class VkGroupActivity extends BaseNavigationBarActivity implements VkGroupView {
    /**
     * Intent keys written by instantiate and read back in onCreate; both extras must be present or
     * the screen skips most of its setup.
     */
    public static final String WEB_OBJ_EXTRA = "kWeb_obj_extra";
    public static final String CAT_ID_EXTRA = "kCat_id_extra";

    private RecyclerView mRecyclerView;
    private VkGroupAdapter mAdapter;

    /**
     * Created with the activity, but only usable between its onCreate and onDestroy calls below.
     */
    private VkGroupPresenter mPresenter = new VkGroupPresenter();

    /**
     * Evaluated once when the activity object is constructed, so the layout choice does not change
     * for this instance.
     */
    private boolean mIsTablet = HelperUtils.isTablet();
    private WebObject mWebObject;

    private LinearLayoutManager mManager;
    private View mIvBtnUp;

    private OverflowWebView mOverflowWebView;
    private View mProgressLoader;

    /**
     * Packs the launch extras; onCreate reads the web object back with getSerializableExtra.
     */
    public static Intent instantiate(Context context, WebObject webObject, String catId) {
        Intent intent = new Intent(context, VkGroupActivity.class);
        intent.putExtra(WEB_OBJ_EXTRA, webObject);
        intent.putExtra(CAT_ID_EXTRA, catId);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, passing the container view to the base class's broadcast
        // registration.
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_group_activity);
        // The presenter is attached before any feed binding, so its later callbacks have a live
        // view.
        mPresenter.onCreate(this);

        setupNavigationBar();

        NativeExpressAdView adView = new NativeExpressAdView(this.getApplicationContext());
        // AdSize takes density-independent pixels, so this is a 360 by 110 dp ad on any screen.
        AdSize adSize = new AdSize(360, 110);
        adView.setAdSize(adSize);
        adView.setAdUnitId("");
        adView.loadAd(new AdRequest.Builder().build());

        mWebObject = (WebObject) getIntent().getSerializableExtra(WEB_OBJ_EXTRA);
        String catId = getIntent().getStringExtra(CAT_ID_EXTRA);
        // With a missing extra, onCreate stops here, before the overflow menu, recycler, loader
        // and up button are set up.
        if (mWebObject == null || catId == null) return;
        setTitle(mWebObject.getSource());

        // create owerflow menu
        mOverflowWebView = createOwerflowMenu();


        // Overflow menu clicks are routed to the presenter rather than handled here.
        mOverflowWebView.setCallback(mPresenter);
        mOverflowWebView.adaptVkYoutube();
        mProgressLoader = findViewById(R.id.progress_loader);
        mIvBtnUp = findViewById(R.id.iv_btn_up);
        // The recycler and adapter must exist before bindFeed and before tabletConfig, which adds
        // a decoration to mRecyclerView.
        configRecycler(catId);
        mPresenter.bindFeed(mWebObject, false);
        // Needs mOverflowWebView, which is why the menu is created earlier in onCreate.
        updateBookmarkIcon(mWebObject.getUrl());
        mIvBtnUp.setOnClickListener(this::onClickBtnUp);
        tabletConfig();
    }

    private OverflowWebView createOwerflowMenu() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the menu view is not attached to the activity's
        // hierarchy.
        return (OverflowWebView)inflater.inflate(R.layout.overflow_menu_webview, null);
    }

    private void configRecycler(String catId) {
        final ConfigManager configManager = ConfigManager.instance(getContext());
        // The config value is cast to int, dropping any fractional part.
        final int adMobEvery = (int) configManager.getAdMobNativeEvery();

        // Used below to turn the recycler's pixel width into dp.
        final float density = this.getResources().getDisplayMetrics().density;
        final int adStarPosition = configManager.getAdFeedStarPosition();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_vk);
        mManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mManager);
        mAdapter = new VkGroupAdapter(mPresenter.getGrupId(mWebObject), this, mIsTablet, catId, adMobEvery, adStarPosition);
        mAdapter.setBigAdMobBannerId(configManager.getBigAdMobBannerId());
        mAdapter.setSmallAdMobBannerId(configManager.getMiniAdMobBannerId());

        // Width is zero until layout, so this is posted to run after it; for example 1080 px at
        // density 3.0 gives the adapter 360.
        mRecyclerView.post(() -> mAdapter.setWidthFull((int)(mRecyclerView.getWidth()/density)));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setCallback(mPresenter);

        mRecyclerView.addOnScrollListener(createScrollListener());
    }

    public void updateBookmarkIcon(String url){
        // Looked up by URL, so the icon reflects any stored bookmark for the same address.
        boolean isBk = BookmarksManager.getInstance().bookmarkExists(url);
        mOverflowWebView.setButtonBookmarkSelectot(getDrawableBmk(isBk));
    }

    public void tabletConfig(){
        // Phones keep the default layout; tablets get side margins and item spacing.
        if (mIsTablet){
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
                // The first visible index lets the presenter decide whether the up button should
                // show.
                int indexFirst = mManager.findFirstVisibleItemPosition();
                mPresenter.controlBtnUp(indexFirst);
            }
        };
    }

    /**
     * Maps bookmark state to the selector drawable used by the overflow menu button.
     */
    public int getDrawableBmk(boolean isBookmarked) {
        return isBookmarked ? R.drawable.selector_add_to_bookmarks_exists : R.drawable.selector_add_to_bookmarks_not_exists;
    }

    private void configuresViewMargin(View v) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int dm_left_right;
        // Portrait uses a fixed dimension; landscape uses 20% of the screen width on each side,
        // for example 2560 px wide gives 512 px margins.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            dm_left_right = getResources().getDimensionPixelSize(R.dimen.main_vpager_lr_margin);
        }else{
            dm_left_right = (int)((displayMetrics.widthPixels)*0.2);
        }
        ViewCustomizator.create(v)
                .setLeftMargin(dm_left_right)
                .setRightMargin(dm_left_right);
    }

    /**
     * Same dimension as the portrait margin, reused as the spacing between tablet items.
     */
    public int getSpace(){
        return getResources().getDimensionPixelSize(R.dimen.main_vpager_lr_margin);
    }

    @Override
    public void showBtnUp() {
        mIvBtnUp.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBtnUp() {
        mIvBtnUp.setVisibility(View.GONE);
    }

    private void onClickBtnUp(View view) {
        // Jumps without animation, and hides the button directly instead of waiting for the
        // presenter's scroll check.
        mManager.scrollToPosition(0);
        mIvBtnUp.setVisibility(View.GONE);
    }

    @Override
    public void notifyChanged() {
        // Rebinds every item, as no range of changed positions is passed here.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vk_group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.item_owerflow_menu: {
                // The popup is anchored to the toolbar item's own view.
                mOverflowWebView.showOwerflowMenu(findViewById(R.id.item_owerflow_menu), this);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Detaches the presenter before the activity is torn down.
        mPresenter.onDestroy();
        super.onDestroy();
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
            return mWebObject;
    }

    @Override
    public void showWebViewActivity(WebObject web) {
        startActivityForResult(WebViewActivity.instantiate(getContext(), web, true), 5555);
    }

    @Override
    public void showVkWallPostActivity(String feedId, String categoryId) {
        startActivity(VkWallPostActivity.instantiate(getContext(), feedId, categoryId));
    }

    @Override
    public void shareUrl(String url) {
        HelperUtils.share(this, url);
    }

    @Override
    public void btnBuckmark() {
        // A true result from the presenter's check adds the bookmark, otherwise it is removed;
        // both branches update the icon, close the popup, log an analytics event and show a
        // message.
        if (mPresenter.checkAvailabilityBkmr(mWebObject)) {
            mPresenter.addBookmark(mWebObject);

            Analytics.getInstance().sendEvent("Webpage screen", "Add to bookmarks");
            mOverflowWebView.setButtonBookmarkSelectot(R.drawable.selector_add_to_bookmarks_exists);
            mOverflowWebView.closePopup();
            showSnackBarBookmark(rootView(), getString(R.string.msg_bookmark_added), false);
        } else {
            mPresenter.deleteBookmarks(mWebObject);

            Analytics.getInstance().sendEvent("Webpage screen", "Remove_from_bookmarks");
            mOverflowWebView.setButtonBookmarkSelectot(R.drawable.selector_add_to_bookmarks_not_exists);
            mOverflowWebView.closePopup();
            showSnackBarBookmark(rootView(), getString(R.string.msg_bookmark_deleted), true);
        }
    }

    private void showSnackBarBookmark(View anchor, String msg, boolean isDel){
        // Shown for the long duration on the given anchor, with no action button.
        Snackbar snackbar = Snackbar.make(anchor, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public View rootView() {
        // The window's content root, used as the anchor for messages.
        return findViewById(android.R.id.content);
    }

    @Override
    public void showPhoto(View view, String catId, String feedId, String imageUrl) {
        // The photo screen scales up from the tapped view's full bounds, starting at its top left
        // corner.
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(
                view, 0, 0, view.getWidth(), view.getHeight());
        startActivity(PhotoActivity.instantiate(view.getContext(), catId, feedId, imageUrl),
                options.toBundle());
    }
}
