/*
 * Backs a category screen's RecyclerView that puts a grid of subscribed sites above a date-ordered
 * news feed, with ad rows and an optional rate-app row mixed into the feed. getItemCount,
 * getItemViewType and onBindViewHolder each rebuild the same layout from live counts in
 * MagazinesManager and FeedDataManager. The cached counters mOnRateApp and mCountAdBlock must
 * therefore be recomputed through setupRateApp whenever the feed size or the rate position
 * changes, followed by notifyDataSetChanged. View holders draw each row kind and pass user choices
 * to the SelectionHandler the host sets. Popup menus on sites and feed items hide, remove or add
 * sources, then trim the feed to match.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.jakewharton.rxbinding2.view.RxView;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.adapters.helpers_adapter.CollageBuilder;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.AppMonitoring;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.GeneratorColor;
import com.dalvivia.appkiosk.model.utils.MyLog;
import com.dalvivia.appkiosk.model.utils.RoundedCornersTransform;
import com.dalvivia.appkiosk.model.utils.StringUtils;
import com.dalvivia.appkiosk.model.utils.TimeAgo;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Rows run in this order: site cells, the add-site cell, filler cells and the expand sign (the
 * last four only when sites are shown), then feed rows. Inside the feed, an ad row sits at each
 * multiple of the stride and at the start position, counted from the first feed row. The rate row
 * takes feed index mPositionRate. Adapter positions are therefore not feed indices, and
 * getItemViewType and onBindViewHolder convert them with the same arithmetic.
 */
public class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<CategoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Row kinds that are not feed layouts. Feed rows use FeedObject's own layout constants as view
     * types, and onCreateViewHolder tests the values here first, so those constants must differ
     * from every value here.
     */
    public static final class ViewType {
        private ViewType() {
        }

        static final int VIEW_TYPE_SITE = 0;
        static final int VIEW_TYPE_ADD_SITE = 2;
        static final int VIEW_TYPE_EXPAND_SIGN = 3;
        static final int VIEW_TYPE_NOT_ENOUGH = 4;
        public static final int VIEW_TYPE_AD_BLOCK = 5;
        public static final int VIEW_TYPE_RATE_APP = 6;

        /**
         * True for the seven FeedObject layouts that have a holder class below. getItemViewType
         * uses it to send any other stored layout value to TYPE_VIEW_T_ST_LI.
         */
        public static boolean isViewTypeFeed(int vType) {
            switch (vType) {
                case FeedObject.TYPE_VIEW_T_ST_BI:
                case FeedObject.TYPE_VIEW_T_ST_BV:
                case FeedObject.TYPE_VIEW_T_ST_BGIF:
                case FeedObject.TYPE_VIEW_T_ST_LI:
                case FeedObject.TYPE_VIEW_T_ST_LV:
                case FeedObject.TYPE_VIEW_T_ST_VK:
                case FeedObject.TYPE_VIEW_T_ST_VK_GIF:
                    return true;

                default:
                    return false;
            }
        }
    }


    /**
     * Feed ids whose long text the user opened with the show-full-text control. It is keyed by id,
     * not position, so the choice follows the item when holders are recycled. Entries are only
     * ever added.
     */
    private final Map<String, Boolean> mExpandTxtFeed;
    private SelectionHandler mSelectionHandler;
    private Context mContext;
    private LayoutInflater mInflater;
    private String mCategoryId;

    /**
     * Resources read once in the constructor. Holders apply them to tablet layouts when they are
     * created.
     */
    private final int BOTTOM_MARGIN_TABLET_AIR;
    private final int COLOR_FEED_TITLE;
    private final int COLOR_FEED_DESCRIPTION;
    private final float FEED_TITLE_SIZE_TABLET;
    private final float FEED_DESCRIPTION_SIZE_TABLET;

    /**
     * Corner radii in pixels, taken from dimension resources: one for site logos in the grid and
     * one for the small source icon in feed rows.
     */
    private float mRadius;
    private float mRadiusNews;

    /**
     * mDefaultSpanCount is the grid width, and getSpanSize overwrites it with the layout manager's
     * span count. It must be non-zero before any count is taken, because getNotEnoughItemsCount
     * divides by it. mAdEveryPosition is the ad stride; below 2, ads are off.
     */
    private int mDefaultSpanCount = 0;
    private int mAdEveryPosition = 0;
    private int mAdStartPosition;

    /**
     * Collapsed and expanded line limits for long text in the TStBv and TStVk holders.
     */
    private static final int MIN_LINES = 8;
    private static final int MAX_LINES = 300;
    /**
     * 1 while the rate row is in the list, else 0. It counts as a row in getItemCount and is also
     * the index shift for feed items that come after the rate row.
     */
    private int mOnRateApp = 1;

    private String mSmallAdMobBannerId = "";
    private String mBigAdMobBannerId = "";
    private int mCountAdBlock = 0;
    /**
     * mIsExpanded shows every site instead of two rows. mIsEmptyFeed is set to false only when the
     * constructor finds no feed, and from then on each notifyChangedReceivedFeed call collapses
     * the grid.
     */
    private boolean mIsEmptyFeed = true;
    private boolean mIsExpanded = false;
    /**
     * Feed index where the rate row sits, or Integer.MAX_VALUE when it is not shown. No feed size
     * exceeds Integer.MAX_VALUE, so that value always gives mOnRateApp 0.
     */
    private int mPositionRate = Integer.MAX_VALUE;
    private boolean mIsShowcase;
    private int mWidthFull = 360;

    /**
     * Adapter position of the rate row as last typed by getItemViewType. -1 means no rate row has
     * been typed yet, and -2 means the show event was just sent.
     */
    private int mLastRatePosition = -1;
    private boolean mIsTablet;

    /**
     * Last view type bound at each position, read through getCacheItemViewType.
     */
    private Map<Integer, Integer> mMapCachePosVtype;

    /**
     * Grid size from the most recent getSiteAndNotEnoughCount call, kept for
     * getSiteAndNotEnoughCacheCount.
     */
    private int mSiteAndNotEnoughCacheCount;

    /**
     * mGifs marks positions bound with a TYPE_VIEW_T_ST_BGIF feed and is read through gifAt.
     * Entries are only added, never removed.
     */
    private Map<Integer, Boolean> mGifs = new HashMap<>();
    /**
     * One ad view per adapter position. Scrolling back to an ad row reattaches the same view
     * instead of creating and loading another.
     */
    private Map<Integer, NativeExpressAdView> mAdMobViews = new HashMap<>();


    /**
     * A category with no feed starts with the grid expanded. The rate row index is drawn from 5 to
     * 19, because nextInt(15) returns 0 to 14, or is Integer.MAX_VALUE when AppMonitoring says not
     * to show it. setupRateApp then sets mOnRateApp and the ad row count from the current feed
     * size. The stride is the sum of the two ad arguments, so arguments 5 and 3 give stride 8.
     */
    public CategoryRecyclerViewAdapter(Context context, String categoryId, int defaultSpanCount, int adEveryPosition, int adStartPosition, boolean isTablet) {
        mCategoryId = categoryId;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mRadius = context.getResources().getDimension(R.dimen.radius);
        mRadiusNews = context.getResources().getDimension(R.dimen.radius_news);
        mDefaultSpanCount = defaultSpanCount;
        mExpandTxtFeed = new HashMap<>();
        mMapCachePosVtype = new HashMap<>();
        mAdEveryPosition = adEveryPosition + adStartPosition;

        mIsTablet = isTablet;

        mIsShowcase = CategoriesDataManager.getInstance().isShowcase(categoryId);

        BOTTOM_MARGIN_TABLET_AIR = context.getResources().getDimensionPixelSize(R.dimen.bottom_marign_tablet_air);
        COLOR_FEED_TITLE = ContextCompat.getColor(context, R.color.alpha_select_title);
        COLOR_FEED_DESCRIPTION = ContextCompat.getColor(context, R.color.feed_description);
        FEED_TITLE_SIZE_TABLET = context.getResources().getDimension(R.dimen.feed_title_size_tablet);
        FEED_DESCRIPTION_SIZE_TABLET = context.getResources().getDimension(R.dimen.feed_description_size_tablet);

        mAdStartPosition = adStartPosition;

        long feedCount = FeedDataManager.getInstance().getFeedCount(categoryId);
        if (feedCount == 0) {
            mIsExpanded = true;
            mIsEmptyFeed = false;
        }
        mPositionRate = AppMonitoring.create(context).isShowRate() ? (new Random().nextInt(15) + 5) : Integer.MAX_VALUE;
        setupRateApp((int) feedCount);
    }

    /**
     * The ad row count is the number of ad rows getItemViewType places among the rows that hold
     * every feed item and the rate row, for example 10 items with stride 3 give 4 (adPos 3, 6, 9,
     * 12). setupRateApp calls it, since the rate row counts. A stride below 2 is reset to 0. Only
     * the constructor assigns it otherwise, so ads then stay off for the adapter's lifetime.
     */
    private void calculateAdBlock() {
        if (mAdEveryPosition < 2) {
            mAdEveryPosition = 0;
            mCountAdBlock = 0;
        } else {
            int feedCount = (int) FeedDataManager.getInstance().getFeedCount(mCategoryId);
            mCountAdBlock = 0;
            // Walks rows from adPos 1 and counts an ad where the stride or the start position
            // hits, otherwise a feed row. It stops once the feed items plus the rate row are
            // placed. Stride 8, start 3, 10 items and no rate row: ads fall at adPos 3 and 8,
            // giving 2. An empty feed with no rate row gives 0.
            for (int adPos = 1, feeds = 1; feeds < feedCount + mOnRateApp; adPos++) {
                if (adPos % mAdEveryPosition == 0 || adPos == mAdStartPosition) mCountAdBlock++; else feeds++;
            }
        }
    }

    /**
     * mOnRateApp is the shift applied to feed indices after the rate row. It is 1 only when the
     * feed has more items than mPositionRate, so a short feed is never shifted. Call this after
     * any change to mPositionRate or the feed count. The ad rows are counted again with it.
     */
    private void setupRateApp(int sizeFeed) {
        if (sizeFeed > mPositionRate) {
            mOnRateApp = 1;
        } else {
            mOnRateApp = 0;
        }
        calculateAdBlock();
    }

    /**
     * Called with the new size when feed data arrives. The rate and ad counters are refreshed
     * before notifying, so getItemCount agrees with the new data. calculateAdBlock reads the
     * stored count itself, so sizeFeed only decides mOnRateApp.
     */
    public void notifyChangedReceivedFeed(@NonNull Integer sizeFeed) {
        if (!mIsEmptyFeed) {
            mIsExpanded = false;
        }
        setupRateApp(sizeFeed);
        notifyDataSetChanged();
    }

    /**
     * Width in dp for ad views created after this call. Ad views already cached in mAdMobViews
     * keep the size they were built with.
     */
    public void setWidthFull(int widthFull) {
        this.mWidthFull = widthFull;
    }

    /**
     * Ad unit id for small banners. It is read only when an ad view is first created for a
     * position and is empty until set.
     */
    public void setSmallAdMobBannerId(String smallAdMobBannerId) {
        this.mSmallAdMobBannerId = smallAdMobBannerId;
    }

    public void setBigAdMobBannerId(String bigAdMobBannerId) {
        this.mBigAdMobBannerId = bigAdMobBannerId;
    }

    /**
     * The site id comes from the row tag set in onBindViewHolder; a missing or invalid site shows
     * no menu. Edit is hidden for native sites. Adding to the showcase is hidden inside the
     * showcase itself and in the com.newsstand.babyfind package. A shown menu consumes the long
     * press, so releasing it does not also open the site.
     */
    private boolean longClickSite(View rootView) {
        // The tag holds the site id written by onBindViewHolder, so the menu acts on the site the
        // row shows at the moment of the press.
        String idObjectSite = (String) rootView.getTag();
        SiteObject savedSite = MagazinesManager.getInstance().getSite(mCategoryId, idObjectSite);
        if (savedSite == null || !savedSite.isValid()) {
            return false;
        }

        PopupMenu popup = new PopupMenu(mContext, rootView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_magzin_main, popup.getMenu());
        // The listener looks the site up again by id when an item is chosen, because the popup can
        // stay open while the data changes.
        popup.setOnMenuItemClickListener(item -> switchMagPopupItemMenu(rootView, item, idObjectSite));
        popup.getMenu().findItem(R.id.item_edit_source).setVisible(!savedSite.isNative());
        popup.getMenu().findItem(R.id.item_add_in_showcase).setVisible(!isShowcase() && !isBabyfind());
        popup.show();
        return true;
    }

    /**
     * Compares the application's package name with one fixed name. isNeedShowSites makes the same
     * test with the result inverted.
     */
    private boolean isBabyfind() {
        return Newsstand.applicationContext.getPackageName().equals("com.newsstand.babyfind");
    }

    /**
     * Opens the overflow menu for the feed id tagged on the popup button. The menu anchors to that
     * button, while rootView is passed on for snackbars. A feed that no longer exists or is
     * invalid opens no menu.
     */
    private void showPopupMenuFeed(View rootView, View v) {
        String idFeed = (String) v.getTag();

        FeedObject savedFeed = FeedDataManager.getInstance().getFeed(mCategoryId, idFeed);
        if (savedFeed == null || !savedFeed.isValid()) {
            return;
        }

        PopupMenu popup = new PopupMenu(mContext, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_feed_main, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> switchFeedPopupItemMenu(rootView, v, item, idFeed));
        popup.show();
    }

    /**
     * Handles a feed menu choice. It returns true when the choice is handled. It returns false
     * when the feed has gone since the menu opened, when the item is unknown, and when
     * unsubscribing is refused.
     */
    private boolean switchFeedPopupItemMenu(View rootView, View v, MenuItem item, String idFeed) {
        FeedObject savedFeed = FeedDataManager.getInstance().getFeed(mCategoryId, idFeed);
        if (savedFeed == null || !savedFeed.isValid()) {
            return false;
        }

        switch (item.getItemId()) {
            // In packages matched by isNeedOpenVKScreen, the handler gets the FeedObject itself.
            // Elsewhere, a WebObject built from the feed opens in a new tab.
            case R.id.item_feed_new_open_tabs:
                if (mSelectionHandler != null) {
                    if (isNeedOpenVKScreen()) {
                        mSelectionHandler.onSelectNewTabForVkWallPost(savedFeed);
                    } else {
                        mSelectionHandler.onSelectNewTab(new WebObject(savedFeed));
                    }
                }
                return true;

            case R.id.item_feed_share:
                if (mSelectionHandler != null) {
                    mSelectionHandler.onShare(savedFeed.getUrl(), savedFeed.getTitle());
                }
                return true;

            case R.id.item_feed_unsubscribe_source:
                // Hiding the last visible source of an ordinary category is refused with a
                // snackbar. A showcase may lose its last source.
                if (MagazinesManager.getInstance().getVisibleSitesCount(mCategoryId) <= 1 && !isShowcase()) {
                    showSnackBar(rootView, R.string.one_site_category);
                    return false;
                } else {
                    SiteObject site = MagazinesManager.getInstance().getSite(mCategoryId, savedFeed.getSiteId());
                    if (site != null && site.isValid()) {
                        Analytics.getInstance().sendEvent("main_screen", "REMOVE_SITE_FEED");

                        // Inside a showcase the source is removed from it; elsewhere it is only
                        // made invisible in this category. The change is then sent to the server,
                        // the source's feed items are deleted, and the whole list is refreshed,
                        // because every later row position shifts.
                        if (isShowcase()) {
                            MagazinesManager.getInstance().removeShowcase(site);
                        } else {
                            MagazinesManager.getInstance().changeVisibleAndPosition(mCategoryId, site.getId(), false);
                        }

                        MagazinesManager.getInstance().updServer(mCategoryId);
                        showSnackBar(v, R.string.delete_showcase);
                        deleteFeedBySource(site);
                        notifyDataSetChanged();
                    }
                }

                return true;
        }
        return false;
    }

    /**
     * Fixed in the constructor from CategoriesDataManager for this category id.
     */
    public boolean isShowcase() {
        return mIsShowcase;
    }

    /**
     * Checks v and its context for null despite the annotation, so a null view shows no snackbar.
     */
    private void showSnackBar(@NonNull View v, @StringRes int resString) {
        if (v != null && v.getContext() != null) {
            Snackbar.make(v, resString, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a site menu choice and always returns true, so every click counts as consumed, even
     * one on a site that has since vanished.
     */
    private boolean switchMagPopupItemMenu(View rootView, MenuItem item, String idObjectSite) {
        SiteObject savedSite = MagazinesManager.getInstance().getSite(mCategoryId, idObjectSite);
        if (savedSite == null || !savedSite.isValid()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.item_hide_source:
                // In a showcase, removal is always allowed. The source name is read before
                // removeShowcase, so the analytics event does not depend on savedSite after the
                // removal. In an ordinary category a source is hidden only while at least two are
                // visible; otherwise a snackbar explains the refusal.
                if (isShowcase()) {
                    String source = savedSite.getSource();
                    MagazinesManager.getInstance().removeShowcase(savedSite);
                    MagazinesManager.getInstance().updServer(mCategoryId);
                    showSnackBar(rootView, R.string.delete_showcase);
                    Analytics.getInstance().sendEvent("main_screen", source, "Remove_myshowcase");
                    deleteFeedBySource(savedSite);
                    notifyDataSetChanged();
                } else if (MagazinesManager.getInstance().getVisibleSitesCount(mCategoryId) > 1) {
                    MagazinesManager.getInstance().changeVisibleAndPosition(mCategoryId, savedSite.getId(), false);
                    MagazinesManager.getInstance().updServer(mCategoryId);
                    showSnackBar(rootView, R.string.delete_category);
                    Analytics.getInstance().sendEvent("main_screen", savedSite.getSource(), "REMOVE_SITE_CATEGORY_SCREEN");
                    deleteFeedBySource(savedSite);
                    notifyDataSetChanged();
                } else {
                    showSnackBar(rootView, R.string.one_site_category);
                }

                return true;

            // Only the site id goes to the handler. longClickSite hides this item for native
            // sites.
            case R.id.item_edit_source:
                if (mSelectionHandler != null) {
                    mSelectionHandler.onEditSiteSelected(savedSite.getId());
                }

                return true;

            case R.id.item_new_open_tabs:
                if (mSelectionHandler != null) {
                    mSelectionHandler.onSelectNewTab(new WebObject(savedSite));
                }
                return true;

            // The showcase category must exist and must not already hold the site; hasAlreadySite
            // shows its own snackbar for a duplicate. After inserting, the showcase category is
            // synced with the server and told to refresh, while this list stays as it is.
            case R.id.item_add_in_showcase:
                if (!isShowcase()) {
                    //Add in myshowcase
                    CategoryObject categoryShowCase = CategoriesDataManager.getInstance().getShowcase();
                    if (categoryShowCase != null && !hasAlreadySite(rootView, savedSite, categoryShowCase)) {
                        Analytics.getInstance().sendEvent("main_screen", savedSite.getSource(), "ADD_TO_MYSHOWCASE");
                        MagazinesManager.getInstance().insertInShowcase(savedSite, categoryShowCase.getId());
                        MagazinesManager.getInstance().updServer(categoryShowCase.getId());
                        showSnackBar(rootView, R.string.add_myshowcase);
                        CategoriesDataManager.getInstance().callNotifyChangeShowcase();
                    }
                }
                return true;
        }
        return true;
    }
    /**
     * Deletes the site's feed items in this category through FeedDataManager, then recomputes the
     * rate shift and ad count from the new feed count. Callers still call notifyDataSetChanged
     * themselves.
     */
    private void deleteFeedBySource(@NonNull SiteObject savedSite) {
        FeedDataManager.getInstance().deleteFeed(mCategoryId, savedSite.getId());
        int sizeFeed = (int) FeedDataManager.getInstance().getFeedCount(mCategoryId);
        setupRateApp(sizeFeed);
    }

    /**
     * Acts only in a showcase. When the showcase has no sites left, its feed is cleared.
     * setupRateApp(0) always yields mOnRateApp 0, because mPositionRate is at least 5, so the rate
     * row is dropped. The ad count is still computed from the stored feed count. No notification
     * is sent here.
     */
    public void filterFeed() {
        if (isShowcase()) {
            if (MagazinesManager.getInstance().getSitesCount(mCategoryId) == 0) {
                FeedDataManager.getInstance().deleteAllFeed(mCategoryId);
            }
            setupRateApp(0);
        }
    }

    /**
     * Shows the duplicate snackbar as a side effect, so callers only need the boolean.
     */
    private boolean hasAlreadySite(View rootView, SiteObject savedSite, CategoryObject categoryShowCase) {
        boolean hasAlready = MagazinesManager.getInstance().isSiteInCategory(savedSite, categoryShowCase.getId());
        if (hasAlready) {
            showSnackBar(rootView, R.string.source_already_in_my_showcase);
        }
        return hasAlready;
    }

    public void setSelectionHandler(SelectionHandler selectionHandler) {
        mSelectionHandler = selectionHandler;
    }

    /**
     * Meant for a GridLayoutManager span lookup. It records spanCount as the grid width, then
     * gives each grid position one span and every later row the full width. With span 4 and a grid
     * of 8 positions, position 7 gets 1 and position 8 gets 4.
     */
    public int getSpanSize(int spanCount, int position) {
        mDefaultSpanCount = spanCount;
        final int siteAndNotEnoughCount = getSiteAndNotEnoughCount();
        return position < siteAndNotEnoughCount ? 1 : spanCount;
    }

    /**
     * Number of positions used by the site grid, its filler and the expand sign. It also stores
     * the result for getSiteAndNotEnoughCacheCount. It is 0 when sites are hidden or no site is
     * visible.
     */
    public int getSiteAndNotEnoughCount() {
        mSiteAndNotEnoughCacheCount = getSitesCount() + getNotEnoughItemsCount();
        return mSiteAndNotEnoughCacheCount;
    }

    /**
     * Counts the site cells plus one closing cell, which is the add cell or, in a collapsed full
     * grid, the expand sign. With span 4: 10 visible sites collapsed give 8 (7 sites with the
     * expand sign last), and expanded give 11 (10 sites and the add cell). No visible site gives
     * 0, which drops the add cell too.
     */
    private int getSitesCount() {
        int count = 0;
        if (isNeedShowSites()) {
            int countOfSites = (int) MagazinesManager.getInstance().getVisibleSitesCount(mCategoryId);
            if (countOfSites == 0)
                count = 0;
            else {
                if (mIsExpanded) {
                    count = countOfSites + 1;
                } else if (countOfSites >= mDefaultSpanCount * 2) {
                    count = mDefaultSpanCount * 2;
                } else {
                    count = countOfSites + 1;
                }
            }
        }
        return count;
    }

    /**
     * Filler cells that complete the grid's last row, where the expand sign takes the final cell.
     * With span 4, 6 grid cells give 2 and 8 give 0. An expanded grid of at least two full rows
     * that already ends a row gets 4, a whole new row. For example, 11 sites expanded give 12
     * cells plus 4, so positions 12 to 14 are filler and 15 is the expand sign.
     */
    private int getNotEnoughItemsCount() {
        int countOfMagazines = 0;
        int countOfSites = 0;
        if (isNeedShowSites()) {
            countOfMagazines = getSitesCount();
            countOfSites = (int) MagazinesManager.getInstance().getVisibleSitesCount(mCategoryId);
        }

        int notEnoughItems = countOfMagazines % mDefaultSpanCount;
        if (notEnoughItems != 0) {
            notEnoughItems = mDefaultSpanCount - notEnoughItems;
        } else {
            if (mIsExpanded && countOfSites >= mDefaultSpanCount * 2) {
                notEnoughItems = 4;
            } else {
                notEnoughItems = 0;
            }
        }

        return notEnoughItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        if (viewType == ViewType.VIEW_TYPE_SITE) {
            holder = new SiteViewHolder(mInflater.inflate(R.layout.item_category_site, parent, false));
        } else if (isPlusVisible() && viewType == ViewType.VIEW_TYPE_ADD_SITE) {
            holder = new ViewHolderPlus(mInflater.inflate(R.layout.item_plus_new_site, parent, false));
        } else if (viewType == ViewType.VIEW_TYPE_NOT_ENOUGH) {
            // Filler cells are bare Space views, so the base holder's title and logo fields stay
            // null.
            holder = new ViewHolder(new Space(mContext));

        } else if (viewType == ViewType.VIEW_TYPE_EXPAND_SIGN) {
            holder = new SwitcherViewHolder(mInflater.inflate(R.layout.item_expand_sites, parent, false));
        } else if (viewType == ViewType.VIEW_TYPE_AD_BLOCK) {
            holder = new FeedViewHolderAdMobBlock(mInflater.inflate(R.layout.item_category_feed_native_ad_mob, parent, false));
        }else if (viewType == ViewType.VIEW_TYPE_RATE_APP) {
            holder = new FeedViewHolderRateApp(mInflater.inflate(R.layout.item_category_rate_app, parent, false));

        } else {
            switch (viewType) {
                case FeedObject.TYPE_VIEW_T_ST_BI:
                    holder = new FeedViewHolderTStBi(mInflater.inflate(R.layout.item_category_feed_t_st_bi, parent, false));
                    break;

                case FeedObject.TYPE_VIEW_T_ST_BV:
                    holder = new FeedViewHolderTStBv(mInflater.inflate(R.layout.item_category_feed_t_st_bv, parent, false));
                    break;

                case FeedObject.TYPE_VIEW_T_ST_BGIF:
                    holder = new FeedViewHolderTStBgif(mInflater.inflate(R.layout.item_category_feed_t_st_bgif, parent, false));
                    break;

                case FeedObject.TYPE_VIEW_T_ST_LI:
                    holder = new FeedViewHolderTStLi(mInflater.inflate(R.layout.item_category_feed_t_st_li, parent, false));
                    break;

                case FeedObject.TYPE_VIEW_T_ST_LV:
                    holder = new FeedViewHolderTStLv(mInflater.inflate(R.layout.item_category_feed_t_st_lv, parent, false));
                    break;

                case FeedObject.TYPE_VIEW_T_ST_VK:
                    holder = new FeedViewHolderTStVk(mInflater.inflate(R.layout.item_category_feed_t_st_vk, parent, false));
                    break;

                case FeedObject.TYPE_VIEW_T_ST_VK_GIF:
                    holder = new FeedViewHolderTStVKgif(mInflater.inflate(R.layout.item_category_feed_t_st_vk_gif, parent, false));
                    break;

                default:
                    holder = new FeedViewHolderTStLi(mInflater.inflate(R.layout.item_category_feed_t_st_li, parent, false));
                    break;
            }
        }

        return holder;
    }

    /**
     * The add-site cell exists when the grid is expanded or when fewer than two full rows of sites
     * are visible. In a collapsed full grid, the expand sign takes its slot.
     */
    private boolean isPlusVisible() {
        return mIsExpanded || (int) MagazinesManager.getInstance().getVisibleSitesCount(mCategoryId) < mDefaultSpanCount * 2;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View rootView = holder.getItemView();
        final int viewType = getItemViewType(position);
        // Holders are reused across positions, so the type is computed again here and every
        // listener below is set again on each bind. The type is also recorded for
        // getCacheItemViewType.
        mMapCachePosVtype.put(position, viewType);

        // Report once that the rate-app unit has been seen
        if (mLastRatePosition == -1 || mLastRatePosition == -2) {
            //not show
        } else {
            // The show event fires when the row two positions past the last typed rate row is
            // bound; for example, rate row at 20 and bound position 22. Setting -2 stops repeats
            // until getItemViewType records the rate row again.
            if (mLastRatePosition + 2 == position) {
                //show
                mLastRatePosition = -2;
                Analytics.getInstance().sendEvent("main_screen", "SHOW_RATEUS");
                AppMonitoring.sawUnitRaet = true;
            }
        }

        if (viewType == ViewType.VIEW_TYPE_SITE) {
            // Site cells come first, so the position is also the index into the visible site list.
            SiteObject site = MagazinesManager.getInstance().getVisibleSites(mCategoryId).get(position);
            if (site.isValid()) {
                String siteId = site.getId();

                if (rootView != null) {
                    rootView.setTag(site.getId());
                    // The click reads the id from the tag at click time, so it opens the site
                    // currently bound to this row, not the one bound when the listener was made.
                    rootView.setOnClickListener(v -> {
                        Object tag = rootView.getTag();
                        if (mSelectionHandler != null && tag != null) {

                            SiteObject siteAnalitycs = MagazinesManager.getInstance().getSite((String) tag);
                            if (siteAnalitycs != null) {
                                if (isShowcase()) {
                                    Analytics.getInstance().sendEvent("main_screen", siteAnalitycs.getSource(), "Magazine picked myshocase");
                                } else {
                                    Analytics.getInstance().sendEvent("main_screen", siteAnalitycs.getSource(), "Magazine picked");
                                }
                            }
                            mSelectionHandler.onSelect(rootView,
                                    new WebObject(MagazinesManager.getInstance().getSite(mCategoryId, (String) tag)), false);
                        }
                    });
                    rootView.setOnLongClickListener(v -> longClickSite(rootView));
                }
                holder.setupWithSite(site, siteId);
            }

        } else if (viewType == ViewType.VIEW_TYPE_ADD_SITE) {
            if (rootView != null) {
                rootView.setOnClickListener(v -> {
                    if (mSelectionHandler != null) {
                        mSelectionHandler.onAddSiteSelected();
                    }
                });
            }

        } else if (viewType == ViewType.VIEW_TYPE_NOT_ENOUGH) {
            //to fill space


        } else if (viewType == ViewType.VIEW_TYPE_EXPAND_SIGN) {
            // The expand sign switches the grid between two rows and all sites. The full refresh
            // is needed because the switch changes getSitesCount and getNotEnoughItemsCount, and
            // with them every later position.
            holder.setupWithSwitcher(mIsExpanded);
            if (rootView != null) {
                rootView.setOnClickListener(v -> {
                    mIsExpanded = !mIsExpanded;

                    holder.setupWithSwitcher(mIsExpanded);
                    notifyDataSetChanged();
                });
            }
        } else if (viewType == ViewType.VIEW_TYPE_AD_BLOCK) {
            holder.setupAdBlock(position);
        } else if (viewType == ViewType.VIEW_TYPE_RATE_APP) {
            holder.setupRate(position);
        } else if (ViewType.isViewTypeFeed(viewType)) {
            // Turns the adapter position into a feed index: remove the grid, then the ad rows
            // before it, then the rate row. Example with stride 8, start 3, rate at 5 and
            // mOnRateApp 1: newPos 9 gives posAdBlock 2 and index 7, which is past the rate row
            // and becomes 6.
            final int offsetCount = isNeedShowSites() ? getSiteAndNotEnoughCount() : 0;
            final int newPos = position - offsetCount;

            int posAdBlock = (mAdEveryPosition > 1 ? newPos / mAdEveryPosition + (newPos > mAdStartPosition && mAdStartPosition % mAdEveryPosition != 0 ? 1 : 0) : 0);

            int posListFeed = newPos - posAdBlock;
            posListFeed = posListFeed - (posListFeed > mPositionRate ? mOnRateApp : 0);

            // An index at or past the stored feed count is pulled back by the ad count and the
            // grid size. A failed lookup is printed and leaves the row unbound.
            if (posListFeed >= FeedDataManager.getInstance().getFeedCount(mCategoryId)) {
                posListFeed -= (mCountAdBlock + getSitesCount());
            }
            FeedObject feedObject = null;
            try {
                feedObject = FeedDataManager.getInstance().getFeedSortByDate(mCategoryId).get(posListFeed);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (feedObject != null && feedObject.isValid()) {
                // Records the position for gifAt before the holder is set up.
                if (feedObject.getViewType() == FeedObject.TYPE_VIEW_T_ST_BGIF) {
                    mGifs.put(position, true);
                }
                holder.setupWithFeed(rootView, feedObject);
                if (rootView != null) {
                    rootView.setTag(feedObject.getId());
                    // The click opens a player for the two video layouts, the post screen for
                    // TYPE_VIEW_T_ST_VK, and a web view for all others. viewType is captured at
                    // bind time, while the feed itself is read again by the tagged id.
                    rootView.setOnClickListener(v -> {
                        Object tag = rootView.getTag();

                        if (mSelectionHandler != null && tag != null) {
                            if (viewType == FeedObject.TYPE_VIEW_T_ST_BV || viewType == FeedObject.TYPE_VIEW_T_ST_LV) {
                                FeedObject saveFeed = FeedDataManager.getInstance().getFeed(mCategoryId, (String) tag);
                                if (saveFeed != null) {
                                    mSelectionHandler.onOpenVideoPlay(saveFeed.getUrl());
                                    Analytics.getInstance().sendEvent("showcase screen", "VIDEO", "Open screen");
                                }
                            } else if (viewType == FeedObject.TYPE_VIEW_T_ST_VK) {
                                mSelectionHandler.onVkPostOpen((String) tag);
                                Analytics.getInstance().sendEvent("showcase screen", "VK", "Open screen");
                            } else {
                                mSelectionHandler.onSelect(rootView,
                                        new WebObject(FeedDataManager.getInstance().getFeed(mCategoryId, (String) tag)), true);
                                Analytics.getInstance().sendEvent("showcase screen", "ARTICLE", "Open screen");
                            }
                        }
                    });

                }
            }

        }
    }

    /**
     * Besides returning the type, this records the rate row's position in mLastRatePosition and
     * refreshes mSiteAndNotEnoughCacheCount through getSiteAndNotEnoughCount.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        if (isNeedShowSites()) {
            final int countOfSites = getSitesCount();
            final int countOfAll = getSiteAndNotEnoughCount();
            // Grid positions: sites up to countOfSites - 2, then the add cell at countOfSites - 1
            // when shown, then filler, with the expand sign always at countOfAll - 1. Positions
            // past the grid fall through to the feed checks below.
            if (position < countOfSites - 1) {
                return ViewType.VIEW_TYPE_SITE;
            } else if (isPlusVisible() && position == countOfSites - 1) {
                return ViewType.VIEW_TYPE_ADD_SITE;
            } else if (position == countOfAll - 1) {
                return ViewType.VIEW_TYPE_EXPAND_SIGN;
            } else if (position >= countOfSites && position < countOfAll - 1) {
                return ViewType.VIEW_TYPE_NOT_ENOUGH;
            }
        }

        int adPos = position - getSiteAndNotEnoughCount();
        // adPos 0, the first feed row, is never an ad, even when the start position is 0. With
        // stride 8 and start 3, the ad rows sit at adPos 3, 8, 16 and 24.
        if (adPos != 0 && mAdEveryPosition > 1 && (adPos % mAdEveryPosition == 0 || adPos == mAdStartPosition)) {
            viewType = ViewType.VIEW_TYPE_AD_BLOCK;
        } else {
            // posAdBlock counts the ads before this row, at multiples of the stride and at the
            // start position, and it is subtracted to turn a row index into a feed index. Example
            // with stride 8 and start 3: adPos 10 gives posAdBlock 2 and feed index 8.
            int posAdBlock = (mAdEveryPosition > 1 ? adPos / mAdEveryPosition + (adPos > mAdStartPosition && mAdStartPosition % mAdEveryPosition != 0 ? 1 : 0) : 0);

            int posListFeed = adPos - posAdBlock;

            // The feed index equal to mPositionRate becomes the rate row. Later indices shift back
            // by mOnRateApp, so no feed item is skipped.
            if (posListFeed == mPositionRate) {
                viewType = ViewType.VIEW_TYPE_RATE_APP;
                mLastRatePosition = position;
            } else {
                // 14 is the fallback feed layout
                try {
                    // When the slot holds null, the previous item's layout is used instead.
                    FeedObject feedObject = FeedDataManager.getInstance().getFeed(mCategoryId).get(posListFeed - (posListFeed > mPositionRate ? mOnRateApp : 0));
                    if (feedObject == null) {
                        feedObject = FeedDataManager.getInstance().getFeed(mCategoryId).get(posListFeed - (posListFeed > mPositionRate ? mOnRateApp : 0) - 1);
                    }
                    if (feedObject != null) {
                        if (ViewType.isViewTypeFeed(feedObject.getViewType())) {
                            viewType = feedObject.getViewType();
                        } else {
                            viewType = FeedObject.TYPE_VIEW_T_ST_LI;
                        }
                    } else {
                        viewType = FeedObject.TYPE_VIEW_T_ST_LI;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    MyLog.d("CategoryRecyclerViewAdapter", "", e);

                    viewType = FeedObject.TYPE_VIEW_T_ST_LI;
                }
            }
        }

        return viewType;
    }

    /**
     * False only for one package name. In that package the site grid, filler and expand sign are
     * dropped, and the feed starts at position 0.
     */
    private boolean isNeedShowSites() {
        return !Newsstand.applicationContext.getPackageName().equals("com.newsstand.babyfind");
    }

    /**
     * Returns -1 for a position that has never been bound.
     */
    public int getCacheItemViewType(int ind) {
        Integer vt = mMapCachePosVtype.get(ind);
        return vt != null ? vt : -1;
    }

    /**
     * Ids that are not in the map count as collapsed.
     */
    private Boolean isExpandedTxtFeed(@NonNull FeedObject feedObject) {
        Boolean value = mExpandTxtFeed.get(feedObject.getId());
        return value != null ? value : false;
    }

    /**
     * Stores the feed id from the tapped view's tag. The show-full-text control is tagged with the
     * feed id when it is bound.
     */
    private void onExpandedTxtFeed(@NonNull View v) {
        Object tag = v.getTag();
        if (tag != null) {
            mExpandTxtFeed.put((String) tag, true);
        }
    }

    public int getSiteAndNotEnoughCacheCount() {
        return mSiteAndNotEnoughCacheCount;
    }

    /**
     * Feed items + filler cells + ad rows + the rate row (mOnRateApp), plus the site cells when the
     * grid is shown. This must
     * agree with the layout getItemViewType produces. The handler's onItemCount runs on every
     * call, and RecyclerView calls this often.
     */
    @Override
    public int getItemCount() {
        // Filler is counted even when sites are hidden; getNotEnoughItemsCount then returns 0.
        int countOfAll = (int) (
                FeedDataManager.getInstance().getFeedCount(mCategoryId)
                        + getNotEnoughItemsCount()) + mCountAdBlock + mOnRateApp;
        if (isNeedShowSites()) {
            countOfAll += getSitesCount();
        }
        if (mSelectionHandler != null) {
            mSelectionHandler.onItemCount(countOfAll);
        }
        return countOfAll;
    }

    /**
     * False for positions never bound to a TYPE_VIEW_T_ST_BGIF feed.
     */
    public boolean gifAt(int ind) {
        Boolean value = mGifs.get(ind);
        return value == null ? false : value;
    }

    /**
     * True when the package name matches the regular expression. In those packages, feed rows hand
     * the FeedObject or its id to the post screen instead of opening or expanding it here.
     */
    private boolean isNeedOpenVKScreen() {
        return Newsstand.applicationContext.getPackageName().matches("com.newsstand.(dating(.ua)?|babyfind)");
    }

    /**
     * Base holder for every row. Its setup methods do nothing, so onBindViewHolder can call
     * whichever method fits the view type on any holder, and each subclass overrides only those it
     * handles. Title and logo are looked up by id and are null in layouts that lack them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {


        TextView mTitleTextView;
        ImageView mLogoImageView;

        public ViewHolder(View itemView) {
            super(itemView);

            mTitleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
            mLogoImageView = (ImageView) itemView.findViewById(R.id.logo_image_view);
        }

        @android.support.annotation.Nullable
        public View getItemView() {
            return itemView;
        }

        public void setupWithSite(SiteObject site, String siteId) {

        }

        public void setupWithFeed(View rootView, FeedObject feedObject) {

        }

        public void setupWithSwitcher(boolean isExpanded) {

        }

        public void setupAdBlock(int position){

        }

        public void setupRate(int position){

        }
    }



    /**
     * Add-site cell. On tablets it gets the same bottom margin as site cells and the expand sign.
     */
    private class ViewHolderPlus extends ViewHolder {

        public ViewHolderPlus(View itemView) {
            super(itemView);
            if (mIsTablet) {
                ViewCustomizator.create(itemView).setBottomMargin(BOTTOM_MARGIN_TABLET_AIR);
            }
        }

    }


    private class SwitcherViewHolder extends ViewHolder {

        private ImageView switcher;

        public SwitcherViewHolder(View itemView) {
            super(itemView);
            if (mIsTablet) {
                ViewCustomizator.create(itemView).setBottomMargin(BOTTOM_MARGIN_TABLET_AIR);
            }
            switcher = (ImageView) itemView.findViewById(R.id.switcher);
        }

        /**
         * Hides the expand sign when fewer than two full rows of sites are visible or the category
         * has no feed. The arrow follows the field mIsExpanded; both callers pass that same value
         * as the argument.
         */
        public void setupWithSwitcher(boolean isExpanded) {
            boolean isNotEnough = (int) MagazinesManager.getInstance().getVisibleSitesCount(mCategoryId) < mDefaultSpanCount * 2 ? true : false;
            boolean isNoFeed = FeedDataManager.getInstance().getFeedCount(mCategoryId) == 0 ? true : false;
            itemView.setVisibility(isNotEnough || isNoFeed ? View.GONE : View.VISIBLE);

            if (mIsExpanded) {
                switcher.setImageResource(R.drawable.ic_arrow_up);
            } else {
                switcher.setImageResource(R.drawable.ic_arrow_down);
            }
        }
    }

    /**
     * Grid cell for one site: a logo for native sites, a letter tile for others, and a temporary
     * highlight view.
     */
    private class SiteViewHolder extends ViewHolder {

        private View viewAnimate;
        private TextView tvOneLetter;
        private View vBgNativeSite;

        public SiteViewHolder(View itemView) {
            super(itemView);

            if (mIsTablet) {
                ViewCustomizator.create(itemView).setBottomMargin(BOTTOM_MARGIN_TABLET_AIR);
            }
            viewAnimate = itemView.findViewById(R.id.view_animate);
            tvOneLetter = (TextView) itemView.findViewById(R.id.text_one_letter);
            vBgNativeSite = itemView.findViewById(R.id.rl_native_site);
        }

        /**
         * If the passed object is no longer valid, it is looked up again by siteId. toBufferAnim
         * decides, per site and category pair, whether the highlight shows; when it shows, it
         * hides itself after 3000 ms. Native sites load their logo through Glide with rounded
         * corners. Others show the uppercased first letter of the source name on a background that
         * GeneratorColor picks.
         */
        public void setupWithSite(SiteObject siteObject, String siteId) {
            if ((siteObject == null || !siteObject.isValid()) && !TextUtils.isEmpty(siteId)) {
                siteObject = MagazinesManager.getInstance().getSite(siteId);
            }

            if (siteObject != null && siteObject.isValid()) {

                String idForAnim = GenerateID.concat(siteObject.getId(), mCategoryId);
                if (MagazinesManager.getInstance().toBufferAnim(idForAnim)) {
                    //show
                    viewAnimate.setVisibility(View.VISIBLE);
                    viewAnimate.postDelayed(() -> {
                        viewAnimate.setVisibility(View.GONE);
                    }, 3000);
                } else {
                    //not show
                    viewAnimate.setVisibility(View.GONE);
                }


                mTitleTextView.setText(siteObject.getSource());

                if (siteObject.isNative()) {

                    vBgNativeSite.setVisibility(View.GONE);

                    Glide.with(mContext)
                            .load(siteObject.getImageUrl())
                            .transform(new RoundedCornersTransform(mContext, mRadius))
                            .into(mLogoImageView);

                } else {
                    vBgNativeSite.setVisibility(View.VISIBLE);
                    tvOneLetter.setText(String.valueOf(siteObject.getSource().charAt(0)).toUpperCase());
                    vBgNativeSite.setBackgroundResource(GeneratorColor.getBgColor(siteObject.getBackgroundColor()));
                }
            }
        }
    }

    /**
     * Shared feed row: source name and icon, relative time, title, description, first photo and an
     * overflow button. setupWithFeed calls setupNewsInfo, which calls setupSubTitle, and then
     * setupPhotosNews. Subclasses change text or photo handling by overriding those three.
     */
    private class FeedViewHolder extends ViewHolder {

        TextView tvTime;
        TextView tvTitle;
        TextView tvSubTitle;
        ImageView ivLogoNews;
        TextView tvNameSource;
        ImageView ivPictoSource;
        ImageView ivButtonPopup;
        View viewPictoSourceClickable;

        public FeedViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.text_view_time_news);
            tvTitle = (TextView) itemView.findViewById(R.id.text_view_title_news);
            tvSubTitle = (TextView) itemView.findViewById(R.id.text_view_subtitle_news);
            ivLogoNews = (ImageView) itemView.findViewById(R.id.image_view_logo_news);
            tvNameSource = (TextView) itemView.findViewById(R.id.text_view_source_name);
            ivPictoSource = (ImageView) itemView.findViewById(R.id.image_view_picto_source);
            ivButtonPopup = (ImageView) itemView.findViewById(R.id.image_view_button_popup);
            viewPictoSourceClickable = itemView.findViewById(R.id.view_picto_source_clickable);

            // Tablets get fixed pixel sizes here. TStLi sets the subtitle size again on every
            // bind.
            if (mIsTablet) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FEED_TITLE_SIZE_TABLET);
                tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FEED_DESCRIPTION_SIZE_TABLET);
            }
        }

        public void setupWithFeed(View rootView, FeedObject feedObject) {
            tvNameSource.setText(feedObject.getSource());
            tvTime.setText(TimeAgo.getInstance().getTimeAgo(feedObject.getPublicationDate()));

            setupNewsInfo(feedObject);

            RealmResults<PhotoObject> photoObjects = feedObject.getImageUrls();
            setupPhotosNews(photoObjects, feedObject.getCollageType(), feedObject.getId());

            // The source icon and listeners are set only when the feed's site exists in this
            // category. Tapping the source name forwards to the clickable area, which opens the
            // site tagged on it.
            SiteObject source = MagazinesManager.getInstance().getSite(mCategoryId, feedObject.getSiteId());
            if (source != null && source.isValid()) {
                Glide.with(itemView.getContext())
                        .load(source.getImageUrl())
                        .transform(new RoundedCornersTransform(mContext, mRadiusNews))
                        .into(ivPictoSource);

                tvNameSource.setOnClickListener(v -> {

                    viewPictoSourceClickable.performClick();
                });

                viewPictoSourceClickable.setTag(source.getId());
                viewPictoSourceClickable.setOnClickListener(v -> {
                    Object tag = v.getTag();

                    if (mSelectionHandler != null && tag != null) {
                        Analytics.getInstance().sendEvent("main_screen", "PRESS_SOURCE_FEED");
                        mSelectionHandler.onSelect(rootView,
                                new WebObject(MagazinesManager.getInstance().getSite(mCategoryId, (String) tag)), false);
                    }
                });
            }

            // The overflow button carries the feed id that showPopupMenuFeed reads.
            ivButtonPopup.setTag(feedObject.getId());
            ivButtonPopup.setOnClickListener(v -> showPopupMenuFeed(rootView, v));
        }

        /**
         * Hides the title or description view when its text is empty. A non-empty description is
         * set through setupSubTitle, which subclasses override.
         */
        protected void setupNewsInfo(FeedObject feedObject) {


            String title = feedObject.getTitle();
            if (TextUtils.isEmpty(title)) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            }

            String description = feedObject.getDescription();
            if (TextUtils.isEmpty(description)) {
                tvSubTitle.setVisibility(View.GONE);
            } else {
                tvSubTitle.setVisibility(View.VISIBLE);
                setupSubTitle(feedObject.getId(), description);
            }
        }

        /**
         * Shows only the first photo, sized to its stored width and height. If building the sized
         * request throws, the photo is loaded again without override, and no photo click listener
         * is set.
         */
        protected void setupPhotosNews(List<PhotoObject> listPhotoUrls, int collageType, String feedId) {
            if (listPhotoUrls != null && !listPhotoUrls.isEmpty()) {
                ivLogoNews.setVisibility(View.VISIBLE);
                PhotoObject photo = listPhotoUrls.get(0);
                try {
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .override(photo.getWidth(), photo.getHeight())
                            .into(ivLogoNews);
                    setupClkPhotoListener(ivLogoNews, feedId, photo.getValue());
                } catch (Exception e) {
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .into(ivLogoNews);
                }
            } else {
                ivLogoNews.setVisibility(View.GONE);
            }
        }

        /**
         * Turns each <br> into a line break; otherwise the description is shown as given.
         */
        protected void setupSubTitle(@NonNull String feedId, @NonNull String description) {
            String descriptionDef = description.replace("<br>", "\r\n");
            tvSubTitle.setText(descriptionDef);
        }


        /**
         * The photo url is kept in the view's tag and read back by onClickPhoto at click time.
         */
        void setupClkPhotoListener(ImageView ivPhoto, String feedId, String photoUrl) {
            ivPhoto.setTag(photoUrl);
            ivPhoto.setOnClickListener(v -> {
                onClickPhoto(v, feedId);
            });
        }

        /**
         * Passes the category, feed id and tagged url to the handler. Nothing happens when there
         * is no handler or no tag.
         */
        void onClickPhoto(View v, String feedId) {
            Object tag = v.getTag();

            if (mSelectionHandler != null && tag != null) {
                mSelectionHandler.onOpenPhoto(v, mCategoryId, feedId, (String) tag);
            }
        }

    }

    /**
     * Big-image row. It adds nothing to FeedViewHolder.
     */
    private class FeedViewHolderTStBi extends FeedViewHolder {

        public FeedViewHolderTStBi(View itemView) {
            super(itemView);
        }

        @Override
        public void setupWithFeed(View rootView, FeedObject feedObject) {
            super.setupWithFeed(rootView, feedObject);
        }
    }

    /**
     * Shows a still placeholder with a spinning play icon until startGif is called, then fades in
     * the animated image. run is one spinner step and is passed as its own end action while
     * isLoaded is false.
     */
    public class FeedViewHolderTStBgif extends FeedViewHolder implements Runnable {

        private ImageView ivPlayGif;
        private TextView tvPlayGif;
        private ImageView ivPreviewGif;
        private View rlPreviewConteiner;

        /**
         * Filled in by setupPhotosNews on every bind for startGif to use. onGif says a photo was
         * prepared, and onStartedGif blocks a second start.
         */
        private String photoValue;
        private boolean onStartedGif = false;
        private boolean onGif = false;
        private int photoWidth = 0;
        private int photoHeight = 0;


        public FeedViewHolderTStBgif(View itemView) {
            super(itemView);

            ivPlayGif = (ImageView) itemView.findViewById(R.id.image_view_play_gif);
            tvPlayGif = (TextView) itemView.findViewById(R.id.text_view_play_gif);
            ivPreviewGif = (ImageView) itemView.findViewById(R.id.image_view_logo_news_preview);
            rlPreviewConteiner = itemView.findViewById(R.id.rl_preview_conteiner);

        }

        /**
         * Does nothing unless setupPhotosNews prepared a photo and the gif has not yet started for
         * this binding. The request listener sets isLoaded, which ends the spinner loop in run.
         * Both callbacks return false, so Glide still updates the target itself.
         */
        public void startGif() {
            if (onGif && !onStartedGif) {
                ivLogoNews.setVisibility(View.VISIBLE);
                ivPreviewGif.setVisibility(View.GONE);
                ivLogoNews.setAlpha(0);
                ivLogoNews.animate().alpha(1).start();

                Glide.with(itemView.getContext())
                        .load(photoValue)
                        .asGif()
                        .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photoWidth, photoHeight))
                        .override(photoWidth, photoHeight)
                        .listener(new RequestListener<String, GifDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                                isLoaded = false;
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                isLoaded = true;
                                return false;
                            }
                        })
                        .into(ivLogoNews);

                onStartedGif = true;
            }
        }

        @Override
        public void setupWithFeed(View rootView, FeedObject feedObject) {
            super.setupWithFeed(rootView, feedObject);
        }

        /**
         * Set only by startGif's listener. run keeps spinning while it is false.
         */
        private boolean isLoaded = false;

        @Override
        protected void setupPhotosNews(List<PhotoObject> listPhotoUrls, int collageType, String feedId) {
            // Holders are recycled, so the flags and the play icon's rotation and scale are reset
            // before each bind.
            onGif = false;
            onStartedGif = false;
            isLoaded = false;
            //clear anim
            ivPlayGif.setRotation(0);
            ivPlayGif.setScaleY(1);
            ivPlayGif.setScaleX(1);
            tvPlayGif.setScaleY(1);
            tvPlayGif.setScaleX(1);
            //clear anim

            if (listPhotoUrls != null && !listPhotoUrls.isEmpty()) {
                rlPreviewConteiner.setVisibility(View.VISIBLE);
                PhotoObject photo = listPhotoUrls.get(0);
                try {
                    ivLogoNews.setVisibility(View.GONE);
                    ivPreviewGif.setVisibility(View.VISIBLE);

                    // Brings the preview, play icon and label in front of the main image, which
                    // stays GONE until startGif.
                    ivPreviewGif.bringToFront();
                    ivPlayGif.bringToFront();
                    tvPlayGif.bringToFront();

                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .asGif()
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .override(photo.getWidth(), photo.getHeight())
                            .into(ivLogoNews);

                    Glide.with(itemView.getContext())
                            .load("")
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .override(photo.getWidth(), photo.getHeight())
                            .into(ivPreviewGif);

                    // run starts the spinner here, before the fields startGif needs are filled in.
                    run();
                    onGif = true;
                    photoValue = photo.getValue();
                    photoWidth = photo.getWidth();
                    photoHeight = photo.getHeight();
                    setupClkPhotoListener(ivLogoNews, feedId, photo.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .asGif()
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .into(ivLogoNews);
                }
            } else {
                rlPreviewConteiner.setVisibility(View.GONE);
            }
        }

        /**
         * While isLoaded is false, the icon turns half a turn in 400 ms and the step queues itself
         * as the end action, so turning continues. Once loaded, it makes a last half-turn and
         * shrinks the icon and its label to nothing.
         */
        @Override
        public void run() {
            if (!isLoaded) {
                ivPlayGif.animate()
                        .rotationBy(-180)
                        .setDuration(400)
                        .withEndAction(this)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            } else {
                ivPlayGif.animate()
                        .rotationBy(-180)
                        .setDuration(400)
                        .setInterpolator(new LinearInterpolator())
                        .start();

                ivPlayGif.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setDuration(400)
                        .start();

                tvPlayGif.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setDuration(400)
                        .start();
            }

        }
    }

    /**
     * Big-video row. Tapping the picture or the play button performs the row click, which
     * onBindViewHolder routes to the video player. The description is kept as plain text in
     * FeedDataManager and can be cut at MIN_LINES with a show-full-text control.
     */
    private class FeedViewHolderTStBv extends FeedViewHolder {

        private ImageView ivButtonPlayVideo;
        private View rlPreviewConteiner;
        private TextView tvShowFullText;

        public FeedViewHolderTStBv(View itemView) {
            super(itemView);
            ivButtonPlayVideo = (ImageView) itemView.findViewById(R.id.image_view_play_video_big);
            rlPreviewConteiner = itemView.findViewById(R.id.rl_preview_conteiner);
            tvShowFullText = (TextView) itemView.findViewById(R.id.tv_show_full_text);
        }

        @Override
        public void setupWithFeed(View rootView, FeedObject feedObject) {
            // super runs first because its setupNewsInfo calls the setupSubTitle override, which
            // stores the plain text read back below.
            super.setupWithFeed(rootView, feedObject);

            ivButtonPlayVideo.setOnClickListener(v -> itemView.performClick());
            ivLogoNews.setOnClickListener(v -> ivButtonPlayVideo.performClick());

            // The stored text is preferred; without it the raw description is shown.
            String originalText = FeedDataManager.getInstance().getOriginalText(feedObject.getId());
            if (!TextUtils.isEmpty(originalText)) {
                originalText = originalText.replace("<br>", "\r\n");
            } else {
                originalText = feedObject.getDescription();
            }
            tvSubTitle.setText(originalText);

            // Expanded state is per feed id, so a recycled holder restores it. Otherwise the text
            // is cut to MIN_LINES, and tapping it or the control expands it to MAX_LINES and
            // records the id.
            if (isExpandedTxtFeed(feedObject)) {
                tvSubTitle.setMaxLines(MAX_LINES);
                tvSubTitle.setClickable(false);
                tvShowFullText.setVisibility(View.GONE);
            } else {
                tvSubTitle.setMaxLines(MIN_LINES);
                tvSubTitle.setOnClickListener(v -> tvShowFullText.performClick());
                ellipsizedTxt();
                tvShowFullText.setTag(feedObject.getId());

                String finalOriginalText = originalText;
                tvShowFullText.setOnClickListener(v -> {
                    tvSubTitle.setMaxLines(MAX_LINES);
                    tvSubTitle.setText(finalOriginalText);
                    tvShowFullText.setVisibility(View.GONE);
                    tvSubTitle.setClickable(false);
                    onExpandedTxtFeed(v);
                });
            }
        }

        /**
         * Runs after the next layout pass, when getLayout is available. The control shows only
         * when there are at least MIN_LINES lines and the last visible line, index MIN_LINES - 1,
         * was ellipsized. With no layout yet, nothing changes.
         */
        private void ellipsizedTxt() {
            tvSubTitle.post(() -> {
                Layout layout = tvSubTitle.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    if (lines >= MIN_LINES && layout.getEllipsisCount(MIN_LINES - 1) > 0) {
                        tvSubTitle.setClickable(true);
                        tvShowFullText.setVisibility(View.VISIBLE);
                    } else {
                        tvSubTitle.setClickable(false);
                        tvShowFullText.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Stores the HTML-stripped description instead of setting it. setupWithFeed sets the text
         * itself afterwards.
         */
        @Override
        protected void setupSubTitle(@NonNull String feedId, @NonNull String description) {
            String descriptionStr = StringUtils.fromHtml(description).toString();
            FeedDataManager.getInstance().setOriginalText(feedId, descriptionStr);
        }

        /**
         * Shows the first photo without a photo click listener; setupWithFeed then makes a tap on
         * the picture start the video.
         */
        @Override
        protected void setupPhotosNews(List<PhotoObject> listPhotoUrls, int collageType, String feedId) {
            if (listPhotoUrls != null && !listPhotoUrls.isEmpty()) {
                rlPreviewConteiner.setVisibility(View.VISIBLE);
                PhotoObject photo = listPhotoUrls.get(0);
                try {
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .override(photo.getWidth(), photo.getHeight())
                            .into(ivLogoNews);
                } catch (Exception e) {
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .into(ivLogoNews);
                }
            } else {
                rlPreviewConteiner.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Small-video row built on the TStLi text and image handling. The picture and the play button
     * both perform the row click.
     */
    private class FeedViewHolderTStLv extends FeedViewHolderTStLi {

        private ImageView ivButtonPlayVideo;

        public FeedViewHolderTStLv(View itemView) {
            super(itemView);
            ivButtonPlayVideo = (ImageView) itemView.findViewById(R.id.image_view_play_video_big);
        }

        @Override
        public void setupWithFeed(View rootView, FeedObject feedObject) {
            super.setupWithFeed(rootView, feedObject);

            ivButtonPlayVideo.setOnClickListener(v -> itemView.performClick());
            ivLogoNews.setOnClickListener(v -> ivButtonPlayVideo.performClick());
        }
    }

    /**
     * Row with a small image card. A title-only item gets its title shown in the description style
     * slot.
     */
    private class FeedViewHolderTStLi extends FeedViewHolder {

        private View cardViewLogo;

        public FeedViewHolderTStLi(View itemView) {
            super(itemView);
            cardViewLogo = itemView.findViewById(R.id.card_view_logo_news);
        }

        @Override
        public void setupWithFeed(View rootView, FeedObject feedObject) {
            super.setupWithFeed(rootView, feedObject);
        }

        /**
         * A feed with a title and no description shows the title in the subtitle view, in bold at
         * 18sp or the tablet title size, and the title view is hidden. Typeface, size, spacing and
         * color are set on both paths, because the holder may have shown the other kind before.
         */
        @Override
        protected void setupNewsInfo(FeedObject feedObject) {
            String title = feedObject.getTitle();
            String description = feedObject.getDescription();

            if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(description)) {
                tvSubTitle.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);
                tvSubTitle.setText(title);

                String fontType = itemView.getContext().getString(R.string.roboto_regular);
                tvSubTitle.setTypeface(Typeface.create(fontType, Typeface.BOLD));
                if (mIsTablet) {
                    tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FEED_TITLE_SIZE_TABLET);
                } else {
                    tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
                tvSubTitle.setTextColor(COLOR_FEED_TITLE);
                tvSubTitle.setLineSpacing(0, 1.2f);
            } else {
                String fontType = itemView.getContext().getString(R.string.roboto_regular);
                tvSubTitle.setTypeface(Typeface.create(fontType, Typeface.NORMAL));
                if (mIsTablet) {
                    tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FEED_DESCRIPTION_SIZE_TABLET);
                } else {
                    tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                tvSubTitle.setLineSpacing(0, 1.3f);
                tvSubTitle.setTextColor(COLOR_FEED_DESCRIPTION);

                super.setupNewsInfo(feedObject);
            }
        }

        /**
         * Hides the whole image card when there is no photo. No photo click listener is set.
         */
        @Override
        protected void setupPhotosNews(List<PhotoObject> listPhotoUrls, int collageType, String feedId) {
            if (listPhotoUrls != null && !listPhotoUrls.isEmpty()) {
                cardViewLogo.setVisibility(View.VISIBLE);
                PhotoObject photo = listPhotoUrls.get(0);

                try {

                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .override(photo.getWidth(), photo.getHeight())
                            .into(ivLogoNews);
                } catch (Exception e) {
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .into(ivLogoNews);
                }

            } else {
                cardViewLogo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Post row with an optional repost header, long text handled like TStBv, and a photo collage
     * that CollageBuilder lays out over 18 image views and 6 divider views.
     */
    private class FeedViewHolderTStVk extends FeedViewHolder {

        private ImageView[] ivPhotos = new ImageView[18];
        private View[] viewLiners = new View[6];

        private ImageView ivAvaRepost;
        private TextView tvNameUserRepost;
        private View rvRepost;
        private TextView tvShowFullText;
        private View collageConteiner;

        public FeedViewHolderTStVk(View itemView) {
            super(itemView);

            ivAvaRepost = (ImageView) itemView.findViewById(R.id.image_view_ava);
            tvNameUserRepost = (TextView) itemView.findViewById(R.id.text_view_repost_name);
            rvRepost = itemView.findViewById(R.id.rv_repost);
            tvShowFullText = (TextView) itemView.findViewById(R.id.tv_show_full_text);
            collageConteiner = itemView.findViewById(R.id.collage_container);

            ivPhotos[0] = (ImageView) itemView.findViewById(R.id.image_view_photo_1);
            ivPhotos[1] = (ImageView) itemView.findViewById(R.id.image_view_photo_2);
            ivPhotos[2] = (ImageView) itemView.findViewById(R.id.image_view_photo_3);
            ivPhotos[3] = (ImageView) itemView.findViewById(R.id.image_view_photo_4);
            ivPhotos[4] = (ImageView) itemView.findViewById(R.id.image_view_photo_5);
            ivPhotos[5] = (ImageView) itemView.findViewById(R.id.image_view_photo_6);
            ivPhotos[6] = (ImageView) itemView.findViewById(R.id.image_view_photo_7);
            ivPhotos[7] = (ImageView) itemView.findViewById(R.id.image_view_photo_8);
            ivPhotos[8] = (ImageView) itemView.findViewById(R.id.image_view_photo_9);
            ivPhotos[9] = (ImageView) itemView.findViewById(R.id.image_view_photo_10);
            ivPhotos[10] = (ImageView) itemView.findViewById(R.id.image_view_photo_11);
            ivPhotos[11] = (ImageView) itemView.findViewById(R.id.image_view_photo_12);
            ivPhotos[12] = (ImageView) itemView.findViewById(R.id.image_view_photo_13);
            ivPhotos[13] = (ImageView) itemView.findViewById(R.id.image_view_photo_14);
            ivPhotos[14] = (ImageView) itemView.findViewById(R.id.image_view_photo_15);
            ivPhotos[15] = (ImageView) itemView.findViewById(R.id.image_view_photo_16);
            ivPhotos[16] = (ImageView) itemView.findViewById(R.id.image_view_photo_17);
            ivPhotos[17] = (ImageView) itemView.findViewById(R.id.image_view_photo_18);

            viewLiners[0] = itemView.findViewById(R.id.line_1);
            viewLiners[1] = itemView.findViewById(R.id.line_2);
            viewLiners[2] = itemView.findViewById(R.id.line_3);
            viewLiners[3] = itemView.findViewById(R.id.line_4);
            viewLiners[4] = itemView.findViewById(R.id.line_5);
            viewLiners[5] = itemView.findViewById(R.id.line_6);
        }

        @Override
        public void setupWithFeed(View rootView, FeedObject feedObject) {
            super.setupWithFeed(rootView, feedObject);


            if (feedObject != null && feedObject.isValid()) {
                final String repostName = feedObject.getRepostName();
                // The repost header shows only for a repost that has a name. Its click opens the
                // repost url in a new WebObject with a freshly generated id. The avatar loads only
                // when a repost url is present.
                if (feedObject.isOnRepost() && !TextUtils.isEmpty(repostName)) {
                    rvRepost.setVisibility(View.VISIBLE);
                    tvNameUserRepost.setText(repostName);
                    rvRepost.setTag(feedObject.getRepostUrl());

                    rvRepost.setOnClickListener(v -> {
                        Object tag = v.getTag();
                        if (mSelectionHandler != null && tag != null) {
                            mSelectionHandler.onSelect(rootView,
                                    new WebObject((String) tag, GenerateID.generate(), repostName), false);
                        }
                    });

                    if (!TextUtils.isEmpty(feedObject.getRepostUrl())) {
                        Glide.with(itemView.getContext())
                                .load(feedObject.getRepostImg())
                                .into(ivAvaRepost);
                    }

                } else {
                    rvRepost.setVisibility(View.GONE);
                }

                String originalText = FeedDataManager.getInstance().getOriginalText(feedObject.getId());
                if (!TextUtils.isEmpty(originalText)) {
                    originalText = originalText.replace("<br>", "\r\n");
                } else {
                    originalText = feedObject.getDescription();
                }

                // Empty text hides the control at once; ellipsizedTxt may still change it after
                // layout.
                if (TextUtils.isEmpty(originalText)) {
                    tvShowFullText.setVisibility(View.GONE);
                }

                final boolean needOpenVKScreen = isNeedOpenVKScreen();

                tvSubTitle.setText(originalText);

                // In packages matched by isNeedOpenVKScreen, the text is always cut to MIN_LINES,
                // and the control opens the post screen by feed id instead of expanding the text
                // in place.
                if (isExpandedTxtFeed(feedObject) && !needOpenVKScreen) {
                    tvSubTitle.setMaxLines(MAX_LINES);
                    tvSubTitle.setClickable(false);
                    tvShowFullText.setVisibility(View.GONE);
                } else {
                    tvSubTitle.setMaxLines(MIN_LINES);
                    tvSubTitle.setOnClickListener(v -> tvShowFullText.performClick());
                    ellipsizedTxt();
                    tvShowFullText.setTag(feedObject.getId());

                    String finalOriginalText = originalText;
                    final String feedObjectId = feedObject.getId();
                    if (needOpenVKScreen && !TextUtils.isEmpty(feedObjectId)) {
                        tvShowFullText.setOnClickListener(v -> {
                            mSelectionHandler.onVkPostOpen(feedObjectId);
                        });
                    } else {
                        tvShowFullText.setOnClickListener(v -> {
                            tvSubTitle.setMaxLines(MAX_LINES);
                            tvSubTitle.setText(finalOriginalText);
                            tvShowFullText.setVisibility(View.GONE);
                            tvSubTitle.setClickable(false);
                            onExpandedTxtFeed(v);
                        });
                    }
                }
            }
        }

        /**
         * Same check as TStBv's ellipsizedTxt, applied to this holder's views.
         */
        private void ellipsizedTxt() {
            tvSubTitle.post(() -> {
                Layout layout = tvSubTitle.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    if (lines >= MIN_LINES && layout.getEllipsisCount(MIN_LINES - 1) > 0) {
                        tvSubTitle.setClickable(true);
                        tvShowFullText.setVisibility(View.VISIBLE);
                    } else {
                        tvSubTitle.setClickable(false);
                        tvShowFullText.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        protected void setupSubTitle(@NonNull String feedId, @NonNull String description) {
            String descriptionStr = StringUtils.fromHtml(description).toString();
            FeedDataManager.getInstance().setOriginalText(feedId, descriptionStr);
        }

        /**
         * CollageBuilder fills the image views for collageType and reports whether it succeeded;
         * on failure the collage is hidden. An exception is printed and leaves the container as
         * last set.
         */
        @Override
        protected void setupPhotosNews(List<PhotoObject> listPhotoUrls, int collageType, String feedId) {
            try {
                if (listPhotoUrls != null && !listPhotoUrls.isEmpty()) {
                    collageConteiner.setVisibility(View.VISIBLE);

                    boolean ok = CollageBuilder.create(ivPhotos, viewLiners, collageType).invoke(itemView.getContext(), listPhotoUrls);
                    addAllPhotoClickListener(ok, feedId);
                    collageConteiner.setVisibility(ok ? View.VISIBLE : View.GONE);

                } else {
                    collageConteiner.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only visible image views with a tag get a listener; the tag is read as the photo url.
         */
        private void addAllPhotoClickListener(boolean ok, String feedId) {
            if (ok) {
                for (ImageView iv : ivPhotos) {
                    if (iv != null && iv.getVisibility() == View.VISIBLE) {
                        Object tag = iv.getTag();
                        if (tag != null) {
                            setupClkPhotoListener(iv, feedId, (String) tag);
                        }
                    }
                }
            }
        }
    }

    /**
     * Post row whose media is one gif shown by Fresco on demand. It inherits TStVk's repost and
     * text handling but replaces the collage with a still preview and a play icon; tapping the
     * icon loads the gif into the drawee view with autoplay.
     */
    private class FeedViewHolderTStVKgif extends FeedViewHolderTStVk implements Runnable {

        private ImageView ivPlayGif;
        private TextView tvPlayGif;
        private ImageView ivPreviewGif;
        private View rlPreviewContainer;
        private SimpleDraweeView myDraweeView;

        public FeedViewHolderTStVKgif(View itemView) {
            super(itemView);

            ivPlayGif = (ImageView) itemView.findViewById(R.id.image_view_play_gif);
            tvPlayGif = (TextView) itemView.findViewById(R.id.text_view_play_gif);
            ivPreviewGif = (ImageView) itemView.findViewById(R.id.image_view_logo_news_preview);
            rlPreviewContainer = itemView.findViewById(R.id.rl_preview_conteiner);
            myDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.my_drawee_view);

        }

        @Override
        public void setupWithFeed(View rootView, FeedObject feedObject) {
            super.setupWithFeed(rootView, feedObject);
        }

        /**
         * Reset on each bind. run spins while it is false.
         */
        private boolean isLoaded = false;

        @Override
        protected void setupPhotosNews(List<PhotoObject> listPhotoUrls, int collageType, String feedId) {
            isLoaded = false;
            //clear anim
            ivPlayGif.setRotation(0);
            ivPlayGif.setScaleY(1);
            ivPlayGif.setScaleX(1);
            tvPlayGif.setScaleY(1);
            tvPlayGif.setScaleX(1);
            //clear anim

            if (listPhotoUrls != null && !listPhotoUrls.isEmpty()) {
                rlPreviewContainer.setVisibility(View.VISIBLE);
                PhotoObject photo = listPhotoUrls.get(0);
                try {
                    ivLogoNews.setVisibility(View.VISIBLE);
                    ivPreviewGif.setVisibility(View.VISIBLE);

                    ivPreviewGif.bringToFront();
                    ivPlayGif.bringToFront();
                    tvPlayGif.bringToFront();
                    // Each tap calls run twice, starting two spin steps. It then builds a
                    // progressive Fresco request for the photo url and attaches it to the drawee
                    // view with the listener below.
                    RxView.clicks(ivPlayGif).subscribe(vd -> {
                        run();
                        run();

                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(photo.getValue()))
                                .setProgressiveRenderingEnabled(true)
                                .build();

                        DraweeController controller = (Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request))
                                .setControllerListener(controllerListener)
                                .setAutoPlayAnimations(true)
                                .build();

                        myDraweeView.setController(controller);

                    });

                    // Every "/m_" in the preview url is replaced with "/o_" before Glide loads it,
                    // fitted, into the preview view.
                    if (photo.getPreview() != null) {
                        String preview = photo.getPreview();
                        if (preview.contains("/m_")) {
                            preview = preview.replace("/m_", "/o_");
                        }
                        Glide.with(itemView.getContext())
                                .load(preview)
                                .fitCenter()
                                .into(ivPreviewGif);
                    }

                    setupClkPhotoListener(ivLogoNews, feedId, photo.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .asGif()
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .into(ivLogoNews);
                }
            } else {
                rlPreviewContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Same animation step as TStBgif's run, driven by this holder's own isLoaded flag.
         */
        @Override
        public void run() {

            if (!isLoaded) {
                ivPlayGif.animate()
                        .rotationBy(-180)
                        .setDuration(400)
                        .withEndAction(this)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            } else {
                ivPlayGif.animate()
                        .rotationBy(-180)
                        .setDuration(400)
                        .setInterpolator(new LinearInterpolator())
                        .start();

                ivPlayGif.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setDuration(400)
                        .start();

                tvPlayGif.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setDuration(400)
                        .start();
            }

        }

        /**
         * Logs each Fresco event. When the final image is set, the play icon and label are hidden.
         * With image info, the preview is hidden too and the drawee view takes the image's aspect
         * ratio with wrap-content height; 480 by 240 gives 2.0. Intermediate images from
         * progressive loading apply the same ratio.
         */
        private final ControllerListener<ImageInfo> controllerListener
                = new ControllerListener<ImageInfo>() {

            @Override
            public void onSubmit(String id, Object callerContext) {
                MyLog.e("Gif", "onSubmit");
            }

            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable anim) {
                MyLog.e("Gif", "onFinalImageSet");

                ivPlayGif.setVisibility(View.GONE);
                tvPlayGif.setVisibility(View.GONE);

                if (imageInfo != null) {
                    ivPreviewGif.setVisibility(View.GONE);
                    myDraweeView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    myDraweeView.setAspectRatio(((float) imageInfo.getWidth()) / imageInfo.getHeight());
                }
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                MyLog.e("Gif", "onIntermediateImageSet");
                if (imageInfo != null) {
                    myDraweeView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    myDraweeView.setAspectRatio(((float) imageInfo.getWidth()) / imageInfo.getHeight());
                }
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                MyLog.e("Gif", "onIntermediateImageFailed");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                MyLog.e("Gif", "onFailure");
            }

            @Override
            public void onRelease(String id) {
                MyLog.e("Gif", "onRelease");
            }
        };
    }

    /**
     * Ad row that hosts a NativeExpressAdView kept per adapter position in mAdMobViews.
     */
    private class FeedViewHolderAdMobBlock extends ViewHolder{

        private LinearLayout adViewContainer;
        private View viewContainer;

        /**
         * Ad heights in dp; the width is mWidthFull.
         */
        private final static int HEIGHT_BIG_BANNER = 360;
        private final static int HEIGHT_SMALL_BANNER = 110;

        public FeedViewHolderAdMobBlock(View itemView) {
            super(itemView);
            adViewContainer = (LinearLayout) itemView.findViewById(R.id.ad_view_conteiner);
            viewContainer = itemView.findViewById(R.id.view_conteiner);

        }

        /**
         * Creates the ad view the first time a position is bound, picks big or small at random
         * with the matching unit id, starts loading it and caches it. Then, on the main thread, it
         * empties this holder's container, detaches the cached view from any earlier parent (an
         * Android view can have only one parent), copies the ad's visibility to the outer
         * container and attaches it. Errors are logged, not thrown.
         */
        public void setupAdBlock(int position) {
            Observable.create(e -> {

                NativeExpressAdView adView = mAdMobViews.get(position);

                if (adView == null) {
                    adView = new NativeExpressAdView(itemView.getContext());
                    boolean isBig = new Random().nextBoolean();
                    AdSize adSize = new AdSize(mWidthFull, isBig ? HEIGHT_BIG_BANNER : HEIGHT_SMALL_BANNER);
                    adView.setAdSize(adSize);
                    adView.setAdUnitId(isBig ? mBigAdMobBannerId : mSmallAdMobBannerId);
                    loadAdOnMainThread(adView);
                    mAdMobViews.put(position, adView);
                }

                Observable.create(e1 -> {
                    if (adViewContainer.getChildCount() > 0) {
                        adViewContainer.removeAllViews();
                    }

                    NativeExpressAdView adViewLocal = mAdMobViews.get(position);
                    ViewParent parent = adViewLocal.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(adViewLocal);
                    }

                    viewContainer.setVisibility(adViewLocal.getVisibility());

                    adViewContainer.addView(adViewLocal);
                }).subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(o -> {
                        }, throwable -> MyLog.e("Merov", "setupAdBlock 1", throwable));

            }).subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                    }, throwable -> MyLog.e("Merov", "setupAdBlock 2", throwable));

        }

        /**
         * Starts the load on the main thread. If loading fails, the ad view and the container of
         * the holder that created it are hidden. A later holder that reuses the cached view copies
         * that GONE state in setupAdBlock.
         */
        private void loadAdOnMainThread(NativeExpressAdView adView) {
            Observable.create(e -> {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setAdListener(new AdListener(){
                    @Override
                    public void onAdFailedToLoad(int i) {
                        adView.setVisibility(View.GONE);
                        viewContainer.setVisibility(View.GONE);
                    }
                });
            })
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe();
        }

    }
    
    /**
     * Three-step rate prompt. STATE_1 asks the first question; left moves to STATE_2 and right to
     * STATE_3, each with new text and buttons. Any button in STATE_2 or STATE_3 ends the prompt:
     * it records the choice in AppMonitoring, may call a feedback handler, and sets mPositionRate
     * to Integer.MAX_VALUE so that setupRateApp gives mOnRateApp 0. The list is then refreshed,
     * which removes the row.
     */
    private class FeedViewHolderRateApp extends ViewHolder{

        private final static int STATE_1 = 0;
        private final static int STATE_2 = 1;
        private final static int STATE_3 = 2;

        private TextView mTvText;
        private Button mButtonLeft;
        private Button mButtonRight;
        private View mRateContainer;
        private AppMonitoring mAppMonitoring;

        private int mBlockState = STATE_1;

        public FeedViewHolderRateApp(View itemView) {
            super(itemView);

            mTvText = (TextView) itemView.findViewById(R.id.tv_text);
            mButtonLeft = (Button) itemView.findViewById(R.id.button_left);
            mButtonRight = (Button) itemView.findViewById(R.id.button_right);
            mRateContainer = itemView.findViewById(R.id.rate_conteiner);
            mAppMonitoring = AppMonitoring.create(itemView.getContext());

            mTvText.setText(itemView.getContext().getString(R.string.rate_text_1));
            mBlockState = STATE_1;

            mButtonLeft.setOnClickListener(v -> {
                switch (mBlockState) {
                    case STATE_1:
                        mTvText.setText(itemView.getContext().getString(R.string.rate_text_2));
                        mButtonLeft.setText(itemView.getContext().getString(R.string.rate_no_2));
                        mButtonRight.setText(itemView.getContext().getString(R.string.rate_yes_2));
                        Analytics.getInstance().sendEvent("main_screen", "SHOW_RATEUS_NO");
                        mBlockState = STATE_2;
                        break;
                    case STATE_2:
                        // STATE_2 left pauses through pausePostNotEmail and calls no feedback
                        // handler.
                        mPositionRate = Integer.MAX_VALUE;
                        mAppMonitoring.pausePostNotEmail(true);
                        mAppMonitoring.fixPausePostMail();
                        setupRateApp((int) FeedDataManager.getInstance().getFeedCount(mCategoryId));
                        Analytics.getInstance().sendEvent("main_screen", "WRITEUS_NO");
                        notifyDataSetChanged();
                        break;
                    case STATE_3:
                        mPositionRate = Integer.MAX_VALUE;
                        mAppMonitoring.pausePostFinish(true);
                        mAppMonitoring.fixTimeFinish();
                        setupRateApp((int) FeedDataManager.getInstance().getFeedCount(mCategoryId));
                        Analytics.getInstance().sendEvent("main_screen", "RATEUS_GOOGLE_PLAY_NO");
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }

            });

            mButtonRight.setOnClickListener(v -> {
                switch (mBlockState) {
                    case STATE_1:
                        mTvText.setText(itemView.getContext().getString(R.string.rate_text_3));
                        mButtonLeft.setText(itemView.getContext().getString(R.string.rate_no_3));
                        mButtonRight.setText(itemView.getContext().getString(R.string.rate_yes_3));
                        Analytics.getInstance().sendEvent("main_screen", "SHOW_RATEUS_YES");

                        mBlockState = STATE_3;
                        break;
                    case STATE_2:
                        // STATE_2 right calls onFeedbackGooglePlay, and STATE_3 right calls
                        // onFeedbackEmail. Both then pause through pausePostFinish.
                        if (mSelectionHandler != null) {
                            mSelectionHandler.onFeedbackGooglePlay();
                        }
                        mAppMonitoring.pausePostFinish(true);
                        mAppMonitoring.fixTimeFinish();
                        mPositionRate = Integer.MAX_VALUE;
                        setupRateApp((int) FeedDataManager.getInstance().getFeedCount(mCategoryId));
                        Analytics.getInstance().sendEvent("main_screen", "WRITEUS_YES");
                        notifyDataSetChanged();
                        break;
                    case STATE_3:
                        if (mSelectionHandler != null) {
                            mSelectionHandler.onFeedbackEmail();
                        }
                        mAppMonitoring.pausePostFinish(true);
                        mAppMonitoring.fixTimeFinish();
                        mPositionRate = Integer.MAX_VALUE;
                        setupRateApp((int) FeedDataManager.getInstance().getFeedCount(mCategoryId));
                        Analytics.getInstance().sendEvent("main_screen", "RATEUS_GOOGLE_PLAY_YES");
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }

            });
        }

        /**
         * Hides the prompt's content when AppMonitoring no longer allows it. The row itself stays
         * until mPositionRate changes.
         */
        public void setupRate(int position){
            if (!mAppMonitoring.isShowRate()) {
                mRateContainer.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Callbacks the host implements to act on rows. Most call sites skip the call when no handler
     * is set. onItemCount runs inside getItemCount, which RecyclerView calls during layout, so it
     * should be cheap.
     */
    public interface SelectionHandler {
        /**
         * isFeedClick is true for article rows and false for sites, source icons and reposts.
         */
        void onSelect(View rootView, WebObject webObj, boolean isFeedClick);

        void onSelectNewTab(WebObject webObj);

        void onAddSiteSelected();

        void onEditSiteSelected(String siteId);

        void onShare(String url, String title);

        /**
         * Receives the same total getItemCount returns, on every call.
         */
        void onItemCount(int itemCount);

        void onVkPostOpen(String feedId);

        void onOpenPhoto(View v, String categoryId, String feedId, String photoUrl);

        void onOpenVideoPlay(String articleUrl);

        void onSelectNewTabForVkWallPost(FeedObject feedObject);

        void onFeedbackEmail();

        void onFeedbackGooglePlay();
    }
}
