/*
 * Drives the screen for one VK wall post. loadFeed reads the stored FeedObject by category and
 * feed id, asks OpenTabsManager for a tab and fills the view. It then starts up to two requests:
 * post stats, and for reposts, the reposted user's profile. The shared counter mRequestCount
 * tracks them, and when it reaches zero the view is asked on the main thread to make a tab
 * preview, whose image makePreviewForTab picks. Bookmark, tab and menu actions use the cached mUrl
 * and mFeedObject, so they depend on loadFeed having found a feed.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.mvp.views.VkWallPostView;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.network.VKCommunicator;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.StringUtils;
import com.dalvivia.appkiosk.view.OverflowWebView;

import io.realm.RealmResults;

public class VkWallPostPresenter extends BasePresenter<VkWallPostView> implements OverflowWebView.Callback {

    /**
     * Category and feed ids are kept so makePreviewForTab can read the feed again when the cached
     * object is no longer valid.
     */
    private String mFeedId;
    private String mCategoryId;
    /**
     * Copied from the feed at load; it stays null until a feed is found, and while null the item
     * menu does nothing.
     */
    private String mUrl;
    private String mUserId;
    private FeedObject mFeedObject;
    /**
     * Requests in flight: each request adds one before subscribing and removes one in both its
     * success and error paths.
     */
    private int mRequestCount = 0;
    /**
     * Photo of the reposted user, set by getUserData. The empty string means none, and it is one
     * of the preview fallbacks.
     */
    private String mUserPhoto = "";

    @Override
    public void onClickHeaderBookmarkItem(View view) {
        getView().onBookmarkButton();
    }

    @Override
    public void onClickHeaderLeftkItem(View view) {

    }

    @Override
    public void onClickHeaderRightItem(View view) {

    }

    @Override
    public void onClickHeaderReloadItem(View view) {
        refreshData();
    }

    /**
     * Reload fetches only the post stats again, not the user data; before a feed is loaded it does
     * nothing.
     */
    private void refreshData() {
        if (mFeedObject != null) {
            getWallData(mFeedObject);
        }
    }

    /**
     * The ids are saved before the lookup so a later preview can retry it. When no stored feed
     * matches, mUrl and mFeedObject keep their earlier values.
     */
    public void loadFeed(String categoryId, String feedId) {
        mCategoryId = categoryId;
        mFeedId = feedId;

        FeedObject feed = FeedDataManager.getInstance().getFeed(categoryId, feedId);

        if (feed != null) {
            mUrl = feed.getUrl();
            mFeedObject = feed;

            // Label used when no site matches; otherwise the site's source is used and its info is
            // shown.
            String source = "VK.COM";
            SiteObject site = MagazinesManager.getInstance()
                    .getSite(feed.getSiteId());
            if (site != null) {
                source = site.getSource();
                getView().setupSourceInfo(site);
            }
            // createTab reads mFeedObject, so it has to come after the assignment above.
            createTab();
            getView().setupWallPost(feed, source);
            // Each of these may start a request counted in mRequestCount.
            getWallData(feed);
            getUserData(feed);
        }
    }

    private void getWallData(FeedObject feed) {
        SiteObject site = MagazinesManager.getInstance()
                .getSite(feed.getSiteId());

        if (site != null) {
            String url = feed.getUrl();
            String rss = site.getRss();
            // The post id is the URL tail starting at the last occurrence of the rss value.
            // Example: rss "-123" and a URL ending "wall-123_45" give "-123_45".
            String postId = url.substring(url.lastIndexOf(rss));

            // Counted before subscribing, so the callbacks' decrement always follows this
            // increment.
            mRequestCount++;

            addSubscription(VKCommunicator.getInstance().getWallPost(postId)
                    .subscribe(vkWallPojo -> {
                                if (vkWallPojo != null) {

                                    // Likes and comments are shown only when the post allows them,
                                    // and each is passed along with mUrl.
                                    if (vkWallPojo.isCanLike()) {
                                        getView().displayLikes(vkWallPojo.getLikeCount(), mUrl);
                                    }

                                    if (vkWallPojo.isCanComment()) {
                                        getView().displayComments(vkWallPojo.getCommentCount(), mUrl);
                                    }
                                }
                                // Success and error both count down, so the tab preview is still
                                // made when a request fails.
                                checkAllRequestCompleted();
                            },
                            throwable -> {
                                checkAllRequestCompleted();
                                throwable.printStackTrace();
                            }));

            // The event is sent when the request starts, not when it succeeds.
            Analytics.getInstance().sendEvent("VK Wall Post", postId, "VK_WALL_POST_OPENED");
        }
    }

    private void getUserData(FeedObject feed) {
        String repostUrl = feed.getRepostUrl();

        if (!TextUtils.isEmpty(repostUrl)) {
            // The last path segment of the repost URL, e.g. ".../somepage" gives "somepage".
            mUserId = repostUrl.substring(repostUrl.lastIndexOf("/") + 1);

            // String.matches needs the whole repost URL to be "id" followed by digits. Only then
            // is every "id" removed, e.g. "id42" gives "42".
            if (repostUrl.matches("id[0-9]+")) {
                mUserId = repostUrl.replace("id", "");
            }

            mRequestCount++;

            addSubscription(VKCommunicator.getInstance().getUser(mUserId)
                    .subscribe(vkUserPojo -> {
                                if(vkUserPojo != null) {
                                    if (vkUserPojo.isCanWritePrivateMessage()) {
                                        // The write option uses the numeric id returned in the
                                        // profile, turned into text.
                                        getView().displayCanWrite(String.valueOf(vkUserPojo.getId()));
                                    }

                                    if (!TextUtils.isEmpty(vkUserPojo.getPhoto())) {
                                        // An empty photo keeps the earlier value.
                                        mUserPhoto = vkUserPojo.getPhoto();
                                    }
                                }

                                checkAllRequestCompleted();
                            },
                            throwable -> {
                                checkAllRequestCompleted();
                                throwable.printStackTrace();
                            }));
        }
    }

    /**
     * Callbacks may run off the main thread, so the view call is posted to the main looper. The
     * null check covers a view that is gone by the time the post runs.
     */
    private void checkAllRequestCompleted() {
        mRequestCount--;

        if (mRequestCount == 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getView() != null) {
                    getView().makeTabPreview();
                }
            });
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public FeedObject getFeed() {
        return mFeedObject;
    }

    /**
     * Needs mFeedObject to be set. Title falls back to "vk.com" unless the post has a repost name.
     * Description becomes the site's source when a site exists. The image prefers the repost
     * image, then the site image.
     */
    public void addBookmark() {

        String title = "vk.com";
        String description = "vk.com";
        String image = mFeedObject.getRepostImg();

        SiteObject site = MagazinesManager.getInstance().getSite(mFeedObject.getSiteId());
        if (site != null) {
            description = site.getSource();
            if (TextUtils.isEmpty(image)) {
                image = site.getImageUrl();
            }
        }

        if (!TextUtils.isEmpty(mFeedObject.getRepostName())) {
            title = mFeedObject.getRepostName();
        }


        // The feed id becomes the bookmark id, and mUrl is the URL cached at load.
        BookmarksManager.getInstance().addNewBookmark(mFeedObject.getId(), title, description, mUrl, mFeedObject.getCategoryId(), image);
    }

    public boolean checkAvailabilityBookmark() {
        // True when the feed URL has no bookmark yet.
        return !BookmarksManager.getInstance().bookmarkExists(mFeedObject.getUrl());
    }

    public void deleteBookmarks() {
        BookmarksManager.getInstance().deleteBookmarksByUrl(mFeedObject.getUrl());
        BookmarksManager.getInstance().deleteBookmarksServer();
    }

    @Override
    public void onClickItemMenu(View view) {
        // Before a feed is loaded mUrl is null and every menu item is ignored.
        if(mUrl != null) {
            switch (view.getId()) {
                case R.id.item_copy_link:
                    StringUtils.copyUrlToClipboard(getView().getContext(), mUrl);
                    break;
                case R.id.item_open_web:

                    Analytics.getInstance().sendEvent("VK Wall Post", "VK_WALL_POST_OPEN_WEB_VERSION");

                    WebObject webObject = new WebObject(mUrl, GenerateID.generate(), StringUtils.extractDomainUrl(mUrl));
                    getView().showWebViewActivity(webObject);
                    break;
                case R.id.item_share:
                    getView().shareUrl(mUrl);
                    break;
            }
        }
    }

    /**
     * A Realm object turns invalid once its data is deleted or its realm closes, so a stale feed
     * is read again by the saved ids. Preview order is first stored photo, reposted user's photo,
     * repost image, then site image. It stays "" when none exist or no site matches. An exception
     * before updateScreenshot skips it and is only printed.
     */
    public void makePreviewForTab(String openTabId) {
        try {

            if(mFeedObject == null || !mFeedObject.isValid()){
                mFeedObject = FeedDataManager.getInstance().getFeed(mCategoryId, mFeedId);
            }

            if(mFeedObject != null && mFeedObject.isValid()) {
                String previewImage = "";

                RealmResults<PhotoObject> imageUrls = mFeedObject.getImageUrls();

                if (imageUrls != null && !imageUrls.isEmpty() && imageUrls.isValid()) {
                    previewImage = imageUrls.get(0).getValue();
                } else if (!TextUtils.isEmpty(mUserPhoto)){
                    previewImage = mUserPhoto;
                } else if (!TextUtils.isEmpty(mFeedObject.getRepostImg())){
                    previewImage = mFeedObject.getRepostImg();
                } else {
                    SiteObject siteObject = MagazinesManager.getInstance().getSite(mFeedObject.getSiteId());
                    if (siteObject != null) {
                        previewImage = siteObject.getImageUrl();
                    }
                }

                OpenTabsManager.getInstance().updateScreenshot(openTabId, previewImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads mFeedObject without a null check, so a feed must be loaded. The repost name is
     * preferred, then the site's source, and it stays empty when neither exists. The callback lets
     * OpenTabsManager ask the view for a preview.
     */
    public void createTab() {
        String repostName = mFeedObject.getRepostName();
        if (TextUtils.isEmpty(repostName)) {
            SiteObject siteObject = MagazinesManager.getInstance().getSite(mFeedObject.getSiteId());
            if (siteObject != null && !TextUtils.isEmpty(siteObject.getSource())) {
                repostName = siteObject.getSource();
            }
        }
        OpenTabsManager.getInstance().createWallPostTabIfNeed(mFeedObject.getId(), mFeedObject.getCategoryId(), mFeedObject.getUrl(), repostName, () -> getView().makeTabPreview());
    }
}
