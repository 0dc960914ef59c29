/*
 * Drives a screen that lists VK group posts for the site found from the screen's WebObject id.
 * bindFeed fetches the feed using the site's rss value. A non-empty result is stored through
 * FeedDataManager and its category is marked updated, then the view is told to redraw. Header,
 * item menu and adapter callbacks mostly forward straight to the view. Bookmark methods go through
 * BookmarksManager, and controlBtnUp shows or hides the scroll-up button from the first visible
 * list position.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.view.View;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.VkGroupAdapter;
import com.dalvivia.appkiosk.controller.mvp.views.VkGroupView;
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

public class VkGroupPresenter extends BasePresenter<VkGroupView> implements OverflowWebView.Callback, VkGroupAdapter.Callback {

    /**
     * First visible list position the scroll-up button is compared against.
     */
    private static final int COUNT_ITEM_SCROLL = 16;

    /**
     * The site's rss value serves as the group id here; "-1" comes back when no site matches the
     * object id.
     */
    public String getGrupId(WebObject webObject) {
        SiteObject site = getSite(webObject);
        return site == null ? "-1": site.getRss();
    }

    /**
     * May return null; getGrupId, bindFeed and addBookmark all check for that.
     */
    private SiteObject getSite(WebObject webObject){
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
        // Passing true forces the loader even when stored posts already exist.
        bindFeed(getView().getWebObject(),true);
    }

    /**
     * Does nothing when no site matches. doOnNext stores the response before the subscriber runs,
     * so notifyChanged sees the new items. An error only hides the loader and leaves stored posts
     * as they were.
     */
    public void bindFeed(WebObject webObject, final boolean needShowLoader) {
        final SiteObject site = getSite(webObject);
        if (site != null) {
            Observable<ServerResponse<FeedPojo>> observable = FeedDataManager.getInstance()
                    .getFeedByPublicVkId(site.getRss())
                    .doOnNext(response -> updateFeed(site, response))
                    .doOnSubscribe(() -> {
                        if (isNeedShowLoader(site, needShowLoader)) {
                            getView().showLoader();
                        }
                    });

            addSubscription(
                    observable.subscribe(response -> {
                                getView().notifyChanged();
                                getView().hideLoader();
                            },
                            throwable -> getView().hideLoader())
            );
        }
    }

    /**
     * A null or empty response never reaches updateFeedForVk, so an empty reply leaves the cached
     * posts and the category mark unchanged.
     */
    private void updateFeed(SiteObject site, ServerResponse<FeedPojo> response) {
        if (response != null && response.objects != null && !response.objects.isEmpty()) {
            FeedDataManager.getInstance().updateFeedForVk(site, response.objects);
            UserDataManager.getInstance().categoryUpdated(FeedObject.grupVkCatId(site.getRss()));
        }
    }

    /**
     * Example: 0 stored posts with needShowLoader false still gives true, while 5 stored posts
     * with false gives false.
     */
    private boolean isNeedShowLoader(SiteObject site, boolean needShowLoader) {
        return FeedDataManager.getInstance().getFeedCount(FeedObject.grupVkCatId(site.getRss())) == 0
                || needShowLoader;
    }

    @Override
    public void onClickItemMenu(View view) {

        // Every action here uses the screen's own WebObject URL, not a feed item's.
        switch (view.getId()) {
            case R.id.item_copy_link:
                StringUtils.copyUrlToClipboard(getView().getContext(), getView().getWebObject().getUrl());
                break;
            case R.id.item_open_web:
                String url = getView().getWebObject().getUrl();
                // A null URL makes open-web do nothing. Otherwise a new WebObject is built with a
                // generated id and the URL's domain.
                if (url != null) {
                    WebObject webObject = new WebObject(url, GenerateID.generate(), StringUtils.extractDomainUrl(url));
                    getView().showWebViewActivity(webObject);
                }
                break;
            case R.id.item_share:
                getView().shareUrl(getView().getWebObject().getUrl());
                break;
        }

    }

    @Override
    public void onSelect(WebObject webObject) {
        getView().showWebViewActivity(webObject);
    }

    @Override
    public void onSelectVkWallPost(String feedId, String categoryId) {
        getView().showVkWallPostActivity(feedId, categoryId);
    }

    @Override
    public void onOpenPhoto(View view, String categoryId, String feedId, String photoUrl) {
        getView().showPhoto(view, categoryId, feedId, photoUrl);
    }

    @Override
    public void onShare(String url) {
        getView().shareUrl(url);
    }

    public void addBookmark(WebObject webObject) {
        SiteObject siteObject = getSite(webObject);

        if (siteObject != null) {
            // All fields come from the site, including the domain taken from the site URL; nothing
            // is added when no site matches.
            BookmarksManager.getInstance().addNewBookmark(GenerateID.generate(),StringUtils.extractDomainUrl(siteObject.getUrl()),siteObject.getSource(),siteObject.getUrl(),siteObject.getId());
        }

    }

    /**
     * Looks up the WebObject's URL; true means no bookmark exists yet for it.
     */
    public boolean checkAvailabilityBkmr(WebObject webObject) {
        return !BookmarksManager.getInstance().bookmarkExists(webObject.getUrl());
    }

    public void deleteBookmarks(WebObject webObject) {
        // Local rows are removed by URL first, then deleteBookmarksServer is called.
        BookmarksManager.getInstance().deleteBookmarksByUrl(webObject.getUrl());
        BookmarksManager.getInstance().deleteBookmarksServer();
    }

    public void controlBtnUp(int firstVisibleItem){
        // Strictly greater: position 16 keeps the button hidden, 17 shows it.
        if (firstVisibleItem > COUNT_ITEM_SCROLL){
            getView().showBtnUp();
        } else {
            getView().hideBtnUp();
        }
    }
}
