/*
 * Presenter for a YouTube channel screen: it looks up the site behind the shown WebObject, whose
 * RSS field holds the channel id, loads that channel's feed through FeedDataManager and drives the
 * YoutubeChannelView loader, list refresh and scroll-up button. The view's header clicks and the
 * adapter's item callbacks (select, play, share) come here and go back to the view as navigation
 * calls. Bookmark methods add, check or remove entries in BookmarksManager for the same site or
 * URL.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.view.View;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.YoutubeAdapter;
import com.dalvivia.appkiosk.controller.mvp.views.YoutubeChannelView;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.network.pojo.FeedPojo;
import com.dalvivia.appkiosk.model.network.pojo.responses.ServerResponse;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.StringUtils;
import com.dalvivia.appkiosk.view.OverflowWebView;

import rx.Observable;

public class YoutubeChannelPresenter extends BasePresenter<YoutubeChannelView> implements OverflowWebView.Callback, YoutubeAdapter.Listener {
    /**
     * First-visible-item index above which the scroll-up button is shown.
     */
    private static final int COUNT_ITEM_SCROLL = 16;

    /**
     * Returns the site's RSS value as the channel id, or "-1" when MagazinesManager has no site
     * for the object's id.
     */
    public String getChannelId(WebObject webObject) {
        SiteObject site = getSite(webObject);
        return site == null ? "-1" : site.getRss();
    }

    private SiteObject getSite(WebObject webObject) {
        return MagazinesManager.getInstance().getSite(webObject.getObjectId());
    }

    @Override
    public void onClickHeaderBookmarkItem(View view) {
        getView().btnBuckmark();
    }

    @Override
    public void onClickHeaderLeftkItem(View view) {

    }

    @Override
    public void onClickHeaderRightItem(View view) {

    }

    @Override
    public void onClickHeaderReloadItem(View view) {
        // Reload always forces the loader, even when cached items exist.
        bindFeed(getView().getWebObject(), true);
    }

    /**
     * Does nothing when no site is found, so the loader is neither shown nor hidden.
     */
    public void bindFeed(WebObject webObject, boolean needShowLoader) {
        SiteObject site = getSite(webObject);
        if (site != null) {
            Observable<ServerResponse<FeedPojo>> observable = FeedDataManager.getInstance()
                    .getFeedByYoutubeId(site.getRss())
                    .doOnNext(response -> updateFeed(site, response))
                    .doOnSubscribe(() -> {
                        if (isNeedShowLoader(needShowLoader, site))
                            getView().showLoader();
                    });

            // On success the list is refreshed and then the loader hidden; on error only the
            // loader is hidden, leaving the old items in place.
            addSubscription(observable.subscribe(response -> {
                getView().notifyChanged();
                getView().hideLoader();
            }, (e) -> {
                getView().hideLoader();
            }));
        }
    }

    private void updateFeed(SiteObject site, ServerResponse<FeedPojo> response) {
        // Empty or missing results leave the stored feed as it was instead of clearing it.
        if (response != null && response.objects != null && !response.objects.isEmpty()) {
            FeedDataManager.getInstance().updateFeed(site, response.objects);
            // Marks the channel's category, keyed by youtubeCatId of the RSS value, as updated.
            UserDataManager.getInstance().categoryUpdated(FeedObject.youtubeCatId(site.getRss()));
        }
    }

    private boolean isNeedShowLoader(boolean needShowLoader, SiteObject site) {
        // True when forced or when nothing is cached yet, e.g. count 0 with needShowLoader false
        // still gives true.
        return FeedDataManager.getInstance().getFeedCount(FeedObject.youtubeCatId(site.getRss())) == 0 || needShowLoader;
    }

    @Override
    public void onClickItemMenu(View view) {
        switch (view.getId()) {
            case R.id.item_copy_link:
                StringUtils.copyUrlToClipboard(getView().getContext(), getView().getWebObject().getUrl());
                break;
            case R.id.item_open_web:
                String url = getView().getWebObject().getUrl();
                // With no URL the menu item does nothing; otherwise a fresh WebObject gets a
                // generated id and the URL's domain.
                if (url != null) {
                    WebObject web = new WebObject(
                            url,
                            GenerateID.generate(),
                            StringUtils.extractDomainUrl(url));
                    getView().showWebViewActivity(web);
                }
                break;
            case R.id.item_share:
                getView().shareUrl(getView().getWebObject().getUrl());
                break;
        }
    }

    public void addBookmark(WebObject webObject) {
        SiteObject site = getSite(webObject);
        BookmarksManager.getInstance().addNewBookmark(
                GenerateID.generate(),
                StringUtils.extractDomainUrl(site.getUrl()),
                site.getSource(),
                site.getUrl(),
                site.getId());
    }

    public boolean checkAvailabilityBkmr(WebObject webObject) {
        // True means the URL is not bookmarked yet, so a bookmark can be added.
        return !BookmarksManager.getInstance().bookmarkExists(webObject.getUrl());
    }

    public void deleteBookmarks(WebObject webObject) {
        // Removes local bookmarks first, then calls the server-side delete.
        BookmarksManager.getInstance().deleteBookmarksByUrl(webObject.getUrl());
        BookmarksManager.getInstance().deleteBookmarksServer();
    }

    public void controlBtnUp(int indexFirst) {
        // Strict comparison: index 16 hides the button, 17 shows it.
        if (indexFirst > COUNT_ITEM_SCROLL)
            getView().showBtnUp();
        else
            getView().hideBtnUp();
    }

    @Override
    public void onSelect(WebObject webObject) {
        getView().showWebViewActivity(webObject);
    }

    @Override
    public void onOpenVideoPlay(String url) {
        getView().showVideo(url);
    }

    @Override
    public void onShare(String url) {
        getView().shareUrl(url);
    }
}
