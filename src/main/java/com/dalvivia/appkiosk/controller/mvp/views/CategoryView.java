/*
 * View for a category screen that opens web pages, VK groups or YouTube channels.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

import android.view.View;

import com.dalvivia.appkiosk.model.data_access_layer.WebObject;

public interface CategoryView extends BaseView {

    void showWebViewActivity(View view, WebObject webObject);

    void showVkGroupActivity(WebObject webObject);

    void showYoutubeChannelActivity(WebObject webObject);
}
