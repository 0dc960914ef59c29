/*
 * Builds the rows of a scrolling list of video feed entries for one channel, with native ad rows
 * mixed in at a fixed interval. getItemViewType, getItemCount and onBindViewHolder share one
 * position formula, so a list position maps both to a row type and to an index in the feed list
 * held by FeedDataManager. Feed rows fill a ViewHolder with title, description, thumbnail, source
 * logo and click handlers, and these report back through Listener. Ad rows use
 * FeedViewHolderAdMobBlock, which keeps one ad view per position and moves it into whichever
 * holder binds that position. Expanded descriptions are remembered by feed id, so a row stays
 * expanded after it scrolls away and back.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.helpers_adapter.CollageBuilder;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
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

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class YoutubeAdapter extends RecyclerView.Adapter<YoutubeAdapter.ViewHolder> {
    /**
     * Row type returned for ad positions; onCreateViewHolder picks the ad layout and holder class
     * on this value.
     */
    public static final int VIEW_TYPE_AD_BLOCK = 5;
    /**
     * Line limit for an expanded description, large enough to show the whole text in practice.
     */
    private static final int MAXLINES = 300;
    /**
     * Line limit for a collapsed description; ellipsizedTxt also checks line index MINLINES - 1
     * for an ellipsis.
     */
    private static final int MINLINES = 8;

    private Context mContext;

    private float mRadiusNews;
    private Listener mListener;
    private String mChannelId;
    private String mCategoryId;
    private boolean mIsTablet;
    /**
     * Interval N between ad rows; 0 or 1 turns ads off in every position formula.
     */
    private int everyNthPositionAd = 0;
    /**
     * Feed ids whose description the user has expanded; a missing key counts as collapsed.
     */
    private final Map<String, Boolean> expandTxtFeed;
    /**
     * Ad views cached by adapter position, so rebinding a position reuses its loaded ad instead of
     * requesting a new one.
     */
    private Map<Integer, NativeExpressAdView> adMobViews = new HashMap<>();
    /**
     * Ad width in dp passed to AdSize; only ads created after a change pick up a new value.
     */
    private int widthFull = 360;
    private String smallAdMobBannerId = "";
    private String bigAdMobBannerId = "";

    public YoutubeAdapter(Context context, String channelId, boolean isTablet, String catId, int everyNthPositionAd) {
        mContext = context;
        mIsTablet = isTablet;
        mChannelId = channelId;
        mCategoryId = catId;
        mRadiusNews = context.getResources().getDimension(R.dimen.radius_news);
        this.everyNthPositionAd = everyNthPositionAd;
        this.expandTxtFeed = new HashMap<>();
    }

    @Override
    public YoutubeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_AD_BLOCK) {
            // Ad rows get the subclass so the setupAdBlock override runs; the feed-only views it
            // inherits are looked up in the ad layout.
            return new FeedViewHolderAdMobBlock(inflater.inflate(R.layout.item_category_feed_native_ad_mob, parent, false));
        } else {
            return new ViewHolder(inflater.inflate(R.layout.item_category_feed_t_st_bv, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_AD_BLOCK) {
            holder.setupAdBlock(position);
        } else {
            // The ad rows above this one are subtracted to get the feed index.
            int feedIndex = everyNthPositionAd > 1 ? position - position / everyNthPositionAd : position;
            // Takes the feed list sorted by date and reads the entry at the ad-adjusted index.
            FeedObject feed = FeedDataManager.getInstance().getFeedSortByDate(FeedObject.youtubeCatId(mChannelId)).get(feedIndex);
            holder.setupWithFeed(feed);
            // Listeners are set again on every bind because recycled holders still carry the ones
            // from their previous feed.
            holder.ivButtonPlayVideo.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onOpenVideoPlay(feed.getUrl());
                }
            });
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    WebObject w = new WebObject(feed);
                    // A WebObject built from the feed may lack an id or source; it is then rebuilt
                    // from the URL with a generated id and the URL's domain as source.
                    if (w.getObjectId() == null || w.getSource() == null) {
                        w = new WebObject(feed.getUrl(), GenerateID.generate(), StringUtils.extractDomainUrl(feed.getUrl()));
                    }
                    mListener.onSelect(w);
                }
            });
            // The same handler was already set in setupWithFeed; it reads the feed id from the
            // button's tag.
            holder.ivButtonPopup.setOnClickListener(this::showPopupMenuFeed);
        }
    }

    // Every Nth position except the first one shows an ad block
    @Override
    public int getItemViewType(int position) {
        // Position 0 is never an ad. With N = 4, positions 4, 8 and 12 are ads, and position 5
        // maps to feed index 5 - 5 / 4 = 4.
        if (position == 0 || everyNthPositionAd <= 1) {
            return super.getItemViewType(position);
        }
        return (position % everyNthPositionAd == 0) ? VIEW_TYPE_AD_BLOCK : super.getItemViewType(position);
    }

    /**
     * Feed items plus the ad rows between them: one after the first N items, then one after every
     * N - 1, none at the end. For example 10 items with N = 5 give 2 ad rows (positions 5 and 10).
     */
    @Override
    public int getItemCount() {
        int feedCount = FeedDataManager.getInstance().getFeed(FeedObject.youtubeCatId(mChannelId)).size();
        // Another trace with N = 5: 6 items give (6 - 2) / 4 = 1 ad row, so there are 7 rows and
        // the last one, position 6, shows feed index 6 - 1 = 5. With 5 items the result is (5 - 2)
        // / 4 = 0, so no ad row is added.
        return feedCount + (everyNthPositionAd > 1 && feedCount > 1 ? (feedCount - 2) / (everyNthPositionAd - 1) : 0);
    }

    private Boolean isExpandedTxtFeed(@NonNull FeedObject feedObject) {
        Boolean isExpand = expandTxtFeed.get(feedObject.getId());
        return (isExpand != null && isExpand);
    }

    /**
     * The view's tag must hold the feed id as a String; setupWithFeed sets it before it sets this
     * click handler.
     */
    private void onExpandedTxtFeed(@NonNull View v) {
        Object tag = v.getTag();
        if (tag != null) {
            expandTxtFeed.put((String) tag, true);
        }
    }

    public void setSmallAdMobBannerId(String smallAdMobBannerId) {
        this.smallAdMobBannerId = smallAdMobBannerId;
    }

    public void setBigAdMobBannerId(String bigAdMobBannerId) {
        this.bigAdMobBannerId = bigAdMobBannerId;
    }

    public void setWidthFull(int widthFull) {
        this.widthFull = widthFull;
    }

    private class FeedViewHolderAdMobBlock extends ViewHolder {
        /**
         * Banner heights in dp; each new ad view gets one of the two at random.
         */
        private static final int HEIGHT_BIG_BANNER = 360;
        private static final int HEIGHT_SMALL_BANNER = 110;

        FeedViewHolderAdMobBlock(View itemView) {
            super(itemView);
            this.adViewContainer = itemView.findViewById(R.id.ad_view_conteiner);
            this.viewContainer = itemView.findViewById(R.id.view_conteiner);
        }

        @Override
        public void setupAdBlock(int position) {
            Observable.create(subscriber -> {
                // Creates, sizes and starts loading an ad only the first time a position binds;
                // later binds take the cached view with its size and unit id unchanged.
                NativeExpressAdView adView = adMobViews.get(position);
                if (adView == null) {
                    adView = new NativeExpressAdView(itemView.getContext());
                    Random r = new Random();
                    // The big or small choice is made once per position, and it picks both the
                    // height and the matching ad unit id.
                    boolean isBig = r.nextBoolean();
                    int height = isBig ? HEIGHT_BIG_BANNER : HEIGHT_SMALL_BANNER;
                    AdSize adSize = new AdSize(widthFull, height);
                    adView.setAdSize(adSize);

                    adView.setAdUnitId(isBig ? bigAdMobBannerId : smallAdMobBannerId);
                    loadAdOnMainThread(adView);
                    adMobViews.put(position, adView);
                }

                Observable.create(o -> {
                    // Clears whatever ad this recycled holder showed for an earlier position.
                    if (adViewContainer.getChildCount() > 0) {
                        adViewContainer.removeAllViews();
                    }

                    NativeExpressAdView ad = adMobViews.get(position);
                    // A view can have only one parent, so the cached ad is detached from the
                    // holder that showed it last before it is added here.
                    ViewParent parent = ad.getParent();
                    if (parent != null) {
                        ((ViewGroup) parent).removeView(ad);
                    }

                    // Mirrors the ad's visibility onto the container, so an ad hidden after a
                    // failed load also hides its surrounding block.
                    viewContainer.setVisibility(ad.getVisibility());
                    adViewContainer.addView(ad);
                })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }

        LinearLayout adViewContainer;
        View viewContainer;

        private void loadAdOnMainThread(NativeExpressAdView adView) {
            // The request and the listener are set from a body that subscribeOn places on the main
            // thread scheduler.
            Observable.create(o -> {
                adView.loadAd(new AdRequest.Builder().build());

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // When loading fails, the ad and its block are collapsed, so the list
                        // shows no empty space for it.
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

    class ViewHolder extends RecyclerView.ViewHolder {
        private View rlPreviewConteiner;
        private TextView tvTime;
        private TextView tvTitle;
        private TextView tvSubTitle;
        private ImageView ivLogoNews;
        private TextView tvNameSource;
        private ImageView ivPictoSource;
        private ImageView ivButtonPopup;
        private View viewPictoSourceClickable;
        private ImageView ivButtonPlayVideo;

        private TextView tvShowFullText;

        private FeedObject upWithFeed;

        /**
         * Looks up each view once when the holder is created; binds only change their content and
         * listeners.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ivButtonPlayVideo = itemView.findViewById(R.id.image_view_play_video_big);
            rlPreviewConteiner = itemView.findViewById(R.id.rl_preview_conteiner);
            tvTime = itemView.findViewById(R.id.text_view_time_news);
            tvTitle = itemView.findViewById(R.id.text_view_title_news);
            tvSubTitle = itemView.findViewById(R.id.text_view_subtitle_news);
            ivLogoNews = itemView.findViewById(R.id.image_view_logo_news);
            tvNameSource = itemView.findViewById(R.id.text_view_source_name);
            ivPictoSource = itemView.findViewById(R.id.image_view_picto_source);
            ivButtonPopup = itemView.findViewById(R.id.image_view_button_popup);
            viewPictoSourceClickable = itemView.findViewById(R.id.view_picto_source_clickable);
            tvShowFullText = itemView.findViewById(R.id.tv_show_full_text);

            // getDimension returns pixels, so the tablet sizes are applied in COMPLEX_UNIT_PX to
            // avoid being scaled a second time.
            if (mIsTablet) {
                float titleSize = mContext.getResources().getDimension(R.dimen.feed_title_size_tablet);
                float descrTablet = mContext.getResources().getDimension(R.dimen.feed_description_size_tablet);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
                tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, descrTablet);
            }
        }

        @Nullable
        public View getItemView() {
            return this.itemView;
        }

        /**
         * Empty for feed rows; onBindViewHolder calls it only for ad positions, whose holders are
         * always FeedViewHolderAdMobBlock.
         */
        public void setupAdBlock(int position) {

        }

        public void setupWithFeed(FeedObject feedObject) {
            // Tapping the thumbnail first acts like the play button; setupPhotosNews replaces this
            // handler when a photo loads, and the new one opens the same feed URL.
            this.ivLogoNews.setOnClickListener(v -> ivButtonPlayVideo.performClick());
            tvNameSource.setText(feedObject.getSource());
            tvTime.setText(TimeAgo.getInstance().getTimeAgo(feedObject.getPublicationDate()));
            // Must run before the original text is read below, because it stores the HTML-stripped
            // description under the feed id.
            setupNewsInfo(feedObject);
            RealmResults<PhotoObject> photosUrls = feedObject.getImageUrls();
            setupPhotosNews(photosUrls, feedObject.getUrl(), feedObject.getId());
            // The source logo and source click handling are set only when the site is found for
            // this category.
            SiteObject siteObject = MagazinesManager.getInstance().getSite(mCategoryId, feedObject.getSiteId());
            if (siteObject != null) {
                Glide.with(itemView.getContext()).load(siteObject.getImageUrl())
                        .transform(new RoundedCornersTransform(mContext, mRadiusNews))
                        .into(ivPictoSource);

                this.tvNameSource.setOnClickListener(v -> viewPictoSourceClickable.performClick());
                // The site id travels in the tag, and the click looks the site up again from it.
                viewPictoSourceClickable.setTag(siteObject.getId());
                viewPictoSourceClickable.setOnClickListener(v -> {
                    Object tag = v.getTag();
                    if (mListener != null && tag != null) {
                        Analytics.getInstance().sendEvent("main_screen", "PRESS_SOURCE_FEED");
                        mListener.onSelect(new WebObject(MagazinesManager.getInstance().getSite(mCategoryId, (String) tag)));
                    }
                });
            }

            ivButtonPopup.setTag(feedObject.getId());
            ivButtonPopup.setOnClickListener(YoutubeAdapter.this::showPopupMenuFeed);
            // Uses the stored plain text with "<br>" turned into line breaks; when nothing is
            // stored, the raw description is shown.
            String originalText = FeedDataManager.getInstance().getOriginalText(feedObject.getId());
            if (!TextUtils.isEmpty(originalText)) {
                originalText = originalText.replace("<br>", "\r\n");
            } else {
                originalText = feedObject.getDescription();
            }
            tvSubTitle.setText(originalText);
            // Expansion is read from the shared map, so a recycled holder shows the state of the
            // feed it now binds, not of its last one.
            if (isExpandedTxtFeed(feedObject)) {
                tvSubTitle.setMaxLines(MAXLINES);
                tvSubTitle.setClickable(false);
                tvShowFullText.setVisibility(View.GONE);
            } else {
                tvSubTitle.setMaxLines(MINLINES);
                tvSubTitle.setOnClickListener(v -> tvShowFullText.performClick());
                // Collapsed rows show the full-text control only when ellipsizedTxt finds the text
                // cut off.
                ellipsizedTxt();

                tvShowFullText.setTag(feedObject.getId());
                String finalOriginalText = originalText;
                // Expanding sets the full limit and text right away, and also records the id so
                // later binds start expanded.
                tvShowFullText.setOnClickListener(v -> {
                    tvSubTitle.setMaxLines(MAXLINES);
                    tvSubTitle.setText(finalOriginalText);
                    tvShowFullText.setVisibility(View.GONE);
                    tvSubTitle.setClickable(false);

                    onExpandedTxtFeed(v);
                });
            }
        }

        private void ellipsizedTxt() {
            // Posted so it runs after layout; before then getLayout returns null and nothing here
            // changes.
            tvSubTitle.post(() -> {
                Layout l = tvSubTitle.getLayout();
                if (l != null) {
                    int lines = l.getLineCount();
                    // The text counts as cut off only if at least MINLINES lines were laid out and
                    // the last visible line, index 7, has an ellipsis; 3 short lines hide the
                    // control.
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
         * Shows only the first photo, sized to its stored width and height with a matching
         * placeholder; an empty or null list hides the thumbnail.
         */
        protected void setupPhotosNews(List<PhotoObject> arrUrls, String url, String id) {
            if (arrUrls != null && !arrUrls.isEmpty()) {
                ivLogoNews.setVisibility(View.VISIBLE);
                PhotoObject photoObject = arrUrls.get(0);
                try {
                    Glide.with(itemView.getContext()).load(photoObject.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(),
                                    photoObject.getWidth(), photoObject.getHeight()))
                            .override(photoObject.getWidth(), photoObject.getHeight())
                            .into(ivLogoNews);
                    setupClkPhotoListener(ivLogoNews, url, photoObject.getValue());
                } catch (Exception ex) {
                    // The fallback load skips the size override and does not call
                    // setupClkPhotoListener.
                    Glide.with(itemView.getContext()).load(photoObject.getValue())
                            .placeholder(CollageBuilder.createPlaceholder(itemView.getContext(),
                                    photoObject.getWidth(), photoObject.getHeight()))
                            .into(ivLogoNews);
                }
            } else {
                ivLogoNews.setVisibility(View.GONE);
            }
        }

        /**
         * Tags the view with the image URL, while a click opens the video URL.
         */
        void setupClkPhotoListener(ImageView ivPhoto, String url, String imageUrl) {
            ivPhoto.setTag(imageUrl);
            ivPhoto.setOnClickListener(v -> onClickVideo(url));
        }

        void onClickVideo(String url) {
            if (mListener != null) {
                mListener.onOpenVideoPlay(url);
            }
        }

        /**
         * Hides the title or description view when the text is empty, so the row leaves no blank
         * space.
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

        protected void setupSubTitle(@NonNull String key, @NonNull String value) {
            // Stores the plain-text form of the HTML description under the feed id, where
            // setupWithFeed reads it back.
            String originalText = StringUtils.fromHtml(value).toString();
            FeedDataManager.getInstance().setOriginalText(key, originalText);
        }
    }

    /**
     * Callbacks for the host; every call site checks for a null listener first, so no listener
     * means taps do nothing.
     */
    public interface Listener {
        void onSelect(WebObject webObject);

        void onShare(String url);

        void onOpenVideoPlay(String url);
    }

    private void showPopupMenuFeed(View v) {
        // The tag holds the feed id, set on the popup button in setupWithFeed.
        String id = (String) v.getTag();
        FeedObject feed = FeedDataManager.getInstance().getFeed(FeedObject.youtubeCatId(mChannelId), id);
        if (feed != null) {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.getMenuInflater().inflate(R.menu.menu_feed_vk, popup.getMenu());
            // Only the id is captured, and the click handler looks the feed up again by it.
            popup.setOnMenuItemClickListener(item -> switchFeedPopupItemMenu(v, item, id));
            popup.show();
        }
    }

    private boolean switchFeedPopupItemMenu(View v, MenuItem item, String idFeed) {
        boolean finished = false;
        // Share is the only item handled; it reports the item consumed even when no listener is
        // set, and any other item returns false.
        FeedObject feed = FeedDataManager.getInstance().getFeed(FeedObject.youtubeCatId(mChannelId), idFeed);
        if (feed != null) {
            switch (item.getItemId()) {
                case R.id.item_feed_share:
                    if (mListener != null) {
                        mListener.onShare(feed.getUrl());
                    }
                    finished = true;
                    break;
                default:
                    break;
            }
        }
        return finished;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
}
