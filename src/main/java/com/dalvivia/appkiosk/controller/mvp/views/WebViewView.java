package com.dalvivia.appkiosk.controller.mvp.views;

public interface WebViewView extends BaseView {
    /**
     * Hands the web view the filter text together with whether blocking is on.
     */
    void setupAdBlock(String filters, boolean isBlocking);
}
