/*
 * Handles the tablet list of open tabs: opening, closing one, clearing all and undoing the last
 * close. Before a close or a close-all, the affected tabs are copied through ConservatorOpenTab
 * into deletedCopys, and restoreOpenTab hands those copies back to OpenTabsManager. bindEmpty and
 * cfgDisabledDelAll keep the view's empty backdrop and delete-all control in step with the tab
 * count.
 */
package com.dalvivia.appkiosk.controller.mvp.presenres;

import android.view.View;

import com.dalvivia.appkiosk.controller.adapters.OpenTabsTabletAdapter;
import com.dalvivia.appkiosk.controller.mvp.views.OpenedTabsTabletView;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.helpers.ConservatorOpenTab;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;

import java.util.ArrayList;
import java.util.List;

public class OpenedTabsTabletPresenter extends BasePresenter<OpenedTabsTabletView> implements OpenTabsTabletAdapter.SelectTabListener {

    /**
     * Holds only the latest close: each close or close-all clears it first, and restoring leaves
     * it unchanged.
     */
    private List<ConservatorOpenTab> deletedCopys = new ArrayList<>();

    public void restoreOpenTab(View view){
        if(!deletedCopys.isEmpty()){
            OpenTabsManager.getInstance().restoreOpenTabs(deletedCopys);
            getView().notifyDataChanged();
            bindEmpty();
        }
    }

    /**
     * Neither refreshes the view nor calls bindEmpty; callers have to do that themselves.
     */
    public void removeAllTabs(){
        List<OpenTabObject> openedTabs = OpenTabsManager.getInstance().getOpenedTabs();
        deletedCopys.clear();
        for (OpenTabObject item : openedTabs) {
            deletedCopys.add(ConservatorOpenTab.create(item));
        }
        OpenTabsManager.getInstance().closeAllTabs();
    }

    @Override
    public void onSelectTab(OpenTabObject tab) {
        WebObject web = new WebObject(tab);
        // Records the tab as the last opened before showing it in the web view.
        OpenTabsManager.getInstance().setLastOpenTabId(tab.getId());
        getView().showWebViewActivity(web);
    }

    @Override
    public void onSelectVkWallTab(String originFeedId, String categoryId) {
        getView().onSelectVkTab(originFeedId, categoryId);
    }

    @Override
    public void onClosedTab(OpenTabObject tab) {
        if(tab != null){
            deletedCopys.clear();
            deletedCopys.add(ConservatorOpenTab.create(tab));
            // Source and title are read before closeTab so the message can still show them.
            String source = tab.getSource();
            String title = tab.getTitle();
            OpenTabsManager.getInstance().closeTab(tab.getId());
            getView().onMessageClosedTab(source,title);
            getView().notifyDataChanged();
            bindEmpty();
        }
    }

    public void bindEmpty() {
        boolean empty = OpenTabsManager.getInstance().getOpenedTabsCount() == 0;
        if(empty){
            getView().showEmptyBack();
        }else {
            getView().hideEmptyBack();
        }
        // Receives true when tabs exist; zero tabs gives showEmptyBack and false.
        getView().cfgDisabledDelAll(!empty);
    }

    /**
     * Same as bindEmpty's last step, but counts through the tab list and also returns the result.
     */
    public boolean cfgDisabledDelAll(){
        boolean hasTabs = !OpenTabsManager.getInstance().getOpenedTabs().isEmpty();
        getView().cfgDisabledDelAll(hasTabs);
        return hasTabs;
    }
}
