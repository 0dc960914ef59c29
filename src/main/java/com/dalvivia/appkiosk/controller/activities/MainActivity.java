/*
 * Runs the app's main screen: a tab strip and view pager with one page per visible category, taken
 * from a live Realm query, plus a toolbar menu that shows an open-tabs counter and a feed-refresh
 * indicator. onCreate sets things up in a fixed order: monitoring and config binding (only for
 * start-screen launches), push topics, a counted interstitial ad, the storage permission, the
 * colour experiment, the adapter, the feed broadcast receiver, and deep-link handling. Feed
 * refreshes come from page selection, the indicator click, edit-category results and
 * UpdFeedReceiver broadcasts, and all of them land in the current CategoryFragment. vUpdIndicator
 * and mIsRecentlyUpdated are shared by these paths. onDestroy removes the receiver, the Realm
 * listener and the adapter registered during setup.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.adapters.CategoryTabsAdapter;
import com.dalvivia.appkiosk.controller.dialog.ExitDialogFragment;
import com.dalvivia.appkiosk.controller.fragments.CategoryFragment;
import com.dalvivia.appkiosk.controller.mvp.presenres.MainPresenter;
import com.dalvivia.appkiosk.controller.mvp.views.MainView;
import com.dalvivia.appkiosk.controller.receiver.UpdFeedReceiver;
import com.dalvivia.appkiosk.controller.service.FirebaseInstanceTokenService;
import com.dalvivia.appkiosk.model.animations.CircularReveal;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.AppMonitoring;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.ExperimentApp;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.MyLog;
import com.dalvivia.appkiosk.model.utils.NetworkUtils;
import com.dalvivia.appkiosk.model.utils.StringUtils;
import com.dalvivia.appkiosk.model.utils.TabHelper;
import com.dalvivia.appkiosk.view.ViewFeedUpdIndicator;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

public class MainActivity extends BaseNavigationBarActivity implements MainView {

    /**
     * Request code for EditCategoryActivity launches; onActivityResult never checks it and reacts
     * only to the result code.
     */
    public static final int REQUEST_CODE = 5555;

    /**
     * Intent extra read by isAnimFeed; when true, the refresh indicator starts 400 ms after the
     * menu is built.
     */
    public static final String ANIMATE_FEED_EXTRA = "kAnimFeed";
    /**
     * Preferences counter of showTeaching calls; the hint is revealed only while the stored value
     * is exactly 1.
     */
    private static final String TEACHING_EDIT = "TeachengEdit";
    /**
     * Number of first-time onCreate runs since the last interstitial request; reset to 0 whenever
     * an ad is requested.
     */
    private static final String APP_LOAD_COUNT = "app_load_count";
    private static final String FROM_START_ACTIVITY = "from_start_activity";

    /**
     * Static, so it outlives activity recreation; the fullscreen ad check runs at most once per
     * process.
     */
    private static boolean sWasAdDisplayd = false;

    private boolean mIsAnimFeed;

    @Nullable
    private AppBarLayout mAppBarLayout;

    @Nullable
    private TabLayout mTabLayout;

    private ViewPager mViewPager;

    private RelativeLayout mRelativeLayoutPlus;

    private RelativeLayout mRelativeLayoutGlobal;

    private SharedPreferences mPref;

    private CircularReveal mCircularReveal;

    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists; each use checks for
     * null first.
     */
    private ViewFeedUpdIndicator vUpdIndicator;

    @Nullable
    private TextView mTextViewCountOpenTabs;

    @Nullable
    private CoordinatorLayout mCoordinatorLayout;

    @Nullable
    private CategoryTabsAdapter mCategoriesTabsAdapter;

    /**
     * Held together with mCategoriesChangeListener only so onDestroy can detach the listener; both
     * are assigned inside the post callback of createCategoryAdapter.
     */
    private RealmResults<CategoryObject> mVisibleCategoriesRealm;
    private RealmChangeListener<RealmResults<CategoryObject>> mCategoriesChangeListener;

    /**
     * True for 2.5 s after stopFeedIndicator; while set, mFeedReceiver ignores update broadcasts.
     */
    private boolean mIsRecentlyUpdated = false;

    private static final String ACTIVITY_RECREATE = "kActivityRecreate";

    /**
     * Restored from ACTIVITY_RECREATE; when true, setupVPagerPosition keeps the current page and
     * skips the initial refresh.
     */
    private boolean mOnActivityRecreate;

    private InterstitialAd mInterstitialAd;

    private MainPresenter presenter = new MainPresenter();

    /**
     * Create intent
     *
     * @param context Context
     * @return Intent
     */
    public static Intent instantiate(Context context) {
        // Same as the two-argument form with feed animation off.
        return MainActivity.instantiate(context, false);
    }

    /**
     * Create intent
     *
     * @param context  Context
     * @param animFeed boolean - need display animation of feed
     * @return Intent
     */
    public static Intent instantiate(Context context, boolean animFeed) {
        // The screen event is sent when the intent is built, whether or not it is ever started.
        Analytics.getInstance().sendScreen("main_screen");
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(ANIMATE_FEED_EXTRA, animFeed);
        return intent;
    }

    /**
     * Also sets FROM_START_ACTIVITY, which is the only way onCreate runs initBackConfig.
     */
    public static Intent instantiate(Context context, boolean animFeed, boolean fromSplashActivity) {
        Analytics.getInstance().sendScreen("main_screen");
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(ANIMATE_FEED_EXTRA, animFeed);
        intent.putExtra(FROM_START_ACTIVITY, fromSplashActivity);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        presenter.onCreate(this);

        // Defaults to false, so intents from the shorter instantiate overloads skip
        // initBackConfig.
        boolean fromStartActivity = getIntent().getBooleanExtra(FROM_START_ACTIVITY, false);

        if (fromStartActivity) {
            initBackConfig();
        }

        setupFirebase();
        setupNavigationBarWOBackKey();
        checkIfNeedDisplayFullscreenAd();

        checkPermissions();

        NativeExpressAdView adView = new NativeExpressAdView(getApplicationContext());
        AdSize adSize = new AdSize(360,110);
        adView.setAdSize(adSize);
        adView.setAdUnitId("");

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);

        mIsAnimFeed = isAnimFeed();

        ExperimentApp experimentApp = ExperimentApp.create(getApplication());

        final ImageView ivPlus = findViewById(R.id.edit_categories_image_view);
        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = findViewById(R.id.view_pager);
        mRelativeLayoutGlobal = findViewById(R.id.relativeLayout_global);
        mRelativeLayoutPlus = findViewById(R.id.relativeLayout_plus);
        mAppBarLayout = findViewById(R.id.appbar);
        ImageView ivTeachengPlus = findViewById(R.id.image_view_plus);
        mPref = this.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);

        // If any of these views is missing, returning here skips the adapter, receiver
        // registration and deep-link handling.
        if (mViewPager == null || mTabLayout == null || ivPlus == null || ivTeachengPlus == null) {
            return;
        }

        // The white variant restyles the tab strip, the plus button and the teaching plus to a
        // white background, with grey text and accent-coloured selected tabs.
        if (experimentApp.colorExperiment() == ExperimentApp.COLOR_WHITE) {
            mTabLayout.setBackgroundResource(android.R.color.white);
            mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent));
            int colorGrey = ContextCompat.getColor(this, R.color.color_tablayaut_experement_text);
            int colorBlue = ContextCompat.getColor(this, R.color.colorAccent);

            ivPlus.setImageResource(R.drawable.ic_add_tap_bar_dark);
            ivPlus.setBackgroundResource(R.drawable.bg_shadow_white);
            ivTeachengPlus.setImageResource(R.drawable.ic_add_tap_bar_dark);
            ivTeachengPlus.setBackgroundResource(android.R.color.white);
            mTabLayout.setTabTextColors(colorGrey, colorBlue);
        }

        // Runs before createCategoryAdapter, so the hidden showcase is already excluded when the
        // adapter receives the visible categories.
        if (isNeedHideShowcase()) {
            CategoriesDataManager.getInstance().changeVisibleShowcase(false);
        }

        createCategoryAdapter();

        IntentFilter filter = new IntentFilter(UpdFeedReceiver.UPD_FEED_RECEIVER_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mFeedReceiver, filter);

        // A launch that carries a data URI ends here: WebViewActivity opens the URL and this
        // activity finishes.
        openBrowser();

        System.setProperty("http.agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

        sendAnalyticsOpenTabs();
    }

    /**
     * Builds the tab adapter over a live query of visible categories and binds it to the tab
     * strip. The page listener, the start position and the Realm listener are deferred with post,
     * so they run after the current setup pass. If querying or binding throws, the app restarts at
     * SplashActivity; exceptions thrown later inside the posted block are not caught here.
     */
    private void createCategoryAdapter() {
        try {
            final RealmResults<CategoryObject> visibleCategoriesRealm = CategoriesDataManager.getInstance().getVisibleCategoriesRealm();
            mCategoriesTabsAdapter = new CategoryTabsAdapter(getSupportFragmentManager(), visibleCategoriesRealm);

            mViewPager.setAdapter(mCategoriesTabsAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
            mViewPager.post(() -> {

                mViewPager.addOnPageChangeListener(createChangeListener());

                setupVPagerPosition();

                // Redraw tab bar; onDestroy removes the listener.
                mVisibleCategoriesRealm = visibleCategoriesRealm;
                // Each Realm change posts notifyDataSetChanged to the main looper, so it runs
                // outside the notification callback; failures are logged instead of crashing the
                // screen.
                mCategoriesChangeListener = element -> {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            if (mCategoriesTabsAdapter != null) {
                                mCategoriesTabsAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            MyLog.e("CategoryTabsAdapter (notifyDataSetChanged)", e);
                        }
                    });
                };
                visibleCategoriesRealm.addChangeListener(mCategoriesChangeListener);

            });
        } catch (Exception e) {
            // Fallback path: restart from the splash screen and close this one. The
            // edit-categories click listener below is still attached.
            startActivity(SplashActivity.newInstance(this));
            e.printStackTrace();
            finish();
        }

        // Click listener for [ + ] button
        View editCategories = findViewById(R.id.edit_categories_clickable);
        // The clickable view is optional in the layout; without it, categories can still be edited
        // from the options menu.
        if (editCategories != null) {
            editCategories.setOnClickListener(view -> {
                Analytics.getInstance().sendEvent("main_screen", "BUTTON_CHOOSE_CATEGORY");
                startActivityForResult(EditCategoryActivity.instantiate(MainActivity.this), REQUEST_CODE);
            });
        }

    }

    /**
     * Increments and stores the launch count, then decides whether to request an interstitial.
     * Example with displayEvery 3: counts 1 and 2 show nothing, count 3 gives 3 % 3 == 0, so an ad
     * is requested and the count resets to 0. With displayEvery 0 every first run requests an ad;
     * a negative value never does.
     */
    private void checkIfNeedDisplayFullscreenAd() {
        if (!sWasAdDisplayd) {
            sWasAdDisplayd = true;

            SharedPreferences sharedPrefs = this.getContext().getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
            // The increment happens even when fullscreen ads are disabled, so the count keeps
            // growing in that case.
            int appLoadCount = sharedPrefs.getInt(APP_LOAD_COUNT, 0) + 1;
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putInt(APP_LOAD_COUNT, appLoadCount);
            ed.apply();
            ed.commit();

            ConfigManager configManager = ConfigManager.instance(getContext());
            if (configManager.getAdVisibleFullscreen()) {
                boolean needShowAd = false;

                int displayEvery = configManager.getAdFullscreenDisplayEvery();
                if (displayEvery > 0) {
                    needShowAd = appLoadCount % displayEvery == 0;
                } else if (displayEvery == 0) {
                    needShowAd = true;
                }

                if (needShowAd) {
                    mInterstitialAd = new InterstitialAd(this.getContext());
                    mInterstitialAd.setAdUnitId(configManager.getAdFullscreenId());

                    mInterstitialAd.loadAd(new AdRequest.Builder().build());

                    // The ad is shown the moment it finishes loading, over whatever screen is in
                    // front.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }
                    });

                    // The reset happens when the ad is requested, not when it is shown, so a
                    // failed load still restarts the count.
                    ed.putInt(APP_LOAD_COUNT, 0);
                    ed.apply();
                    ed.commit();
                }
            }
        }
    }

    // The showcase is hidden in the com.newsstand.babyfind build
    private boolean isNeedHideShowcase() {
        // Also forces page 0 in setupVPagerPosition.
        return Newsstand.applicationContext.getPackageName().equals("com.newsstand.babyfind");
    }

    /**
     * Runs only when the launch intent has FROM_START_ACTIVITY set. It records first start,
     * session and open count, sets up updates, then has the presenter bind the app config.
     */
    private void initBackConfig() {
        AppMonitoring monitoring = AppMonitoring.create(this);
        monitoring.fixTimeFirstSatart();
        monitoring.fixStartSession();
        monitoring.calcOpenAppCount();
        monitoring.setupUpdate();

        presenter.bindConfigApp();
    }

    // Subscribe to Firebase
    private void setupFirebase() {
        // The push token is sent for every build; only the two package names below also subscribe
        // to an extra topic.
        FirebaseInstanceTokenService.sendPushTokenAndSubscribe(this);

        switch (Newsstand.applicationContext.getPackageName()) {
            case "com.newsstand.dating":
                FirebaseMessaging.getInstance().subscribeToTopic("dating");
                break;
            case "com.newsstand.datingsites":
                FirebaseMessaging.getInstance().subscribeToTopic("dating_ru");
                break;
        }
    }

    public boolean isAnimFeed() {
        return getIntent().getBooleanExtra(ANIMATE_FEED_EXTRA, false);
    }

    @NonNull
    private ViewPager.OnPageChangeListener createChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // When a tab is pressed or selected by swipe
            @Override
            public void onPageSelected(int position) {
                // The 750 ms delay and the position recheck mean that, during a fast swipe, only
                // the page still showing refreshes. Example: page 2 and then page 3 selected
                // within 750 ms; the callback for 2 sees current item 3 and does nothing, and the
                // callback for 3 refreshes.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (mViewPager != null) {
                        if (position == mViewPager.getCurrentItem()) {
                            updateFeed();
                        }
                    }
                }, 750);
            }
        };
    }

    // When app inited from third side
    private void openBrowser() {
        // Treats a data URI on the launch intent as a link to open, handing off to the in-app
        // browser.
        final Intent parentIntent = getIntent();
        final Uri data = parentIntent.getData();
        if (data != null) {
            String url = data.toString();
            // The WebObject gets a freshly generated id and the domain extracted from the URL.
            WebObject webObjectItem = new WebObject(url, GenerateID.generate(),
                    StringUtils.extractDomainUrl(url));
            Analytics.getInstance().sendEvent("main_screen", "other_site " + url, "Magazine picked");
            startActivity(WebViewActivity.instantiate(MainActivity.this, webObjectItem, true, false));
            finish();
        }
    }

    private void checkPermissions() {
        // The request's outcome is ignored; errors are only printed.
        boolean isGrantedRWExtMemory = RxPermissions.getInstance(getContext()).isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!isGrantedRWExtMemory) {
            RxPermissions.getInstance(getContext()).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(isGranted -> {
                    }, Throwable::printStackTrace);
        }
    }

    private void sendAnalyticsOpenTabs() {
        // Logs the number of open tabs once per onCreate as an analytics event.
        long countTabs = OpenTabsManager.getInstance().getOpenedTabsCount();
        String eventTabInfo = "COUNT: " + countTabs;
        Analytics.getInstance().sendEvent("main_screen", eventTabInfo, "session open tabs");
    }

    /**
     * Start Update Feed in current fragment
     */
    private void updateFeed() {
        // When offline, neither the indicator nor the fragment update starts.
        if (NetworkUtils.isNetworkConnected()) {
            startFeedIndicator();
            currentFragmentUpdFeed(true);
        }
    }

    /**
     * Start loading indicator on toolbar
     */
    public void startFeedIndicator() {
        if (vUpdIndicator != null) {
            vUpdIndicator.start();

            // Safety timeout: if stopFeedIndicator has not been called within 30 s, the indicator
            // is stopped here.
            new Handler().postDelayed(() -> {
                if (vUpdIndicator != null) {
                    if (vUpdIndicator.isLoading()) {
                        vUpdIndicator.stop();
                    }
                }
            }, 30000L);
        }
    }

    /**
     * Start loading data in current fragment
     *
     * @param isForcedUpd Boolean - forced update
     * @return Boolean - whether the fragment requested an update
     */
    private boolean currentFragmentUpdFeed(boolean isForcedUpd) {
        // Asks the adapter for the item at the current page; only a CategoryFragment receives the
        // forced request, and any other item yields false.
        Object object = mCategoriesTabsAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        if (object instanceof CategoryFragment) {
            CategoryFragment categoryFragment = (CategoryFragment) object;
            return categoryFragment.requestFeedUpd(isForcedUpd);
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets the TabHelper show-feed flag each time the screen becomes visible.
        TabHelper.setNeedShowFeed(false);
        registerBroadcast(mCoordinatorLayout);
    }

    /**
     * Chooses the start page: 0 when the showcase category has at least one site or the build
     * hides the showcase, otherwise 1. Example: showcase present with 0 sites in a normal build
     * gives page 1.
     */
    private void setupVPagerPosition() {
        // Skip when the activity was recreated
        if (!mOnActivityRecreate) {
            // Set current page position
            CategoryObject shc = CategoriesDataManager.getInstance().getShowcase();
            if ((shc != null && MagazinesManager.getInstance().getSitesCount(shc.getId()) > 0) || isNeedHideShowcase()) {
                mViewPager.setCurrentItem(0);
            } else {
                mViewPager.setCurrentItem(1);
            }
            // Errors from the initial refresh are printed rather than propagated out of the posted
            // callback.
            try {
                updateFeed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the teaching hint on any touch
     *
     * @param ev MotionEvent
     * @return boolean
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere starts the exit reveal of both hint layouts once the hint has been
        // created; the event is then dispatched normally.
        try {
            if (mCircularReveal != null && mRelativeLayoutPlus != null && mRelativeLayoutGlobal != null) {
                mCircularReveal.exitReveal(mRelativeLayoutPlus);
                mCircularReveal.exitReveal(mRelativeLayoutGlobal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem openTabsItem = menu.findItem(R.id.item_open_tabs);
        MenuItem feedUpdIndicatorItem = menu.findItem(R.id.item_feed_update_indicator);

        View actionViewNotifCount = openTabsItem.getActionView();
        // The cast relies on this menu item's action view being a ViewFeedUpdIndicator.
        vUpdIndicator = (ViewFeedUpdIndicator) feedUpdIndicatorItem.getActionView();
        mTextViewCountOpenTabs = actionViewNotifCount.findViewById(R.id.text_view_count_tabs);
        updateTextCountOpenTabs();

        actionViewNotifCount.setOnClickListener(this::onClickCountTabs);

        vUpdIndicator.setOnClickListener(this::onClickUpdFeed);
        // Delayed 400 ms so the indicator has been set up before animating; this runs only for
        // launches with feed animation requested.
        vUpdIndicator.postDelayed(() -> {
            if (mIsAnimFeed) {
                startFeedIndicator();
            }
        }, 400);
        forceMenuToShowIcons(menu);
        return true;
    }

    public void updateTextCountOpenTabs() {

        if (mTextViewCountOpenTabs != null) {
            long openTabs = OpenTabsManager.getInstance().getOpenedTabsCount();

            String textCountOpenTabs;

            // Badge text: 0 gives an empty badge, 42 gives "42", 150 gives "+99".
            if (openTabs == 0) {
                textCountOpenTabs = "";
            } else if (openTabs > 99) {
                textCountOpenTabs = "+99";
            } else {
                textCountOpenTabs = String.valueOf(openTabs);
            }

            mTextViewCountOpenTabs.setText(textCountOpenTabs);
        }
    }

    private void onClickCountTabs(View view) {
        Analytics.getInstance().sendEvent("main_screen", "Pressed icon open tabs MAIN");
        startActivity(OpenedTabsActivity.instantiate(MainActivity.this));
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * A manual refresh is always forced and, unlike updateFeed, does not check the network first.
     */
    private void onClickUpdFeed(View view) {
        startFeedIndicator();
        Analytics.getInstance().sendEvent("main_screen", "REFRESH_CATEGORY");
        currentFragmentUpdFeed(true);
    }

    /**
     * Stops the indicator and opens a 2.5 s window in which feed broadcasts are ignored. Before
     * the menu exists nothing happens, so broadcasts are not suppressed.
     */
    public void stopFeedIndicator() {
        if (vUpdIndicator != null) {
            vUpdIndicator.stop();
            mIsRecentlyUpdated = true;
            // Every call schedules its own reset, so after overlapping calls the earliest timer
            // clears the flag.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () ->
                            mIsRecentlyUpdated = false,
                    2500L);
        }
    }

    /**
     * Expand the hidden app bar back to normal size
     */
    public void showAppBar() {
        // Resets the behaviour offset to 0, the fully expanded position, and then passes a
        // one-pixel nested pre-scroll through the behaviour.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(mCoordinatorLayout, mAppBarLayout, null, 0, 1, new int[2]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; unknown items defer to the base class.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.item_about_app:
                startActivity(AboutActivity.instantiate(MainActivity.this));
                break;
            case R.id.item_open_bookmarks:
                startActivity(BookmarksActivity.instantiate(MainActivity.this));
                break;
            case R.id.item_edit_categories:
                Analytics.getInstance().sendEvent("main_screen", "MENU_CHOOSE_CATEGORY");
                startActivityForResult(EditCategoryActivity.instantiate(MainActivity.this), REQUEST_CODE);
                break;
            case R.id.item_other_apps:
                startActivity(OtherAppsActivity.instantiate(MainActivity.this));
                break;
            case R.id.item_privacy_policy:
                startActivity(PrivacyActivity.newInstance(MainActivity.this));
                break;
            case R.id.item_share:
                shareAppInfo();
                break;
            case R.id.item_exit_app:
                ExitDialogFragment.create().show(getSupportFragmentManager(), "dialogExit");
                Analytics.getInstance().sendEvent("main_screen", "pressed_main_munu_exit");
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Receives the ids of categories with fresh content. Only the category of the page now showing
     * matters. If its fragment can show the cloud, the cloud is shown; otherwise the indicator
     * starts and the fragment requests an update. Both actions run through runOnUiThread.
     */
    private UpdFeedReceiver mFeedReceiver = new UpdFeedReceiver() {

        @Override
        public void onUpdIds(List<String> updCatIds) {
            // Если фид недавно был обновлен
            if (mIsRecentlyUpdated) {
                return;
            }
            // Example: updCatIds ["a","b"] with the current fragment on "b" acts on the second id
            // and returns; ["a"] does nothing.
            if (mCategoriesTabsAdapter != null && mViewPager != null) {
                // Получаем фрагмент, который отображается сейчас во ViewPager-е
                Object object = mCategoriesTabsAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if (object != null) {
                    CategoryFragment categoryFragment = (CategoryFragment) object;

                    // Получаем id текущего отображаемого фрагмента
                    String currentCategory = categoryFragment.getArguments().getString(CategoryFragment.CATEGORY_ID_EXTRA);

                    // Проверяем имеются ли в списку обновлений такой id категории
                    for (String categoryId : updCatIds) {
                        // Если да - обновляем
                        if (TextUtils.equals(categoryId, currentCategory)) {
                            if (categoryFragment.canShowCloud()) {
                                runOnUiThread(categoryFragment::showTopCloudy);
                                return;
                            } else {
                                runOnUiThread(() -> {
                                    startFeedIndicator();
                                    categoryFragment.requestFeedUpd();
                                });
                                return;
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Call if there was onBackPress in OpenedTabs
        updateTextCountOpenTabs();

        showTeaching();
    }

    public void showTeaching() {
        // Trace: stored 0 hides the hint and stores 1; the next call finds 1, reveals the hint and
        // stores 2; from then on the hint stays hidden and the counter stops changing.
        int showTeaching = mPref.getInt(TEACHING_EDIT, 0);
        if (showTeaching == 1) {

            if (mRelativeLayoutGlobal.getVisibility() == View.GONE) {
                mRelativeLayoutGlobal.setVisibility(View.VISIBLE);
            }

            if (mRelativeLayoutPlus.getVisibility() == View.GONE) {
                mRelativeLayoutPlus.setVisibility(View.VISIBLE);
            }

            mCircularReveal = CircularReveal.create();
            // Posted so each reveal starts after the visibility change has been laid out.
            mRelativeLayoutPlus.post(() -> mCircularReveal.enterReveal(mRelativeLayoutPlus));

            mRelativeLayoutGlobal.post(() -> mCircularReveal.enterReveal(mRelativeLayoutGlobal));

            mPref.edit().putInt(TEACHING_EDIT, showTeaching + 1).apply();
        } else {
            if (showTeaching < 1) {
                mPref.edit().putInt(TEACHING_EDIT, showTeaching + 1).apply();
            }
            mRelativeLayoutGlobal.setVisibility(View.GONE);
            mRelativeLayoutPlus.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCategoriesTabsAdapter != null) {
            // Only these two result codes refresh the tabs and the feed; other results, including
            // cancel, leave the tabs as they are.
            if (resultCode == EditCategoryActivity.CODE_CATEGORIES_CHANGED ||
                    resultCode == EditSiteActivity.CODE_SITES_CHANGED) {
                mCategoriesTabsAdapter.notifyDataSetChanged();

                // Refresh feed after changing tabs
                updateFeed();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Context getContext() {
        // The presenter and MainView callers get this activity itself as the context.
        return this;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            Analytics.getInstance().sendEvent("main_screen", "Show menu");
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always stores true, so any restored instance skips the initial page positioning and
        // refresh.
        outState.putBoolean(ACTIVITY_RECREATE, true);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mOnActivityRecreate = savedInstanceState.getBoolean(ACTIVITY_RECREATE, false);
    }

    @Override
    protected void onDestroy() {
        // Undoes the onCreate registrations: the broadcast receiver, the Realm listener, then the
        // adapter, so the pager lets go of its fragments before the base class is destroyed.
        this.unregisterReceiver(mFeedReceiver);
        if (mVisibleCategoriesRealm != null) {
            mVisibleCategoriesRealm.removeChangeListener(mCategoriesChangeListener);
        }
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
        super.onDestroy();
    }

}
