package com.dalvivia.appkiosk.controller.mvp.views;

import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;

/**
 * View for a single VK wall post. Each display method receives imgEnable alongside its own value,
 * so the image state is set with every count.
 */
public interface VkWallPostView extends BaseView {

    void shareUrl(String url);

    void onBookmarkButton();

    void setupWallPost(FeedObject feedObject, String imgEnable);

    void setupSourceInfo(SiteObject siteObject);

    void showWebViewActivity(WebObject webObject);

    void makeTabPreview();

    void displayLikes(int likes, String imgEnable);

    void displayComments(int comments, String imgEnable);

    void displayCanWrite(String imgEnable);
}
