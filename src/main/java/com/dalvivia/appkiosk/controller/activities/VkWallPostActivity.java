/*
 * Shows one VK wall post inside the kiosk's tab system. onCreate binds the views, may add an ad,
 * prepares the overflow menu, reads the feed and category ids from the intent built by
 * instantiate, and asks VkWallPostPresenter to load that feed. The overridden VkWallPostView
 * methods then fill in the text, photos, source avatar, like, comment and message buttons, and
 * each button opens links through openLink. openLink prefers the installed VK app and otherwise
 * rewrites the address to the mobile site for WebViewActivity. The Up, Back and tab-counter
 * actions move between open tabs through OpenTabsManager and TabHelper, using mFeedId to find this
 * screen's tab.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.adapters.helpers_adapter.CollageBuilder;
import com.dalvivia.appkiosk.controller.mvp.presenres.VkWallPostPresenter;
import com.dalvivia.appkiosk.controller.mvp.views.VkWallPostView;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.MyLog;
import com.dalvivia.appkiosk.model.utils.RoundedCornersTransform;
import com.dalvivia.appkiosk.model.utils.StringUtils;
import com.dalvivia.appkiosk.model.utils.TabHelper;
import com.dalvivia.appkiosk.view.OverflowWebView;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VkWallPostActivity extends BaseNavigationBarActivity implements VkWallPostView {

    /**
     * Intent extra keys; instantiate writes them and onCreate reads them back, so both sides must
     * use the same constants.
     */
    private static final String CAT_ID_EXTRA = "cat_id_extra";
    private static final String FEED_ID_EXTRA = "feed_id_extra";
    /**
     * openLink compares resolved activities against this package name to hand links to the VK app
     * when it is installed.
     */
    private static final String VK_APP_PACKAGE_ID = "com.vkontakte.android";
    /**
     * SharedPreferences key in the "Kiosk" file that counts how many times this screen was
     * created; setupAdBlock uses it to space out ads.
     */
    public static final String VK_WALL_POST_OPEN_COUNT = "vk_wall_post_open_count";
    private String mCategoryId;
    private String mFeedId;
    private OverflowWebView mOverflowWebView;
    private TextView mTimeTV;
    private TextView mSubTitleTV;
    private TextView mTvCountTabs;
    private TextView mNameSourceTV;
    private ImageView mPictureSourceIV;
    private View mPictureSourceClickableView;
    private View mRepostArrowIcon;
    private View mLikeRepostContainer;
    private View mWriteMessageButton;
    private ImageView mRepostAvatarIV;
    private TextView mLikeText;
    private TextView mCommentText;
    private View mAddCommentButton;
    private TextView mRepostUserNameTV;
    private View mRepostView;
    private View mLikesContainer;
    private View mCommentsContainer;
    private View mCollageContainer;
    /**
     * Eighteen photo slots and six separator lines that CollageBuilder fills and shows according
     * to the collage type; slots it leaves hidden get no click listener.
     */
    private ImageView[] mPhotos;
    private View[] mViewLiners;
    private VkWallPostPresenter mPresenter = new VkWallPostPresenter();
    /**
     * Evaluated once when the activity object is constructed, before onCreate, and read by
     * initView and tabletConfig.
     */
    private boolean mIsTablet = HelperUtils.isTablet();
    private ImageView mIconCommentButton;
    private ImageView mIconMessageButton;
    private TextView mTextCommentButton;
    private TextView mTextMessageButton;
    private LinearLayout mAdViewContainer;
    /**
     * Set by the first Back press and cleared 2000 ms later, so repeated Back presses in that
     * window are ignored.
     */
    private boolean mDoubleBackToExitPressedOnce = false;

    /**
     * Builds the only intent shape onCreate understands; a null feed or category id is passed
     * through as-is to the presenter and managers.
     */
    public static Intent instantiate(Context packageContext, String feedId, String categoryId) {
        Intent intent = new Intent(packageContext, VkWallPostActivity.class);
        intent.putExtra(FEED_ID_EXTRA, feedId);
        intent.putExtra(CAT_ID_EXTRA, categoryId);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When TabHelper says the feed list must be shown, the screen finishes, but the broadcast
        // receiver is still registered on the root view.
        if (TabHelper.isNeedShowFeed()) {
            finish();
        }
        View rootView = findViewById(R.id.containerView);
        registerBroadcast(rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_wall_post);
        // The presenter is attached before any call that can reach it, and onDestroy detaches it
        // again.
        mPresenter.onCreate(this);
        setupNavigationBar();
        initView();
        setupAdBlock();
        // The overflow menu is inflated detached and given the presenter as its callback; it must
        // exist before the menu button or the bookmark actions use it.
        mOverflowWebView = createOverflowMenu();
        mOverflowWebView.setCallback(mPresenter);
        mOverflowWebView.adaptVkYoutube();
        // The ids are stored in fields because later click handlers, photo opening and tab lookups
        // all read them after loadFeed starts.
        mCategoryId = getIntent().getStringExtra(CAT_ID_EXTRA);
        mFeedId = getIntent().getStringExtra(FEED_ID_EXTRA);
        mPresenter.loadFeed(mCategoryId, mFeedId);
        // Runs after initView because it changes mNameSourceTV.
        tabletConfig();
    }

    public void initView() {
        mTimeTV =  findViewById(R.id.text_view_time_news);
        mSubTitleTV =  findViewById(R.id.text_view_subtitle_news);
        mNameSourceTV =  findViewById(R.id.text_view_source_name);
        mPictureSourceIV =  findViewById(R.id.image_view_picto_source);
        mPictureSourceClickableView =  findViewById(R.id.view_picto_source_clickable);
        mRepostArrowIcon = findViewById(R.id.image_view_ico_repost);
        mLikeRepostContainer = findViewById(R.id.likeRepostContainer);
        mLikeText = findViewById(R.id.likeText);
        mCommentText = findViewById(R.id.commentText);
        mAddCommentButton = findViewById(R.id.addCommentButton);
        mWriteMessageButton = findViewById(R.id.writeMessage);

        // On tablets the post text uses a larger pixel size taken from the dimension resource.
        if (mIsTablet) {
           mSubTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.feed_description_size_tablet));
        }
        mRepostAvatarIV = findViewById(R.id.image_view_ava);

        mRepostUserNameTV =  findViewById(R.id.text_view_repost_name);
        mRepostView = findViewById(R.id.rv_repost);
        mLikesContainer = findViewById(R.id.likesContainer);
        mCommentsContainer = findViewById(R.id.commentsContainer);

        mCollageContainer = findViewById(R.id.collage_container);
        // Slot order matches the numbered layout ids, which CollageBuilder relies on when placing
        // photos by index.
        mPhotos = new ImageView[18];
        mPhotos[0] = findViewById(R.id.image_view_photo_1);
        mPhotos[1] = findViewById(R.id.image_view_photo_2);
        mPhotos[2] = findViewById(R.id.image_view_photo_3);
        mPhotos[3] = findViewById(R.id.image_view_photo_4);
        mPhotos[4] = findViewById(R.id.image_view_photo_5);
        mPhotos[5] = findViewById(R.id.image_view_photo_6);
        mPhotos[6] = findViewById(R.id.image_view_photo_7);
        mPhotos[7] = findViewById(R.id.image_view_photo_8);
        mPhotos[8] = findViewById(R.id.image_view_photo_9);
        mPhotos[9] = findViewById(R.id.image_view_photo_10);
        mPhotos[10] = findViewById(R.id.image_view_photo_11);
        mPhotos[11] = findViewById(R.id.image_view_photo_12);
        mPhotos[12] = findViewById(R.id.image_view_photo_13);
        mPhotos[13] = findViewById(R.id.image_view_photo_14);
        mPhotos[14] = findViewById(R.id.image_view_photo_15);
        mPhotos[15] = findViewById(R.id.image_view_photo_16);
        mPhotos[16] = findViewById(R.id.image_view_photo_17);
        mPhotos[17] = findViewById(R.id.image_view_photo_18);

        mViewLiners = new View[6];
        mViewLiners[0] = findViewById(R.id.line_1);
        mViewLiners[1] = findViewById(R.id.line_2);
        mViewLiners[2] = findViewById(R.id.line_3);
        mViewLiners[3] = findViewById(R.id.line_4);
        mViewLiners[4] = findViewById(R.id.line_5);
        mViewLiners[5] = findViewById(R.id.line_6);

        mIconCommentButton = findViewById(R.id.iconCommentButton);
        mIconMessageButton = findViewById(R.id.iconMessageButton);
        mTextCommentButton = findViewById(R.id.textCommentButton);
        mTextMessageButton = findViewById(R.id.textMessageButton);
        mAdViewContainer = findViewById(R.id.ad_view_container);
    }

    private void setupAdBlock() {
        SharedPreferences sharedPref = getContext().getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
        // The stored count is incremented on every creation, so the first visit stores 1.
        int appOpenCount = sharedPref.getInt(VK_WALL_POST_OPEN_COUNT, 0) + 1;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(VK_WALL_POST_OPEN_COUNT, appOpenCount);
        editor.apply();
        editor.commit();

        ConfigManager configManager = ConfigManager.instance(this);
        int vkWallPostEvery = configManager.getAdVkWallPostEvery();
        // A frequency of 0 disables ads and also avoids a modulo by zero. With a frequency of 3,
        // ads appear on visits 3, 6, 9 and so on.
        if (vkWallPostEvery != 0 && appOpenCount % vkWallPostEvery == 0) {
            String adMobBannerId = configManager.getMiniAdMobBannerId();
            if (!TextUtils.isEmpty(adMobBannerId)) {
                // The ad view is created with the application context and sized 360 by 80 dp, then
                // added to the container, which is made visible before the request starts.
                NativeExpressAdView myAdView = new NativeExpressAdView(Newsstand.applicationContext);
                AdSize adSize = new AdSize(360, 80);
                myAdView.setAdSize(adSize);
                myAdView.setAdUnitId(adMobBannerId);
                mAdViewContainer.addView(myAdView);
                mAdViewContainer.setVisibility(View.VISIBLE);
                myAdView.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    @Override
    public void setupWallPost(FeedObject feed, String siteName) {
        // The collage is only built when the feed has at least one photo; otherwise the container
        // keeps its layout visibility.
        RealmResults<PhotoObject> photos = feed.getImageUrls();
        if (photos != null && !photos.isEmpty()) {
            setupPhotos(photos, feed.getCollageType());
        }
        // The publication date is read as epoch milliseconds and shown as day, full month name in
        // Russian, then hours and minutes.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, HH:mm", new Locale("ru"));
        String time = sdf.format(new Date(feed.getPublicationDate()));
        mTimeTV.setText(time);
        mNameSourceTV.setText(feed.getSource());
        mNameSourceTV.setOnClickListener(v -> {
            // The click re-reads the feed from FeedDataManager by the stored ids rather than using
            // the feed object passed in, and opens its source group.
            Intent intent = VkGroupActivity.instantiate(getContext(), new WebObject(FeedDataManager.getInstance().getFeed(mCategoryId, mFeedId)), mCategoryId);
            startActivity(intent);
        });
        // Repost posts show the reposting user's row and use that name as the title. Plain posts
        // use the site name and hide both the row and the repost arrow.
        if (feed.isOnRepost()) {
            mRepostView.setVisibility(View.VISIBLE);
            mRepostUserNameTV.setText(feed.getRepostName());
            setTitle(feed.getRepostName());
            mRepostView.setTag(feed.getRepostUrl());
            mRepostView.setOnClickListener(v -> {
                // The click goes through openLink, so it opens in the VK app when available, or
                // else in the mobile site.
                openLink("http://vk.com/" + mPresenter.getUserId());
            });
            if (!TextUtils.isEmpty(feed.getRepostUrl())) {
                Glide.with(getContext())
                        .load(feed.getRepostImg())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade(250)
                        .into(mRepostAvatarIV);
            }
        } else {
            setTitle(siteName);
            mRepostView.setVisibility(View.GONE);
            mRepostArrowIcon.setVisibility(View.GONE);
        }
        String description = feed.getDescription();
        if (!TextUtils.isEmpty(description)) {
            // Each HTML line break becomes a CRLF for the plain TextView. An empty description
            // leaves the text view untouched.
            description = description.replace("<br>", "\r\n");
            mSubTitleTV.setText(description);
        }
    }

    @Override
    public void makeTabPreview() {
        // Posted to the main looper so the preview is taken after the current UI work, which gives
        // the views a chance to lay out first.
        new Handler(Looper.getMainLooper()).post(() -> {
            mPresenter.makePreviewForTab(mFeedId);
        });
    }

    @Override
    public void setupSourceInfo(SiteObject site) {
        // RESULT disk caching stores the rounded, transformed avatar rather than the original
        // image.
        Glide.with(getContext())
                .load(site.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .crossFade(250)
                .transform(new RoundedCornersTransform(getContext(), getResources().getDimension(R.dimen.radius_news)))
                .into(mPictureSourceIV);
        // The tag holds the site id, but the click handler reads the id from the captured site
        // object.
        mPictureSourceClickableView.setTag(site.getId());
        mPictureSourceClickableView.setOnClickListener(v -> {
            String siteId = site.getId();
            // The site is looked up again by category and site id, and WebViewActivity is opened
            // with the same true flag that showWebViewActivity uses.
            WebObject webObject = new WebObject(MagazinesManager.getInstance().getSite(mCategoryId, siteId));
            Intent intent = WebViewActivity.instantiate(getContext(), webObject, true);
            startActivity(intent);
        });
    }

    /**
     * The container is shown while CollageBuilder fills the slots and hidden again if it reports
     * failure. Any exception is printed and leaves the container in whatever state it had reached.
     */
    private void setupPhotos(List<PhotoObject> photoUrls, int collageType) {
        try {
            if (photoUrls != null && !photoUrls.isEmpty()) {
                mCollageContainer.setVisibility(View.VISIBLE);
                boolean collageBuilt = CollageBuilder.create(mPhotos, mViewLiners, collageType).invoke(getContext(), photoUrls);
                if (collageBuilt) {
                    addAllPhotoClickListener();
                }
                mCollageContainer.setVisibility(collageBuilt ? View.VISIBLE : View.GONE);
            } else {
                mCollageContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only slots that are visible and carry a tag get a listener. The tag is expected to be the
     * photo URL string, which the listener casts and passes to onOpenPhoto.
     */
    private void addAllPhotoClickListener() {
        for (ImageView imageView : mPhotos) {
            if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                Object tag = imageView.getTag();
                if (tag != null) {
                    imageView.setTag(tag);
                    imageView.setOnClickListener(v -> {
                        String url = (String) v.getTag();
                        onOpenPhoto(v, url);
                    });
                }
            }
        }
    }

    public void onOpenPhoto(View view, String value) {
        // The photo screen animates up from the tapped view's bounds. The URL identifies which
        // photo of this feed PhotoActivity should show.
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        Intent intent = PhotoActivity.instantiate(getContext(), mCategoryId, mFeedId, value);
        startActivity(intent, options.toBundle());
    }


    @Override
    public void displayLikes(int likeCount, String feedUrl) {
        mLikesContainer.setOnClickListener(v -> {
            Analytics.getInstance().sendEvent("VK Wall Post", "VK_WALL_POST_ON_LIKES");
            openLink(feedUrl);
        });
        // Only a positive count replaces the layout's default text; zero or negative leaves it
        // unchanged.
        if (likeCount > 0) mLikeText.setText(String.valueOf(likeCount));
    }

    @Override
    public void displayComments(int commentCount, String feedUrl) {
        mCommentsContainer.setOnClickListener(v -> {
            Analytics.getInstance().sendEvent("VK Wall Post", "VK_WALL_POST_ADD_COMMENT_ICON");
            openLink(feedUrl);
        });
        if (commentCount > 0) mCommentText.setText(String.valueOf(commentCount));
        // Calling this switches the add-comment button from its default look to the active colors,
        // icon and background, and makes it open the post like the comments counter does.
        mTextCommentButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        mIconCommentButton.setImageResource(R.drawable.ic_comments_btn);
        mAddCommentButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_comment_rounded_active));
        mAddCommentButton.setOnClickListener(v -> {
            Analytics.getInstance().sendEvent("VK Wall Post", "VK_WALL_POST_ADD_COMMENT_BUTTON");
            openLink(feedUrl);
        });
    }

    @Override
    public void displayCanWrite(String fromId) {
        mTextMessageButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        mIconMessageButton.setImageResource(R.drawable.ic_message);
        mWriteMessageButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_message_rounded_active));
        mWriteMessageButton.setOnClickListener(v -> {
            Analytics.getInstance().sendEvent("VK Wall Post", "VK_WALL_POST_WRITE_MSG");
            openLink("http://vk.com/write" + fromId);
        });
    }

    /**
     * Asks the package manager which activities can view the URL. If one belongs to the VK app,
     * the intent is pinned to that package and started, and the method returns.
     */
    public void openLink(String postUrl) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!matches.isEmpty()) {
            for (ResolveInfo info : matches) {
                if (info.activityInfo != null && VK_APP_PACKAGE_ID.equals(info.activityInfo.packageName)) {
                    sendIntent.setPackage(info.activityInfo.packageName);
                    startActivity(sendIntent);
                    return;
                }
            }
        }
        String mobilePostUrl = postUrl.replace("/vk.com", "/m.vk.com");
        if (mobilePostUrl.contains("=wall-")) {
            String tempPostFullId = mobilePostUrl.substring(mobilePostUrl.lastIndexOf("=wall-") + 1);
            mobilePostUrl = mobilePostUrl.substring(0, mobilePostUrl.lastIndexOf("/") + 1) + tempPostFullId;
        } else if (mobilePostUrl.contains("writeid")) {
            mobilePostUrl = mobilePostUrl.replace("writeid", "write");
        }
        mobilePostUrl = mobilePostUrl.replace("https", "http");
        // The web tab gets a freshly generated id and the domain extracted from the final URL,
        // then opens in WebViewActivity.
        WebObject web = new WebObject(mobilePostUrl, GenerateID.generate(), StringUtils.extractDomainUrl(mobilePostUrl));
        showWebViewActivity(web);
    }

    @SuppressLint("InflateParams")
    private OverflowWebView createOverflowMenu() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (OverflowWebView) inflater.inflate(R.layout.overflow_menu_webview, null);
    }

    public void tabletConfig() {
        if (mIsTablet) {
            configuresViewMargin(findViewById(R.id.view_content_conteiner));
            mNameSourceTV.setMaxWidth(HelperUtils.dpToPx(320));
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Portrait uses a fixed margin from resources. Landscape uses 20 percent of the screen width
     * per side, so a 2000 px wide display gets 400 px left and right.
     */
    private void configuresViewMargin(View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int marginHorizontal;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            marginHorizontal = getResources().getDimensionPixelSize(R.dimen.main_vpager_lr_margin);
        } else { //landscape
            marginHorizontal = (int) (displayMetrics.widthPixels * 0.2);
        }
        ViewCustomizator.create(view)
                .setLeftMargin(marginHorizontal)
                .setRightMargin(marginHorizontal);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        // The add item from the shared web-view menu does not apply to this screen.
        menu.findItem(R.id.item_add_plus).setVisible(false);
        MenuItem countTabsMenuItem = menu.findItem(R.id.item_open_tabs);
        MenuItem overflowMenu = menu.findItem(R.id.item_owerflow_menu);
        View actionViewCountOpenTabs = countTabsMenuItem.getActionView();
        View actionViewOverflowMenu = overflowMenu.getActionView();


        // Both actions use custom action views, so clicks are wired on the views instead of
        // through onOptionsItemSelected.
        actionViewOverflowMenu.setOnClickListener(this::onClickShowOverflow);
        // Posted so the count text view exists in the toolbar before updateTextCountOpenTabs looks
        // it up.
        actionViewCountOpenTabs.post(this::updateTextCountOpenTabs);
        actionViewCountOpenTabs.setOnClickListener(this::onClickNotificationCount);

        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_app_bar);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void onClickShowOverflow(View view) {
        // The popup is anchored to the overflow menu item's view and gets this activity as its
        // context.
        mOverflowWebView.showOwerflowMenu(findViewById(R.id.item_owerflow_menu), this);
    }

    public void updateTextCountOpenTabs() {
        // The count view lives in the menu's action view, so it can be missing until the menu has
        // been inflated; in that case nothing is scheduled.
        if (mTvCountTabs == null) {
            mTvCountTabs = (TextView) findViewById(R.id.text_view_count_tabs);
        }
        if (mTvCountTabs != null) {
            long openedTabsCount = OpenTabsManager.getInstance().getOpenedTabsCount();
            // Zero shows an empty badge, above 99 shows "+99", otherwise the number: 7 shows "7"
            // and 150 shows "+99".
            final String countText = openedTabsCount == 0 ? "" : openedTabsCount > 99 ? "+99" : String.valueOf(openedTabsCount);
            Handler handler = new Handler(Looper.getMainLooper());
            // After 250 ms the view is looked up again before writing, in case the toolbar was
            // rebuilt meanwhile; errors are printed and ignored.
            handler.postDelayed(() -> {
                try {
                    mTvCountTabs = (TextView) findViewById(R.id.text_view_count_tabs);
                    if (mTvCountTabs != null) {
                        mTvCountTabs.setText(countText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 250);
        }
    }

    /**
     * If this feed has an open tab, it becomes the last opened tab so the tabs screen opens
     * focused on it; otherwise the tabs screen opens without a selection. This screen finishes
     * with a fade either way.
     */
    private void onClickNotificationCount(View view) {
        Intent intent;
        OpenTabObject openTab = OpenTabsManager.getInstance().getOpenTabByOriginalId(mFeedId);
        if (openTab != null) {
            String currentTabId = openTab.getId();
            TabHelper.addLastOpenedTab(currentTabId);
            OpenTabsManager.getInstance().setLastOpenTabId(currentTabId);
            intent = OpenedTabsActivity.instantiate(this, currentTabId);
        } else {
            intent = OpenedTabsActivity.instantiate(this);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through restoreLastTab with true, so the current tab is closed even when
                // a previous tab is reopened.
                restoreLastTab(true);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }


    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBookmarkButton() {
        // When the presenter reports that the bookmark can be added, it is added; otherwise the
        // existing bookmark is deleted. The overflow button icon and message follow the chosen
        // branch.
        if (mPresenter.checkAvailabilityBookmark()) {
            mPresenter.addBookmark();
            onBookmarkAction(R.drawable.selector_add_to_bookmarks_exists, getString(R.string.msg_bookmark_added));
        } else {
            mPresenter.deleteBookmarks();
            onBookmarkAction(R.drawable.selector_add_to_bookmarks_not_exists, getString(R.string.msg_bookmark_deleted));
        }
    }

    /**
     * Updates the bookmark button, closes the popup, and confirms the action in a long Snackbar
     * over the content root.
     */
    private void onBookmarkAction(int bookmarksSelector, String messages) {
        mOverflowWebView.setButtonBookmarkSelectot(bookmarksSelector);
        mOverflowWebView.closePopup();
        showSnackBarBookmark(rootView(), messages);
    }

    private void showSnackBarBookmark(View v, String msg) {
        Snackbar snackbar = Snackbar
                .make(v, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void showWebViewActivity(WebObject webObject) {
        Intent intent = WebViewActivity.instantiate(getContext(), webObject, true);
        startActivity(intent);
    }

    @Override
    public void shareUrl(String url) {
        HelperUtils.share(this, url);
    }

    /**
     * The framework content view that the Snackbar attaches to.
     */
    public View rootView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        MyLog.d("DebugUser", "onBackPressed: activity");
        // Back never calls the default handler; the first press restores the previous tab without
        // closing the current one, and presses within the next 2000 ms do nothing.
        if (!mDoubleBackToExitPressedOnce) {
            restoreLastTab(false);
            this.mDoubleBackToExitPressedOnce = true;
            new Handler().postDelayed(() -> mDoubleBackToExitPressedOnce = false, 2000);
        }
    }

    /**
     * Up passes true and Back passes false. With no tab history, or when the last tab is this one,
     * the current tab is closed and the screen finishes. Otherwise the previous tab is reopened.
     * If no open tab exists for this feed, the screen just finishes.
     */
    private void restoreLastTab(boolean needRemoveCurrentTab) {
        try {
            // The tab is found through the feed id this screen was opened with.
            OpenTabObject openTabByOriginalId = OpenTabsManager.getInstance().getOpenTabByOriginalId(mFeedId);
            if (openTabByOriginalId == null) {
                finish();
                return;
            }
            String currentTabId = openTabByOriginalId.getId();
            // Tracks whether the current tab still needs closing at the end; the first branch
            // closes it itself and clears the flag so it is not closed twice.
            boolean needCloseTab = true;
            // When this is the only tab in the history, or the most recent history entry is this
            // tab, there is nothing to go back to.
            if (!TabHelper.hasLastOpenedTabs() || TabHelper.compareLastWithCurrentTab(currentTabId)) {
                OpenTabsManager.getInstance().closeTab(currentTabId);
                TabHelper.removeTabByTabId(currentTabId);
                needCloseTab = false;
                finish();
            } else {
                // The popped history entry is looked up as a tab. If the history gave no id, the
                // manager's stored last tab id is used instead.
                String lastOpenTabId = TabHelper.getLastOpenedTabAndRemove();
                OpenTabObject lastOpenedTab = OpenTabsManager.getInstance().getOpenTab(lastOpenTabId);
                if (lastOpenTabId == null) {
                    lastOpenedTab = OpenTabsManager.getInstance().getOpenTab(OpenTabsManager.getInstance().getLastOpenTabId());
                }
                if (lastOpenedTab != null) {
                    // A tab with a category id is another wall post and reopens in this activity;
                    // a tab without one is a web page and reopens in WebViewActivity.
                    if (!TextUtils.isEmpty(lastOpenedTab.getCategoryId())) {
                        Intent intent = VkWallPostActivity.instantiate(getContext(), lastOpenedTab.getOriginalObjectId(), lastOpenedTab.getCategoryId());
                        startActivity(intent);
                        finish();
                    } else {
                        // If this second lookup returns null, nothing is started and this screen
                        // does not finish.
                        OpenTabObject openTab = OpenTabsManager.getInstance().getOpenTab(lastOpenedTab.getId());
                        if (openTab != null) {
                            Intent intent = WebViewActivity.instantiate(this, new WebObject(openTab));
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    finish();
                }
            }
            // Only Up closes the current tab here; Back leaves it open so it stays in the tab
            // list.
            if (needRemoveCurrentTab && needCloseTab) {
                OpenTabsManager.getInstance().closeTab(currentTabId);
                TabHelper.removeTabByTabId(currentTabId);
            }
            // Refreshes the toolbar badge because the number of open tabs may have changed.
            updateTextCountOpenTabs();
        } catch (Exception e) {
            // Any failure in the tab lookups is logged, and the screen stays where it is.
            MyLog.e("VkWallPostActivity", "", e);
        }
    }
}
