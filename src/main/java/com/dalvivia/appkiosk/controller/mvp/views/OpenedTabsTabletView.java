/*
 * View for the tablet list of opened tabs: refreshing the list, showing the empty background,
 * opening tabs and snackbars for deleted tabs.
 */
package com.dalvivia.appkiosk.controller.mvp.views;

import com.dalvivia.appkiosk.model.data_access_layer.WebObject;

public interface OpenedTabsTabletView extends BaseView {

    void notifyDataChanged();

    void showEmptyBack();

    void hideEmptyBack();

    void showWebViewActivity(WebObject webObject);

    /**
     * The flag is named for a non-empty list.
     */
    void cfgDisabledDelAll(boolean notEmpty);

    void showDeleteSnackbar(String source, String title);

    void showDeleteAllSnackbar();

    void onSelectVkTab(String tabId, String categoryId);

    void onMessageClosedTab(String source, String title);
}
