/*
 * View for the web page screen, set up with an ad banner id and a show flag.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

public interface WebViewView extends BaseView {
    void setupAdBlock(String adMobBannerId, boolean needShow);
}
