/*
 * Shows one category as a grid of sites and feed items in a RecyclerView, and turns adapter
 * selections into activity launches, shares, background tabs and analytics events. onCreateView
 * builds the adapter, the grid layout manager, the span lookup and the margin decorator from one
 * shared column count. A scroll listener shows the up button, starts GIFs in visible rows and
 * shows or hides the top "cloudy" banner, whose shown state is kept in the arguments bundle.
 * requestFeedUpd asks FeedDataManager for fresh items; an empty result starts 5-second polling
 * plus a 30-second cutoff, and every refresh path ends in onUpgradeComplete. The presenter is
 * bound in onCreateView and released in onDestroy.
 */
package com.dalvivia.appkiosk.controller.fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.activities.AddSourceActivity;
import com.dalvivia.appkiosk.controller.activities.EditSiteActivity;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.PhotoActivity;
import com.dalvivia.appkiosk.controller.activities.VkGroupActivity;
import com.dalvivia.appkiosk.controller.activities.VkWallPostActivity;
import com.dalvivia.appkiosk.controller.activities.WebViewActivity;
import com.dalvivia.appkiosk.controller.activities.YouTubePlayerActivity;
import com.dalvivia.appkiosk.controller.activities.YoutubeChannelActivity;
import com.dalvivia.appkiosk.controller.adapters.CategoryRecyclerViewAdapter;
import com.dalvivia.appkiosk.controller.adapters.helpers_adapter.GridMarginDecorator;
import com.dalvivia.appkiosk.controller.mvp.presenres.CategoryPresenter;
import com.dalvivia.appkiosk.controller.mvp.views.CategoryView;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.ConfigManager;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.MyLog;
import com.dalvivia.appkiosk.view.viewshelper.CloudyNewsDelegate;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements CategoryView so the presenter can call back the show*Activity methods after a web
 * object is selected.
 */
public class CategoryFragment extends Fragment implements CategoryView {

    /**
     * Top list margins in dp; topMarginRv picks one and createGridMarginDecorator converts it to
     * pixels.
     */
    public static final float TOP_MARGIN_RV_TABLET = 24;
    public static final float TOP_MARGIN_RV_PHONE = 16;

    /**
     * Argument keys. showTopCloudy and requestFeedUpd write the cloudy flag back into the same
     * arguments bundle, so restoreStateCloudy can rebuild the banner state when the view is
     * recreated.
     */
    public static final String CATEGORY_ID_EXTRA = "kCategoryId";
    public static final String IS_STATE_CLOUDY_EXTRA = "kIsShowCloudy";

    public static final String TAG = "CategoryFragment";
    public static final String PREFIX_HTTPS_VK_COM = "https://vk.com";

    /**
     * Read once at construction; it drives the column count, the top margin and configTablet.
     */
    private boolean isTablet = HelperUtils.isTablet();
    private CategoryPresenter presenter = new CategoryPresenter();
    /**
     * Non-null only while retry polling runs; onUpgradeComplete unsubscribes it and sets it back
     * to null.
     */
    private Subscription retryCallObservable = null;
    /**
     * Makes checkIfNeedRetrying post only one 30-second cutoff per refresh cycle;
     * onUpgradeComplete resets it.
     */
    private boolean isLoaderActive = false;
    private CategoryRecyclerViewAdapter adapter;
    private GridLayoutManager manager;
    private View vBtnUp;
    private View vFeedBottomLoader;
    private CloudyNewsDelegate cloudyHelper;
    private ViewGroup vEmptyShowcase;

    /**
     * Only the category id is stored, so a new fragment has no cloudy flag and restoreStateCloudy
     * falls back to false and hides the banner.
     */
    public static CategoryFragment instantiate(String categoryId) {
        CategoryFragment fragment = new CategoryFragment();

        Bundle args = new Bundle();
        args.putString(CATEGORY_ID_EXTRA, categoryId);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the presenter before the views exist; onDestroy releases it.
        presenter.onCreate(this);

        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        vEmptyShowcase = (ViewGroup) rootView.findViewById(R.id.view_empty_showcase);
        Button bEmptyShowcase = (Button) rootView.findViewById(R.id.button_empty_screen);
        vBtnUp = rootView.findViewById(R.id.iv_btn_up);
        vFeedBottomLoader = rootView.findViewById(R.id.view_feed_bottom_loader);
        // The delegate must exist before restoreStateCloudy, which calls it right away.
        cloudyHelper = CloudyNewsDelegate.create(rootView.findViewById(R.id.root_cloudy_news_top));
        cloudyHelper.setClickCloudyNews(this::onClickTopCloudy);
        restoreStateCloudy();

        // getArguments is used without a null check, so the fragment needs arguments holding this
        // key, as instantiate provides.
        String categoryId = getArguments().getString(CATEGORY_ID_EXTRA);
        // One value is shared by the adapter, the layout manager, the span lookup and the
        // decorator, so all of them agree on the number of columns.
        int spanCount = calcSpanCount();

        bEmptyShowcase.setOnClickListener(v -> onClickButtonInShowcase(categoryId));
        ConfigManager configManager = ConfigManager.instance(getContext());
        // The config value is narrowed to int before it reaches the adapter.
        int adMobEvery = (int) configManager.getAdMobNativeEvery();
        int adStarPosition = configManager.getAdFeedStarPosition();
        adapter = new CategoryRecyclerViewAdapter(getContext(), categoryId, spanCount, adMobEvery, adStarPosition, isTablet);
        adapter.setBigAdMobBannerId(configManager.getBigAdMobBannerId());
        adapter.setSmallAdMobBannerId(configManager.getMiniAdMobBannerId());
        // The handler captures categoryId for the launches it makes.
        adapter.setSelectionHandler(createSelectionHandler(categoryId));

        manager = new GridLayoutManager(getContext(), spanCount);
        manager.setSpanSizeLookup(createSpanSizeLookup(spanCount));
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(createGridMarginDecorator(spanCount));
        recyclerView.setAdapter(adapter);

        // Runs after setAdapter because the posted width update and the scroll listener both use
        // the adapter.
        configRecyclerView(recyclerView);

        vBtnUp.setOnClickListener(this::onClickBtnUp);

        configTablet(rootView);

        // animFeedBottom needs a non-null adapter, which is set above, so only the host activity's
        // isAnimFeed decides here.
        vFeedBottomLoader.setVisibility(animFeedBottom() ? View.VISIBLE : View.GONE);
        // Hides the bottom loader after 30 seconds if it is still visible, whatever state the
        // refresh is in.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(vFeedBottomLoader != null && vFeedBottomLoader.getVisibility() == View.VISIBLE) {
                vFeedBottomLoader.setVisibility(View.GONE);
            }
        }, 30 * 1000);

        return rootView;
    }

    public void restoreStateCloudy() {
        if (getArguments().getBoolean(IS_STATE_CLOUDY_EXTRA, false)) {
            cloudyHelper.clouduNewsTopShow();
        } else {
            cloudyHelper.clouduNewsTopHide();
        }
    }

    /**
     * Tablet with sites shown uses the span_count_site_grid_tablet integer and a phone uses
     * span_count_site_grid; when isNeedShowSites is false the grid has a single column.
     */
    public int calcSpanCount() {
        return isNeedShowSites() ? isTablet ?
                getResources().getInteger(R.integer.span_count_site_grid_tablet)
                :
                getResources().getInteger(R.integer.span_count_site_grid)
                :
                1;
    }

    private boolean isNeedShowSites() {
        // False only when the application's package name equals this one string; it reads the
        // static application context and not the fragment's.
        return !Newsstand.applicationContext.getPackageName().equals("com.newsstand.babyfind");
    }

    private void onClickButtonInShowcase(String categoryId) {
        Analytics.getInstance().sendEvent("main_screen", "PRESS_CHOOSE_SITE_MYSHOWCASE");
        startActivityForResult(EditSiteActivity.instantiate(getContext(), categoryId), 5555);
    }

    @NonNull
    private CategoryRecyclerViewAdapter.SelectionHandler createSelectionHandler(String categoryId) {
        return new CategoryRecyclerViewAdapter.SelectionHandler() {
            @Override
            public void onSelect(View view, WebObject web, boolean isFeedVk) {
                // Passes the tap to the presenter, which calls back one of the show*Activity
                // methods below.
                presenter.onSelectWebObject(view, web, isFeedVk);
            }

            @Override
            public void onAddSiteSelected() {
                CategoryObject category = CategoriesDataManager.getInstance().getCategory(categoryId);
                // When the category is unknown nothing is logged and no screen opens.
                if(category!= null) {
                    Analytics.getInstance().sendEvent("main_screen", category.getName(), "ADD_BUTTON_SITES");
                    startActivityForResult(EditSiteActivity.instantiate(getContext(), categoryId), 5555);
                }
            }

            @Override
            public void onEditSiteSelected(String siteId) {
                Analytics.getInstance().sendEvent("main_screen", "Edit magazine");
                startActivity(AddSourceActivity.instantiate(getContext(), siteId, categoryId));
            }

            @Override
            public void onItemCount(int count) {
                // Acts only in showcase mode. The visibility check keeps it from posting a change
                // the view already has, and post applies the change later on the UI thread,
                // outside the adapter callback. A view left INVISIBLE is never shown by this
                // branch, since it checks for GONE.
                if(adapter.isShowcase()) {
                    if (count == 0) {
                        if (vEmptyShowcase.getVisibility() == View.GONE) {
                            vEmptyShowcase.post(() -> vEmptyShowcase.setVisibility(View.VISIBLE));
                        }
                    } else {
                        if (vEmptyShowcase.getVisibility() == View.VISIBLE) {
                            vEmptyShowcase.post(() -> vEmptyShowcase.setVisibility(View.GONE));
                        }
                    }
                }
            }

            @Override
            public void onOpenVideoPlay(String videoUrl) {
                startActivity(YouTubePlayerActivity.instantiate(getContext(), videoUrl));
            }

            @Override
            public void onShare(String url, String title) {
                Analytics.getInstance().sendEvent("main_screen", "SHARE_FEED");
                HelperUtils.share(getContext(), url, title);
            }

            @Override
            public void onSelectNewTab(WebObject web) {
                // The tab is opened in the background through OpenTabsManager; the snackbar and
                // the tab counter update only while the fragment still has a view.
                OpenTabsManager.getInstance().getWebViewFragment(web.getObjectId(), web.getUrl(), web.getSource());
                String msgText = getString(R.string.open_new_tab_vw);
                View view = getView();
                if(view != null) {
                    Analytics.getInstance().sendEvent("main_screen", "Open background magazine");
                    Snackbar.make(view, msgText, Snackbar.LENGTH_SHORT).show();
                    updateTextCountOpenTabs();
                }
            }

            @Override
            public void onSelectNewTabForVkWallPost(FeedObject feedObject) {
                OpenTabsManager.getInstance().createWallPostTabIfNeed(feedObject.getId(), feedObject.getCategoryId(), feedObject.getUrl(), feedObject.getRepostName(), null);
                String msgText = getString(R.string.open_new_tab_vw);
                View view = getView();
                if(view != null) {
                    Snackbar.make(view, msgText, Snackbar.LENGTH_SHORT).show();
                    updateTextCountOpenTabs();
                }
            }

            @Override
            public void onOpenPhoto(View view, String categoryId, String feedId, String photoValue) {
                // The photo screen scales up from the tapped view's own bounds.
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                startActivity(PhotoActivity.instantiate(getContext(), categoryId, feedId, photoValue), options.toBundle());
                Analytics.getInstance().sendEvent("main_screen", "PHOTO_PRESS_FEED");
            }

            @Override
            public void onFeedbackGooglePlay() {
                HelperUtils.sendMail(getContext(), getString(R.string.products_dalvivia_com));
            }

            @Override
            public void onFeedbackEmail() {
                HelperUtils.onLeaveComment(getContext());
            }

            @Override
            public void onVkPostOpen(String feedId) {
                startActivity(VkWallPostActivity.instantiate(getContext(), feedId, categoryId));
            }
        };
    }

    @NonNull
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter decides how many of the spanCount columns the item at each position
                // takes.
                return adapter.getSpanSize(spanCount, position);
            }
        };
    }

    @NonNull
    public GridMarginDecorator createGridMarginDecorator(int spanCount) {
        // 8 dp of spacing and the top margin are converted to pixels; at density 2.0, 8 dp becomes
        // 16 px and the 24 dp tablet top margin becomes 48 px.
        return new GridMarginDecorator(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginRv(), getResources().getDisplayMetrics()),
                spanCount
        );
    }

    public void configRecyclerView(RecyclerView recyclerView) {
        float density = getResources().getDisplayMetrics().density;
        // The width is read after layout through post and converted from pixels to dp; for example
        // 1080 px at density 3.0 gives 360.
        recyclerView.post(() -> adapter.setWidthFull((int) (recyclerView.getWidth() / density)));
        recyclerView.addOnScrollListener(createScrollListener());
    }

    public void configTablet(View rootView) {
        if(isTablet) {
            HelperUtils.configuresViewMargin(getActivity(), rootView.findViewById(R.id.view_content_conteiner));
        }
    }

    public boolean animFeedBottom() {
        Activity act = getActivity();
        // Casts the host to MainActivity with no type check whenever it is non-null.
        return act != null && adapter != null && ((MainActivity)act).isAnimFeed();
    }

    private void updateTextCountOpenTabs() {
        FragmentActivity activity = getActivity();
        // The type check makes this do nothing under any other host activity.
        if(activity instanceof MainActivity) {
            ((MainActivity)activity).updateTextCountOpenTabs();
        }
    }

    protected float topMarginRv() {
        return isTablet ? TOP_MARGIN_RV_TABLET : TOP_MARGIN_RV_PHONE;
    }

    @NonNull
    private RecyclerView.OnScrollListener createScrollListener() {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                // The up button appears once the last visible position passes the site and
                // not-enough-cache count plus 10; with a count of 4, position 15 shows it and
                // position 14 hides it.
                if (lastVisibleItemPosition > adapter.getSiteAndNotEnoughCacheCount() + 10) {
                    vBtnUp.setVisibility(View.VISIBLE);
                } else {
                    vBtnUp.setVisibility(View.GONE);
                }
                int indexFirst = manager.findFirstVisibleItemPosition();
                // GIFs start at the first visible row and at the row just before the last visible
                // one.
                int indexLast = lastVisibleItemPosition - 1;

                startGifByPosition(recyclerView, indexLast);
                startGifByPosition(recyclerView, indexFirst);
                controlVisibilityCloudyTop(dy, indexFirst);
            }
        };
    }

    private void startGifByPosition(RecyclerView recyclerView, int position) {
        if(adapter.gifAt(position)) {
            RecyclerView.ViewHolder vHolder = recyclerView.findViewHolderForAdapterPosition(position);
            // findViewHolderForAdapterPosition can return null for a row that is not laid out;
            // instanceof then fails and nothing starts.
            if(vHolder instanceof CategoryRecyclerViewAdapter.FeedViewHolderTStBgif) {
                CategoryRecyclerViewAdapter.FeedViewHolderTStBgif hGif = (CategoryRecyclerViewAdapter.FeedViewHolderTStBgif) vHolder;
                hGif.startGif();
            }
        }
    }

    private void controlVisibilityCloudyTop(int dy, int indexFirst) {
        // The banner reacts to scrolling only while the first visible item is a feed, ad or rate
        // row; over any other item it is hidden at once.
        int viewType = adapter.getCacheItemViewType(indexFirst);
        // view types 5 and 6 are treated like feed items
        boolean viewTypeFeed = CategoryRecyclerViewAdapter.ViewType.isViewTypeFeed(viewType) || CategoryRecyclerViewAdapter.ViewType.VIEW_TYPE_AD_BLOCK == viewType || CategoryRecyclerViewAdapter.ViewType.VIEW_TYPE_RATE_APP == viewType;

        if(viewTypeFeed) {
            // Scroll steps of 10 px or less in either direction change nothing. Scrolling up shows
            // the banner only when the flag is set in the arguments, and scrolling down hides it
            // whatever the flag says.
            if(dy < -10) { //scroll up
                if( getArguments().getBoolean(IS_STATE_CLOUDY_EXTRA, false)) {
                    cloudyHelper.clouduNewsTopAnimShow();
                }
            }
            if(dy > 10) { //scroll down
                cloudyHelper.clouduNewsTopAnimHide();
            }
        } else {
            cloudyHelper.clouduNewsTopHide();
        }
    }

    public void onClickBtnUp(View view) {
        Analytics.getInstance().sendEvent("main_screen", "PRESS_UP_FEED");
        // Jumps to the top without smooth scrolling, then shows the app bar on a host cast to
        // MainActivity without a check.
        manager.scrollToPosition(0);
        ((MainActivity)getActivity()).showAppBar();
    }

    /**
     * Common end of every refresh path: success, no request made, and the 30-second cutoff.
     * Setting the field back to null lets a later retryRequest start a new subscription.
     */
    private void onUpgradeComplete() {
        if(retryCallObservable != null) {
            if(!retryCallObservable.isUnsubscribed()) {
                retryCallObservable.unsubscribe();
            }
            retryCallObservable = null;
        }

        isLoaderActive = false;
        vFeedBottomLoader.setVisibility(View.GONE);

        Context activity = getActivity();
        if(activity instanceof MainActivity) {
            MainActivity act = (MainActivity)activity;

            act.stopFeedIndicator();

            if (adapter != null && adapter.isShowcase()) {
                // In showcase mode this writes false under MainActivity.ANIMATE_FEED_EXTRA in the
                // host activity's intent.
                act.getIntent().putExtra(MainActivity.ANIMATE_FEED_EXTRA, false);
            }
        }
    }

    @Override
    public void showVkGroupActivity(WebObject web) {
        // Started from the activity and not the fragment, so the result goes to the activity's
        // onActivityResult.
        getActivity().startActivityForResult(VkGroupActivity.instantiate(getContext(), web, getArguments().getString(CATEGORY_ID_EXTRA)), 5555);
    }

    @Override
    public void showWebViewActivity(View view, WebObject web) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, "transition");

        // The reveal centre is the view's horizontal middle and half a height below its bottom
        // edge; a 300x100 view at (100, 200) gives revealX 250 and revealY 350.
        int revealX = (int) (view.getX() + view.getWidth() / 2);
        int revealY = (int) (view.getY() + view.getHeight() + view.getHeight() / 2);

        Intent intent = WebViewActivity.instantiate(getContext(), web, true);
        intent.putExtra(WebViewActivity.REVEAL_X_EXTRA, revealX);
        intent.putExtra(WebViewActivity.REVEAL_Y_EXTRA, revealY);

        // The shared-element transition uses the view's "transition" name, and the result goes to
        // the activity.
        ActivityCompat.startActivityForResult(getActivity(), intent, 5555, options.toBundle());
    }

    @Override
    public void showYoutubeChannelActivity(WebObject web) {
        getActivity().startActivityForResult(YoutubeChannelActivity.instantiate(getContext(), web, getArguments().getString(CATEGORY_ID_EXTRA)), 5555);
    }

    @Override
    public void onResume() {

        String categoryId = getArguments().getString(CATEGORY_ID_EXTRA);
        CategoriesDataManager categoriesManager = CategoriesDataManager.getInstance();
        // Refilters only when the categories manager reports a change for this category.
        if(categoryId != null && adapter != null && categoriesManager.toChange(categoryId)) {
            adapter.filterFeed();
            adapter.notifyDataSetChanged();
        }

        if(adapter != null && adapter.isShowcase()) {
            // Only a showcase category registers the change callback, and it does so again on
            // every resume.
            categoriesManager.setNotifyChangeShowcase(this::onNotifyDataChangeShowcase);
        }

        super.onResume();
    }

    public void onNotifyDataChangeShowcase() {
        String categoryId = getArguments().getString(CATEGORY_ID_EXTRA);
        if (categoryId != null && adapter != null) {
            adapter.filterFeed();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The result is true when the sites have RSS and an update is due or forced; it does not
     * include the category id and adapter checks that guard the request itself.
     */
    public boolean requestFeedUpd() {
        return requestFeedUpd(false);
    }

    public boolean requestFeedUpd(boolean forcedUpd) {
        // Clears the stored flag and hides the banner before requesting, so any refresh dismisses
        // the cloudy banner.
        getArguments().putBoolean(IS_STATE_CLOUDY_EXTRA, false);
        if(cloudyHelper != null) {
            cloudyHelper.clouduNewsTopAnimHide();
        }

        String categoryId = getArguments().getString(CATEGORY_ID_EXTRA);
        boolean isUpd = UserDataManager.getInstance().isCategoryUpd(categoryId);
        boolean sitesHasRss = MagazinesManager.getInstance().isSitesHasRss(categoryId);
        if (categoryId != null && adapter != null && (isUpd || forcedUpd) && sitesHasRss) {
            // An empty result starts polling and the 30-second cutoff. While they run, further
            // empty results find the subscription set and isLoaderActive true, so nothing is
            // duplicated. A non-zero count finishes the cycle through feedUpdated.
            FeedDataManager.getInstance().requestFeed(getContext(), categoryId, count -> {
                if (count == 0) {
                    retryRequest(forcedUpd);
                    checkIfNeedRetrying();
                } else {
                    feedUpdated(count);
                }
            }, () -> {});
        } else {
            // When no request is made the cycle is closed at once, so the loader and the
            // activity's feed indicator do not stay on.
            onUpgradeComplete();
        }

        return (sitesHasRss && (isUpd || forcedUpd));
    }

    private void feedUpdated(Integer count) {
        onUpgradeComplete();
        // Closes the cycle first, then tells the adapter how many items arrived.
        adapter.notifyChangedReceivedFeed(count);
    }

    private void checkIfNeedRetrying() {
        if (!isLoaderActive) {//start
            isLoaderActive = true;
            new Handler().postDelayed(() -> {
                // A null context means the fragment is detached, so the expired cutoff changes
                // nothing.
                if (getContext() != null) {//if alive
                    onUpgradeComplete();
                    MyLog.i(TAG, "okhttp Stop retrying requestFeedUpd. 30 seconds expired");
                }
            }, 30 * 1000); //30 sec
        }
    }

    /**
     * Starts at most one polling subscription, since the null check guards it. Every 5 seconds it
     * runs requestFeedUpd again on the main thread, and retry(5) resubscribes up to five times
     * after an error. The polling ends when onUpgradeComplete unsubscribes it and clears the
     * field, or when the fragment is destroyed.
     */
    private void retryRequest(boolean forcedUpd) {
        if (retryCallObservable == null) {
            retryCallObservable = Observable.interval(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .concatMap(time -> {
                        // Each tick calls requestFeedUpd again, and that call can reach
                        // retryRequest again; the null check above keeps it from making a second
                        // subscription.
                        requestFeedUpd(forcedUpd);
                        MyLog.i(TAG, "okhttp Retry requestFeedUpd");
                        return Observable.empty();
                    })
                    .retry(5)
                    .subscribe(o -> {
                    }, throwable -> MyLog.e("retryRequest", "", throwable));
        }
    }

    private void onClickTopCloudy() {
        // Casts the host to MainActivity without a check, then scrolls to the top and starts a
        // refresh with the indicator running.
        MainActivity activity = (MainActivity)getActivity();
        activity.showAppBar();
        activity.startFeedIndicator();
        manager.scrollToPosition(0);
        requestFeedUpd();
    }

    public void showTopCloudy() {
        // The flag is stored even when the view does not exist yet and cloudyHelper is null, so
        // restoreStateCloudy shows the banner later.
        getArguments().putBoolean(IS_STATE_CLOUDY_EXTRA, true);
        if (cloudyHelper != null) {
            cloudyHelper.clouduNewsTopAnimShow();
        }
    }

    public boolean canShowCloud() {
        boolean result = false;
        if(manager != null && adapter != null) {
            // With a site count of 3, a first visible position of 4 gives true and 3 gives false;
            // before the view exists, the null manager or adapter gives false.
            int firstVisiblePosition = manager.findFirstVisibleItemPosition();
            int siteAndNotEnoughCount = adapter.getSiteAndNotEnoughCount();
            if(firstVisiblePosition > siteAndNotEnoughCount) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Stops polling before the presenter is released; a pending 30-second cutoff is then
        // skipped by its context check.
        if (retryCallObservable != null) {
            retryCallObservable.unsubscribe();
        }
        presenter.onDestroy();
        super.onDestroy();
    }
}
