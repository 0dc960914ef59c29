package com.dalvivia.appkiosk.controller.mvp.views;

import android.view.View;

import com.dalvivia.appkiosk.model.data_access_layer.WebObject;

/**
 * View for a VK group feed. Unlike YoutubeChannelView, it opens wall posts and has no video
 * playback.
 */
public interface VkGroupView extends BaseView {

    WebObject getWebObject();

    void shareUrl(String url);

    void btnBuckmark();

    void hideBtnUp();

    void showBtnUp();

    void showWebViewActivity(WebObject webObject);

    void showVkWallPostActivity(String feedId, String categoryId);

    void showLoader();

    void hideLoader();

    void notifyChanged();

    void showPhoto(View view, String categoryId, String feedId, String photoUrl);
}
