/*
 * View for a YouTube channel feed, driven by YoutubeChannelPresenter: loader, list refresh,
 * scroll-up button, sharing and opening pages, photos and videos.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

import android.view.View;

import com.dalvivia.appkiosk.model.data_access_layer.WebObject;

public interface YoutubeChannelView extends BaseView {

    WebObject getWebObject();

    void shareUrl(String url);

    void btnBuckmark();

    void hideBtnUp();

    void showBtnUp();

    void showWebViewActivity(WebObject webObject);

    void showLoader();

    void hideLoader();

    void notifyChanged();

    void showPhoto(View view, String categoryId, String feedId, String photoUrl);

    /**
     * Takes the video URL passed on by the adapter's play callback.
     */
    void showVideo(String url);
}
