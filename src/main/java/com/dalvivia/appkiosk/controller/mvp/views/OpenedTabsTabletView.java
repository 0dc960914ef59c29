package com.dalvivia.appkiosk.controller.mvp.views;

import com.dalvivia.appkiosk.model.data_access_layer.WebObject;

/**
 * View for the opened-tabs list on tablets, with an empty state and snackbars for single and bulk
 * deletion.
 */
public interface OpenedTabsTabletView extends BaseView {

    void notifyDataChanged();

    void showEmptyBack();

    void hideEmptyBack();

    void showWebViewActivity(WebObject webObject);

    void cfgDisabledDelAll(boolean disableBefore);

    void showDeleteSnackbar(String url, String logoUrl);

    void showDeleteAllSnackbar();

    void onSelectVkTab(String url, String description);

    void onMessageClosedTab(String url, String snack1);
}
