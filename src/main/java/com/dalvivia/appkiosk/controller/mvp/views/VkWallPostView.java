/*
 * View for a single VK wall post: it shows the post and its source, like and comment counts,
 * sharing, bookmarking and opening links.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;

/**
 * View for a single VK wall post.
 */
public interface VkWallPostView extends BaseView {

    void shareUrl(String url);

    void onBookmarkButton();

    /**
     * The site name is passed next to the post for display.
     */
    void setupWallPost(FeedObject feedObject, String siteName);

    void setupSourceInfo(SiteObject siteObject);

    void showWebViewActivity(WebObject webObject);

    void makeTabPreview();

    /**
     * The counts come with the post URL, so the view can link them to the post.
     */
    void displayLikes(int likes, String feedUrl);

    void displayComments(int comments, String feedUrl);

    /**
     * Receives a user id for deciding whether the user can write.
     */
    void displayCanWrite(String userId);
}
