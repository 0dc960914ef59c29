/*
 * Shows the posts of one VK group category in a RecyclerView, with native ad rows mixed in at
 * fixed intervals. getItemCount, getItemViewType and feedIndex share one ad placement rule.
 * onBindViewHolder uses feedIndex to read the date-sorted feed from FeedDataManager and hands each
 * post to a view holder chosen by its view type. The holders fill text, source, repost and photo
 * views, load a GIF through Fresco only when its play button is tapped, and send clicks back
 * through the Callback set with setCallback. Per-feed text expansion, GIF positions and ad views
 * are kept in adapter maps so they outlast holder recycling.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.RoundedCornersTransform;
import com.dalvivia.appkiosk.model.utils.StringUtils;
import com.dalvivia.appkiosk.model.utils.TimeAgo;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class VkGroupAdapter extends RecyclerView.Adapter<VkGroupAdapter.BaseViewHolder> {


    /**
     * Collapsed post text shows MINLINES lines, and expanding in place raises the limit to
     * MAXLINES. The ellipsis check in ellipsizedTxt reads line index MINLINES - 1, so the two must
     * agree.
     */
    private static final int MINLINES = 8;
    private static final int MAXLINES = 300;

    private boolean isTablet;

    private final int BOTTOM_MARIGN_TABLET_AIR;
    private final int COLOR_FEED_TITLE;
    private final int COLOR_FEED_DESCRIPTION;
    /**
     * These sizes are read in pixels with getDimension, which is why the holders apply them with
     * COMPLEX_UNIT_PX rather than sp.
     */
    private final float FEED_TITLE_SIZE_TABLET;
    private final float FEED_DESCRIPTION_SIZE_TABLET;
    /**
     * Corner radius in pixels, passed to RoundedCornersTransform for the source icon.
     */
    private float radiusNews;
    /**
     * Looked up from CategoriesDataManager once, at construction. isShowcase() returns this cached
     * value.
     */
    private boolean isShowcase;
    private String categoryId;
    private String grupVkId;

    /**
     * An everyNthPositionAd of 1 or less turns ads off. adStartPosition adds one extra ad row
     * besides the multiples of the interval. grupVkId is mapped through FeedObject.grupVkCatId
     * whenever the feed is read, while categoryId is used for the site and showcase lookups.
     */
    public VkGroupAdapter(String grupVkId, Context context, boolean isTablet, String categoryId, int everyNthPositionAd, int adStartPosition) {
        this.grupVkId = grupVkId;
        // Created here, before any bind, because setupWithFeed reads the expanded state on the
        // first bind.
        this.expandTxtFeed = new HashMap<>();
        this.isTablet = isTablet;
        BOTTOM_MARIGN_TABLET_AIR = context.getResources().getDimensionPixelSize(R.dimen.bottom_marign_tablet_air);
        COLOR_FEED_TITLE = ContextCompat.getColor(context, R.color.alpha_select_title);
        COLOR_FEED_DESCRIPTION = ContextCompat.getColor(context, R.color.feed_description);
        FEED_TITLE_SIZE_TABLET = context.getResources().getDimension(R.dimen.feed_title_size_tablet);
        FEED_DESCRIPTION_SIZE_TABLET = context.getResources().getDimension(R.dimen.feed_description_size_tablet);
        radiusNews = context.getResources().getDimension(R.dimen.radius_news);
        this.categoryId = categoryId;
        this.isShowcase = CategoriesDataManager.getInstance().isShowcase(categoryId);
        this.everyNthPositionAd = everyNthPositionAd;
        this.mAdStartPosition = adStartPosition;
        this.mContext = context;

    }

    private Context mContext;
    private int mAdStartPosition;

    /**
     * Ad rows and GIF posts get their own layouts. Every other view type returned by
     * getItemViewType falls to the default VK post holder.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        BaseViewHolder baseViewHolder;
        switch (viewType) {
            // Java rejects duplicate case labels, so VIEW_TYPE_AD_BLOCK stays different from
            // FeedObject.TYPE_VIEW_T_ST_VK_GIF. It must also differ from every view type a feed
            // can return, or that post would get an ad holder.
            case VIEW_TYPE_AD_BLOCK:
                baseViewHolder = new FeedViewHolderAdMobBlock(layoutInflater.inflate(R.layout.item_category_feed_native_ad_mob, viewGroup, false));
                break;
            case FeedObject.TYPE_VIEW_T_ST_VK_GIF:
                baseViewHolder = new FeedViewHolderTStBgif(layoutInflater.inflate(R.layout.item_category_feed_t_st_vk_gif, viewGroup, false));
                break;
            default:
                baseViewHolder = new FeedViewHolderTStVk(layoutInflater.inflate(R.layout.item_category_feed_t_st_vk, viewGroup, false));
                break;
        }
        return baseViewHolder;
    }

    @Override
    public int getItemCount() {
        // The count comes from getFeed, but feed indices index into getFeedSortByDate. That list
        // must be at least this long, or get throws. The ad rows that getItemViewType places
        // among the rows holding every feed item are added.
        int feedCount = FeedDataManager.getInstance().getFeed(FeedObject.grupVkCatId(grupVkId)).size();
        // Ads are counted only between feed items. adPos starts at 1 with feeds at 1 because row 0
        // always holds feed 0, and the loop stops once the last feed is placed, so no ad follows
        // the final feed. With an interval of 5, a start of 3 and 4 feeds: rows 1 and 2 are feeds,
        // row 3 is an ad and row 4 is the last feed, giving 5. With 0 or 1 feeds, or an interval
        // of 1 or less, the count equals feedCount.
        int count = feedCount;
        for (int adPos = 1, feeds = 1; everyNthPositionAd > 1 && feeds < feedCount; adPos++) {
            if (adPos % everyNthPositionAd == 0 || adPos == mAdStartPosition) count++; else feeds++;
        }
        return count;
    }

    /**
     * The ad rows above a feed row, at multiples of the interval and at the start position, are
     * subtracted to get its feed index. With an interval of 5 and a start of 3, position 6 gives 4.
     */
    private int feedIndex(int position) {
        // If the start position is itself a multiple of the interval, position /
        // everyNthPositionAd already counts it, so no second row is taken off. With an interval of
        // 5 and a start of 5, position 6 gives 5.
        return everyNthPositionAd > 1 ? position - position / everyNthPositionAd
                - (position > mAdStartPosition && mAdStartPosition % everyNthPositionAd != 0 ? 1 : 0) : position;
    }

    /**
     * Zero by default. Any value below 2 disables ads in getItemCount, getItemViewType and
     * feedIndex alike.
     */
    private int everyNthPositionAd = 0;
    public static final int VIEW_TYPE_AD_BLOCK = 5;

    /**
     * Ad views are keyed by adapter position, so rebinding a position shows the same ad view and
     * banner size instead of requesting a new ad. Entries are only ever added.
     */
    private Map<Integer, NativeExpressAdView> adMobViews = new HashMap<>();

    /**
     * Banner width in dp, passed to AdSize. It stays 360 until setWidthFull is called. It must be
     * set before ad rows bind, because a cached ad view keeps the size it was created with.
     */
    private int widthFull = 360;
    /**
     * The ad unit ids start empty. Each cached ad view keeps the id it was given when created, so
     * the setters must run before the first ad row binds.
     */
    private String smallAdMobBannerId = "";
    private String bigAdMobBannerId = "";

    public void setSmallAdMobBannerId(String smallAdMobBannerId) {
        this.smallAdMobBannerId = smallAdMobBannerId;
    }

    public void setBigAdMobBannerId(String bigAdMobBannerId) {
        this.bigAdMobBannerId = bigAdMobBannerId;
    }

    public void setWidthFull(int widthFull) {
        this.widthFull = widthFull;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder baseViewHolder, int pos) {
        // The view type is computed again for this position, and the click listener below captures
        // it.
        int viewType = getItemViewType(pos);
        if (viewType == VIEW_TYPE_AD_BLOCK) {
            baseViewHolder.setupAdBlock(pos);
        } else {
            // This reads the same date-sorted list at the same feedIndex as getItemViewType, so
            // the holder type and the bound feed match.
            final FeedObject feed = FeedDataManager
                    .getInstance().getFeedSortByDate(FeedObject.grupVkCatId(grupVkId)).get(feedIndex(pos));
            // Records that this adapter position shows a GIF, for gifAt. Entries are only set to
            // true, so a position keeps its flag even after different data is bound there.
            if (feed.getViewType() == FeedObject.TYPE_VIEW_T_ST_VK_GIF) {
                gifs.put(pos, true);
            }
            baseViewHolder.setupWithFeed(feed);
            // The listener is replaced on every bind, so a recycled holder's click always refers
            // to the current feed and view type.
            baseViewHolder.itemView.setOnClickListener(v -> {
                if (callback == null) {
                    return;
                }
                // Plain VK posts open the in-app wall post screen only when isNeedOpenVKScreen is
                // true. GIF posts, and all posts in other apps, open as a web page.
                if (viewType == FeedObject.TYPE_VIEW_T_ST_VK && isNeedOpenVKScreen()) {
                    callback.onSelectVkWallPost(feed.getId(), feed.getCategoryId());
                } else {
                    WebObject web = new WebObject(feed);
                    // When the WebObject built from the feed lacks an id or a source, a fallback
                    // is built from the feed URL, with a freshly generated id and the URL's domain
                    // as its source.
                    if (web.getObjectId() == null || web.getSource() == null) {
                        web = new WebObject(feed.getUrl()
                                , GenerateID.generate()
                                , StringUtils.extractDomainUrl(feed.getUrl()));
                    }
                    callback.onSelect(web);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An ad goes at every position divisible by everyNthPositionAd and at mAdStartPosition,
        // never at 0, and only when the interval is above 1. With an interval of 5 and a start of
        // 3, ads fall at 3, 5, 10, 15 and so on. Feed items are read at feedIndex, so an ad shifts
        // the feed entries after it down one row.
        if (position != 0
                && everyNthPositionAd > 1
                && (position % everyNthPositionAd == 0 || position == mAdStartPosition)) {
            return VIEW_TYPE_AD_BLOCK;
        } else {
            FeedObject feed = FeedDataManager
                    .getInstance().getFeedSortByDate(FeedObject.grupVkCatId(grupVkId)).get(feedIndex(position));
            return feed.getViewType();
        }
    }


    /**
     * Keyed by feed id rather than by position, so a post's expanded text stays expanded after its
     * holder is recycled or the list shifts. Values are only ever set to true.
     */
    private final Map<String, Boolean> expandTxtFeed;

    /**
     * A feed with no entry counts as collapsed.
     */
    private Boolean isExpandedTxtFeed(@NonNull FeedObject feedObject) {
        Boolean expanded = expandTxtFeed.get(feedObject.getId());
        return expanded != null && expanded;
    }

    /**
     * The sender's tag is the feed id put there by FeedViewHolderTStVk. A view with no tag changes
     * nothing.
     */
    private void onExpandedTxtFeed(@NonNull View sender) {
        Object tag = sender.getTag();
        if (tag != null) {
            String feedId = (String) tag;
            expandTxtFeed.put(feedId, true);
        }
    }

    /**
     * The tag is the feed id set in setupWithFeed. The feed is looked up again in the group's
     * category, and no menu appears if the feed is no longer there.
     */
    private void showPopupMenuFeed(View sender) {
        String feedId = (String) sender.getTag();
        FeedObject feed = FeedDataManager.getInstance().getFeed(FeedObject.grupVkCatId(grupVkId), feedId);
        if (feed != null) {
            PopupMenu popup = new PopupMenu(sender.getContext(), sender);
            popup.getMenuInflater().inflate(R.menu.menu_feed_vk, popup.getMenu());
            // The listener gets feedId and the sender, so the chosen item is checked against the
            // feed at click time, not when the menu opened.
            popup.setOnMenuItemClickListener(item -> switchFeedPopupItemMenu(sender, item, feedId));
            popup.show();
        }
    }

    /**
     * Returns true only for the share item on a feed that still exists. Any other item, or a
     * missing feed, returns false, so the popup menu treats the click as unhandled.
     */
    private boolean switchFeedPopupItemMenu(View sender, MenuItem item, String feedId) {
        boolean result = false;
        FeedObject feed = FeedDataManager.getInstance().getFeed(FeedObject.grupVkCatId(grupVkId), feedId);
        if (feed != null) {
            switch (item.getItemId()) {
                // Share counts as handled even when no callback is set.
                case R.id.item_feed_share:
                    if (callback != null) {
                        callback.onShare(feed.getUrl());
                    }
                    result = true;
                    break;
            }
        }
        return result;
    }

    public boolean isShowcase() {
        return this.isShowcase;
    }

    /**
     * Returns this so the call can be chained after construction. Click handlers read callback at
     * click time, so setting it later also affects rows already bound.
     */
    public VkGroupAdapter setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private Callback callback;

    /**
     * Tells whether this position was bound with a GIF post at least once. Positions never bound
     * with a GIF read false.
     */
    public boolean gifAt(int ind) {
        Boolean gif = this.gifs.get(ind);
        return gif == null ? false : gif;
    }

    private Map<Integer, Boolean> gifs = new HashMap<>();

    /**
     * Every setup hook is empty here, so a subclass overrides only the ones it needs. The adapter
     * calls setupAdBlock for ad rows and setupWithFeed for posts.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }


        public void setupWithSite(SiteObject siteObject) {
        }

        public void setupWithFeed(FeedObject feedObject) {
        }

        public void setupWithSwitcher(boolean isExpanded) {
        }

        public void setupAdBlock(int position) {
        }

        public void setupRate(int position) {
        }

        @android.support.annotation.Nullable
        public View getItemView() {
            return itemView;
        }
    }

    /**
     * Binds the parts shared by all post rows: the source name and icon, the relative time, the
     * title, the description, a single photo and the popup menu button.
     */
    private class FeedViewHolder extends BaseViewHolder {

        TextView mTitleTextView;
        ImageView mLogoImageView;
        TextView tvTime;
        TextView tvTitle;
        TextView tvSubTitle;
        ImageView ivLogoNews;
        TextView tvNameSource;
        ImageView ivPictoSource;
        ImageView ivButtonPopup;
        View viewPictoSourceClickable;

        FeedViewHolder(View itemView) {
            super(itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
            mLogoImageView = (ImageView) itemView.findViewById(R.id.logo_image_view);
            tvTime = (TextView) itemView.findViewById(R.id.text_view_time_news);
            tvTitle = (TextView) itemView.findViewById(R.id.text_view_title_news);
            tvSubTitle = (TextView) itemView.findViewById(R.id.text_view_subtitle_news);
            ivLogoNews = (ImageView) itemView.findViewById(R.id.image_view_logo_news);
            tvNameSource = (TextView) itemView.findViewById(R.id.text_view_source_name);
            ivPictoSource = (ImageView) itemView.findViewById(R.id.image_view_picto_source);
            ivButtonPopup = (ImageView) itemView.findViewById(R.id.image_view_button_popup);
            viewPictoSourceClickable = itemView.findViewById(R.id.view_picto_source_clickable);
            // Text sizes change only on tablets; phone rows keep the sizes from the layout. This
            // runs in the constructor, so it applies once per holder, not on each bind.
            if (isTablet) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FEED_TITLE_SIZE_TABLET);
                tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FEED_DESCRIPTION_SIZE_TABLET);
            }


        }

        @Override
        public void setupWithFeed(FeedObject feedObject) {
            // Order matters for subclasses. setupNewsInfo calls setupSubTitle before
            // setupPhotosNews runs, and FeedViewHolderTStVk reads the text stored by setupSubTitle
            // after this method returns.
            tvNameSource.setText(feedObject.getSource());
            tvTime.setText(TimeAgo.getInstance().getTimeAgo(feedObject.getPublicationDate()));
            setupNewsInfo(feedObject);
            RealmResults<PhotoObject> urls = feedObject.getImageUrls();
            setupPhotosNews(urls, feedObject.getCollageType(), feedObject.getId());
            // The site is looked up by the adapter's categoryId and the feed's site id. Without a
            // site, the icon is cleared and the tag emptied, so tapping the source area does
            // nothing.
            SiteObject source = MagazinesManager.getInstance().getSite(categoryId, feedObject.getSiteId());
            if (source != null) {
                Glide.with(itemView.getContext())
                        .load(source.getImageUrl())
                        .transform(new RoundedCornersTransform(itemView.getContext(), radiusNews))
                        .into(ivPictoSource);
                // Tapping the source name forwards to the clickable area, so both use one handler.
                tvNameSource.setOnClickListener(v -> viewPictoSourceClickable.performClick());
                viewPictoSourceClickable.setTag(source.getId());
                // The site is fetched again from the tag when clicked, so the tag set on the
                // latest bind decides which site opens. An analytics event is sent before the
                // callback.
                viewPictoSourceClickable.setOnClickListener(v -> {
                    Object tag = v.getTag();
                    if (callback != null && tag != null) {
                        Analytics.getInstance().sendEvent("main_screen", "PRESS_SOURCE_FEED");
                        callback.onSelect(new WebObject(
                                MagazinesManager.getInstance().getSite(categoryId, (String) tag)));
                    }
                });
            } else {
                // A recycled row keeps neither the previous site's icon nor its tag.
                Glide.clear(ivPictoSource);
                viewPictoSourceClickable.setTag(null);
            }
            // The popup button carries the feed id for showPopupMenuFeed.
            this.ivButtonPopup.setTag(feedObject.getId());
            this.ivButtonPopup.setOnClickListener(VkGroupAdapter.this::showPopupMenuFeed);
        }

        /**
         * An empty or null title or description hides its view. Visibility is set in both branches
         * because holders are reused.
         */
        void setupNewsInfo(FeedObject feedObject) {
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
                // Only a non-empty description reaches setupSubTitle, which is empty in this class
                // and overridden in the VK holder.
                setupSubTitle(feedObject.getId(), description);
            }
        }

        /**
         * Shows only the first photo of the list, sized to its stored width and height, with a
         * placeholder of the same size. collageType is not used here; the collage override uses
         * it.
         */
        protected void setupPhotosNews(List<PhotoObject> urls, int collageType, String feedId) {
            if (urls != null && !urls.isEmpty()) {
                ivLogoNews.setVisibility(View.VISIBLE);
                PhotoObject photo = urls.get(0);
                try {
                    Glide.with(itemView.getContext())
                            .load(photo.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(), photo.getWidth(), photo.getHeight()))
                            .override(photo.getWidth(), photo.getHeight())
                            .into(ivLogoNews);
                    setupClkPhotoListener(ivLogoNews, feedId, photo.getValue());
                } catch (Exception ignored) {
                    // If the sized load throws, the photo is loaded again without override and
                    // without a click listener, so that row's photo does not open on tap.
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
         * Empty here. FeedViewHolderTStVk overrides it to store the description text under the
         * feed key.
         */
        protected void setupSubTitle(@NonNull String key, @NonNull String description) {
        }

        /**
         * The URL travels in the view's tag, and onClickPhoto reads it at click time. A null tag
         * makes the click do nothing.
         */
        void setupClkPhotoListener(ImageView ivPhoto, String feedId, String url) {
            ivPhoto.setTag(url);
            ivPhoto.setOnClickListener(v -> onClickPhoto(v, feedId));
        }

        /**
         * Opens the photo with the group's category id, not the adapter's categoryId, along with
         * the feed id and the URL.
         */
        void onClickPhoto(View v, String feedId) {
            Object tagUrl = v.getTag();
            if (callback != null && tagUrl != null) {
                callback.onOpenPhoto(v
                        , FeedObject.grupVkCatId(grupVkId)
                        , feedId
                        , (String) tagUrl);
            }
        }
    }

    /**
     * Extends the VK post holder but replaces its photo handling. The row shows a static preview
     * with a play button, and the GIF is requested from Fresco only when the button is tapped. The
     * holder is its own Runnable, so the play icon can keep spinning until the GIF arrives.
     */
    public class FeedViewHolderTStBgif extends FeedViewHolderTStVk implements Runnable {
        private ImageView ivPlayGif;
        private TextView tvPlayGif;
        private ImageView ivPreviewGif;
        private View rlPreviewContainer;
        private SimpleDraweeView myDraweeView;

        FeedViewHolderTStBgif(View itemView) {
            super(itemView);
            ivPlayGif = (ImageView) itemView.findViewById(R.id.image_view_play_gif);
            tvPlayGif = (TextView) itemView.findViewById(R.id.text_view_play_gif);
            ivPreviewGif = (ImageView) itemView.findViewById(R.id.image_view_logo_news_preview);
            rlPreviewContainer = itemView.findViewById(R.id.rl_preview_conteiner);
            myDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.my_drawee_view);
        }

        @Override
        public void setupWithFeed(FeedObject feedObject) {
            super.setupWithFeed(feedObject);
        }

        @Override
        protected void setupPhotosNews(List<PhotoObject> urls, int collageType, String feedId) {
            // Holders are recycled, so the GIF flags and the play controls' spin, visibility,
            // rotation and scale are reset here. Without this, a reused holder would show the
            // spinning, hidden or shrunk state of the previous item.
            onGif = false;
            onStartedGif = false;
            isLoaded = false;
            ivPlayGif.animate().cancel();
            ivPlayGif.setVisibility(View.VISIBLE);
            tvPlayGif.setVisibility(View.VISIBLE);
            ivPlayGif.setRotation(0);
            ivPlayGif.setScaleY(1);
            ivPlayGif.setScaleX(1);
            tvPlayGif.setScaleY(1);
            tvPlayGif.setScaleX(1);
            // Only the first photo is used. With no photos, the whole preview container is hidden.
            if (urls != null && !urls.isEmpty()) {
                rlPreviewContainer.setVisibility(View.VISIBLE);
                PhotoObject photo = urls.get(0);
                try {
                    ivLogoNews.setVisibility(View.VISIBLE);
                    ivPreviewGif.setVisibility(View.VISIBLE);

                    // Raising the preview, then the play icon, then its label keeps the controls
                    // drawn on top of the preview.
                    ivPreviewGif.bringToFront();
                    ivPlayGif.bringToFront();
                    tvPlayGif.bringToFront();
                    // Each tap starts the spin through run() and then builds a new request for the
                    // full GIF.
                    RxView.clicks(ivPlayGif).subscribe(o -> {
                        run();
                        // photo is captured from this bind, so a tap loads the GIF of the feed
                        // bound when the subscription was made.
                        ImageRequest imageRequest = ImageRequestBuilder //мы используем его специальный билдер
                                .newBuilderWithSource(Uri.parse(photo.getValue()))
                                .setProgressiveRenderingEnabled(true) //включаем поддержку прогрессивного рендеринга
                                .build();
                        DraweeController controller = Fresco.newDraweeControllerBuilder() //используем билдер контроллеров для Drawee View
                                .setImageRequest(imageRequest) //передаем наш настроенный реквест
                                .setControllerListener(new ControllerListener<ImageInfo>() {
                                    @Override
                                    public void onSubmit(String id, Object callerContext) {

                                    }

                                    @Override
                                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                                        // The play controls are hidden once the final image is
                                        // set, even if imageInfo is null, and the spin ends. The
                                        // preview is hidden only when size info arrived.
                                        isLoaded = true;
                                        ivPlayGif.setVisibility(View.GONE);
                                        tvPlayGif.setVisibility(View.GONE);
                                        if (imageInfo != null) {
                                            ivPreviewGif.setVisibility(View.GONE);
                                            myDraweeView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            // WRAP_CONTENT lets the drawee take its height from
                                            // the aspect ratio. A 400 by 200 image gives 2.0, so a
                                            // 360 px wide view becomes 180 px tall.
                                            myDraweeView.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                        }
                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                        // Intermediate frames from progressive rendering size the
                                        // view the same way, so the layout settles before the
                                        // final image arrives.
                                        if (imageInfo != null) {
                                            myDraweeView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            myDraweeView.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                        }
                                    }

                                    @Override
                                    public void onIntermediateImageFailed(String id, Throwable throwable) {

                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {

                                    }

                                    @Override
                                    public void onRelease(String id) {

                                    }
                                })
                                .setAutoPlayAnimations(true) //включаем автоматическое проигрывание гифки
                                .build();
                        // Setting the controller starts the load, and autoplay runs the animation
                        // once the image is set.
                        myDraweeView.setController(controller);
                    });
                    // Every "/m_" in the preview URL is swapped for "/o_" before loading. A
                    // preview without it loads as given, and a null preview skips the load.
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
                    // These fields record the bound GIF. setupPhotosNews clears onGif,
                    // onStartedGif and isLoaded at the start of each bind.
                    onGif = true;
                    photoValue = photo.getValue();
                    photoWidth = photo.getWidth();
                    photoHeight = photo.getHeight();
                    setupClkPhotoListener(ivLogoNews, feedId, photo.getValue());
                } catch (Exception ex) {
                    ex.printStackTrace();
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
         * Set only by Fresco's final image callback and cleared on each bind. run() reads it to
         * decide whether to keep spinning.
         */
        private boolean isLoaded = false;

        /**
         * Each call starts a 400 ms counterclockwise half-turn. While isLoaded is false, the
         * animation calls run again when it ends, so the icon turns continuously. The first call
         * after loading does a last half-turn and a scale to zero, and schedules no further call.
         */
        @Override
        public void run() {
            if (!isLoaded) {
                ivPlayGif.animate().rotationBy(-180).setDuration(400).withEndAction(this).setInterpolator(new LinearInterpolator()).start();
            } else {
                ivPlayGif.animate().rotationBy(-180).setDuration(400).setInterpolator(new LinearInterpolator()).start();
                ivPlayGif.animate().scaleX(0).scaleY(0).setDuration(400).start();
            }
        }

        long percent = 0;
        private String photoValue;
        private boolean onStartedGif = false;
        private boolean onGif = false;
        private int photoWidth = 0;
        private int photoHeight = 0;
    }

    /**
     * Hosts one cached ad view per adapter position inside adViewContainer. The ad is created and
     * loaded the first time that position binds.
     */
    private class FeedViewHolderAdMobBlock extends BaseViewHolder {
        /**
         * Heights in dp for AdSize. The banner kind is picked at random once per position and
         * stays with the cached view.
         */
        private static final int HEIGHT_BIG_BANNER = 360;
        private static final int HEIGHT_SMALL_BANNER = 110;
        private LinearLayout adViewContainer;
        private View viewContainer;

        FeedViewHolderAdMobBlock(View v) {
            super(v);
            adViewContainer = (LinearLayout) v.findViewById(R.id.ad_view_conteiner);
            viewContainer = v.findViewById(R.id.view_conteiner);
        }

        @Override
        public void setupAdBlock(int position) {
            // Both steps run on the main thread when subscribed, because views are created,
            // detached and attached here.
            Observable.create(e -> {
                NativeExpressAdView adView = adMobViews.get(position);
                if (adView == null) {
                    adView = new NativeExpressAdView(itemView.getContext());
                    Random r = new Random();
                    boolean isBigBanner = r.nextBoolean();
                    // Size and unit id are fixed together here, so a big banner always uses
                    // bigAdMobBannerId and a small one smallAdMobBannerId.
                    AdSize adSize = new AdSize(widthFull, isBigBanner ? HEIGHT_BIG_BANNER : HEIGHT_SMALL_BANNER);
                    adView.setAdSize(adSize);
                    adView.setAdUnitId(isBigBanner ? bigAdMobBannerId : smallAdMobBannerId);
                    loadAdOnMainThread(adView);
                    adMobViews.put(position, adView);
                }
                // Clears whatever ad this recycled holder showed before, then attaches the one
                // cached for this position.
                Observable.create(emitter -> {
                    if (adViewContainer.getChildCount() > 0) {
                        adViewContainer.removeAllViews();
                    }
                    NativeExpressAdView view = adMobViews.get(position);
                    // A view can have only one parent, and the cached ad may still sit in another
                    // holder's container. It is detached first, because addView throws for a view
                    // that already has a parent.
                    ViewParent parent = view.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(view);
                    }
                    // Copies the ad's visibility to the outer container. An ad that already
                    // failed, and was set to GONE by the listener, keeps its row collapsed when
                    // rebound.
                    viewContainer.setVisibility(view.getVisibility());
                    adViewContainer.addView(view);
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        /**
         * Builds a default request and starts loading on the main thread. On failure, both the ad
         * and this holder's container are hidden.
         */
        private void loadAdOnMainThread(NativeExpressAdView adView) {
            Observable.create(e -> {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adView.setVisibility(View.GONE);
                        viewContainer.setVisibility(View.GONE);
                    }
                });
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    /**
     * Adds VK-specific parts on top of FeedViewHolder: a repost header, a collage of up to 18
     * images built by CollageBuilder, and collapsible post text with a full text button.
     */
    private class FeedViewHolderTStVk extends FeedViewHolder {
        private TextView tvShowFullText;
        private ImageView ivAvaRepost;
        private TextView tvNameUserRepost;
        private View rvRepost;
        private View collageConteiner;
        /**
         * The array sizes match the 18 photo ids and 6 divider ids found in the constructor.
         * CollageBuilder decides which of them are shown for a collage type.
         */
        private ImageView[] ivPhotos = new ImageView[18];
        private View[] viewLiners = new View[6];

        FeedViewHolderTStVk(View itemView) {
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
        public void setupWithFeed(FeedObject feedObject) {
            super.setupWithFeed(feedObject);
            // The repost block is hidden when the post is not a repost. Its click opens the repost
            // URL as a web object titled with getRepostName.
            if (feedObject.isOnRepost()) {
                rvRepost.setVisibility(View.VISIBLE);
                tvNameUserRepost.setText(feedObject.getRepostName());
                rvRepost.setTag(feedObject.getRepostUrl());
                rvRepost.setOnClickListener(v -> {
                    Object tag = v.getTag();
                    if (callback != null && tag != null) {
                        callback.onSelect(new WebObject((String) tag, GenerateID.generate(), feedObject.getRepostName()));
                    }
                });
                // The avatar is loaded only when a repost URL is present.
                if (!TextUtils.isEmpty(feedObject.getRepostUrl())) {
                    Glide.with(itemView.getContext())
                            .load(feedObject.getRepostImg())
                            .into(ivAvaRepost);
                }
            } else {
                rvRepost.setVisibility(View.GONE);
            }
            // Reads the text that setupSubTitle stored during super.setupWithFeed, turning each
            // "<br>" into a line break. If nothing was stored, the raw description is used.
            String originalText = FeedDataManager.getInstance().getOriginalText(feedObject.getId());
            if (!TextUtils.isEmpty(originalText)) {
                originalText = originalText.replace("<br>", "\r\n");
            } else {
                originalText = feedObject.getDescription();
            }
            // This only hides the button; ellipsizedTxt decides after layout whether to show it.
            if (TextUtils.isEmpty(originalText)) {
                tvShowFullText.setVisibility(View.GONE);
            }
            boolean needOpenVKScreen = isNeedOpenVKScreen();
            tvSubTitle.setText(originalText);
            // The text is collapsed when the feed was never expanded, and always in apps where
            // isNeedOpenVKScreen is true.
            if (!isExpandedTxtFeed(feedObject) || needOpenVKScreen) {
                tvSubTitle.setMaxLines(MINLINES);
                tvSubTitle.setOnClickListener(v -> tvShowFullText.performClick());
                ellipsizedTxt();
                tvShowFullText.setTag(feedObject.getId());
                String finalOriginalText = originalText;
                // In those apps, the full text button opens the wall post instead of expanding the
                // text.
                if (needOpenVKScreen) {
                    tvShowFullText.setOnClickListener(v -> {
                        callback.onSelectVkWallPost(feedObject.getId(), feedObject.getCategoryId());
                    });
                } else {
                    // Expands the text in place, hides the button and records the feed id from the
                    // button's tag, so the next bind of this feed takes the expanded branch.
                    tvShowFullText.setOnClickListener(v -> {
                        tvSubTitle.setMaxLines(MAXLINES);
                        tvSubTitle.setText(finalOriginalText);
                        tvShowFullText.setVisibility(View.GONE);
                        tvSubTitle.setClickable(false);
                        onExpandedTxtFeed(v);
                    });
                }

            } else {
                // Already expanded: full height, no tap action on the text and no button.
                tvSubTitle.setMaxLines(MAXLINES);
                tvSubTitle.setClickable(false);
                tvShowFullText.setVisibility(View.GONE);
            }
        }

        // Shows the "full text" button only when the collapsed text was cut off
        private void ellipsizedTxt() {
            // Posted so the check runs after the TextView has been laid out. Before that,
            // getLayout can return null, and then nothing changes.
            tvSubTitle.post(() -> {
                Layout l = tvSubTitle.getLayout();
                if (l != null) {
                    int lines = l.getLineCount();
                    // The count is checked on line index MINLINES - 1, the last visible line. Text
                    // that would fill 12 lines, capped at 8, has an ellipsis on that line, so the
                    // button is shown.
                    if (lines >= MINLINES && l.getEllipsisCount(MINLINES - 1) > 0) {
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
         * Shows a collage instead of the single photo. CollageBuilder reports whether it built
         * one, and the container stays visible only in that case.
         */
        @Override
        protected void setupPhotosNews(List<PhotoObject> urls, int collageType, String feedId) {
            try {
                if (urls != null && !urls.isEmpty()) {
                    collageConteiner.setVisibility(View.VISIBLE);
                    boolean ok = CollageBuilder.create(ivPhotos, viewLiners, collageType)
                            .invoke(itemView.getContext(), urls);
                    addAllPhotoClickListener(ok, feedId);
                    collageConteiner.setVisibility(ok ? View.VISIBLE : View.GONE);
                } else {
                    collageConteiner.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any exception is printed and swallowed, which leaves the container visibility as
                // it was last set.
                e.printStackTrace();
            }
        }

        /**
         * Only visible slots with a tag get a listener. The tag is read as the photo's URL string.
         */
        private void addAllPhotoClickListener(boolean ok, String feedId) {
            if (ok) {
                for (ImageView iv : ivPhotos) {
                    if (iv != null) {
                        if (iv.getVisibility() == View.VISIBLE) {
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
         * Stores the description as plain text, with HTML removed by StringUtils.fromHtml, under
         * the feed id. setupWithFeed reads it back through getOriginalText.
         */
        @Override
        protected void setupSubTitle(@NonNull String key, @NonNull String description) {
            String descriptionTranslate = StringUtils.fromHtml(description).toString();
            FeedDataManager.getInstance().setOriginalText(key, descriptionTranslate);
        }

    }

    /**
     * String.matches requires the whole package name to match the pattern, not just part of it.
     * The dots in the pattern are unescaped, so each one matches any character.
     */
    private boolean isNeedOpenVKScreen() {
        return Newsstand.applicationContext.getPackageName().matches("com.newsstand.(dating(.ua)?|babyfind)");
    }

    /**
     * Receives the row actions: photo taps, web pages and sites to open, shares, and wall posts to
     * open in the app.
     */
    public interface Callback {
        void onOpenPhoto(View v, String categoryId, String feedId, String url);

        void onSelect(WebObject web);

        void onShare(String url);

        void onSelectVkWallPost(String feedId, String categoryId);
    }
}
