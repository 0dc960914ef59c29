/*
 * Pages open tabs, taken from the open-tabs manager, as one OpenTabFragment per tab. Select events
 * from each fragment go to the host's SelectTabListener, and close events go through onCloseTab.
 * Before the adapter closes one tab or all tabs, it keeps snapshots so that restoreOpenTab can
 * bring them back. A change listener on the live Realm results reports whether the tab list has
 * become empty, until release is called.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalvivia.appkiosk.controller.fragments.OpenTabFragment;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.helpers.ConservatorOpenTab;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class OpenTabsPagerAdapter extends FragmentStatePagerAdapter {
    private EmptyTabsTabListener eventEmptyTabsListener;
    private SelectTabListener selectTabListener;
    private ClosedTabListener closedTabListener;

    /**
     * Snapshots from the last close: either the single closed tab or every tab removed by
     * removeAllTabs; each close replaces the earlier snapshots.
     */
    private List<ConservatorOpenTab> deletedCopys = new ArrayList<>();

    /**
     * Live Realm results, fetched once; Realm keeps them current and calls the change listener
     * when they change.
     */
    private final RealmResults<OpenTabObject> all = OpenTabsManager.getInstance().getOpenedTabs();

    public OpenTabsPagerAdapter(FragmentManager fm) {
        super(fm);
        // Fires on every change to the live results until release. eventEmptyTabsListener is
        // called without a null check, so it must be set before the first change.
        all.addChangeListener(element -> onChangeOpenTabs(element));
    }

    /**
     * Stops the change callbacks. The owning screen calls it when it is destroyed.
     */
    public void release() {
        all.removeAllChangeListeners();
    }

    public void setClosedTabListener(ClosedTabListener closedTabListener) {
        this.closedTabListener = closedTabListener;
    }

    private void onChangeOpenTabs(List<OpenTabObject> element) {
        eventEmptyTabsListener.onEventEmptyTabs(element.isEmpty());
    }

    public void setEventEmptyTabsListener(EmptyTabsTabListener eventEmptyTabsListener) {
        this.eventEmptyTabsListener = eventEmptyTabsListener;
    }

    public void setSelectTabListener(SelectTabListener selectTabListener) {
        this.selectTabListener = selectTabListener;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page queries the open tabs again by position; the fragment is created from the tab
        // id alone.
        String id = OpenTabsManager.getInstance().getOpenedTabs().get(position).getId();

        OpenTabFragment tabFragment = OpenTabFragment.instantiate(id);

        tabFragment.setSelectTabListener(new OpenTabFragment.SelectTabListener() {
            @Override
            public void onSelectTab(String tabId) {
                onSelectWebTab(tabId);
            }

            @Override
            public void onSelectVkWallTab(String tabId, String categoryId) {
                onSelectVkTab(tabId, categoryId);
            }
        });

        tabFragment.setBtnCloseListener(this::onCloseTab);

        return tabFragment;
    }

    private void onCloseTab(String tabId) {
        OpenTabObject tab = OpenTabsManager.getInstance().getOpenTab(tabId);

        if (tab != null) {
            // Keeps only this tab, so restoring brings back just the latest closed tab.
            deletedCopys.clear();
            deletedCopys.add(ConservatorOpenTab.create(tab));

            // Source and title are read before closeTab, so the message does not depend on the tab
            // object after the close.
            String source = tab.getSource();
            String title = tab.getTitle();

            OpenTabsManager.getInstance().closeTab(tabId);
            // Together with POSITION_NONE from getItemPosition, this makes the pager rebuild its
            // pages without the closed tab.
            notifyDataSetChanged();

            if (closedTabListener != null) {
                closedTabListener.onMessageClosedTab(source, title);
            }
        }
    }

    private void onSelectWebTab(String tabId) {
        if (selectTabListener != null) {
            selectTabListener.onSelectTab(tabId);
        }
    }

    private void onSelectVkTab(String tabId, String categoryId) {
        if (selectTabListener != null) {
            selectTabListener.onSelectVkWallTab(tabId, categoryId);
        }
    }

    @Override
    public int getCount() {
        return (int) OpenTabsManager.getInstance().getOpenedTabsCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every fragment is reported as changed, so notifyDataSetChanged destroys and recreates
        // all pages, and pages cannot stay attached to tabs whose positions have shifted.
        return POSITION_NONE;
    }

    public void restoreOpenTab() {
        if (! deletedCopys.isEmpty()) {
            OpenTabsManager.getInstance().restoreOpenTabs(deletedCopys);
            notifyDataSetChanged();
        }
    }

    public void removeAllTabs() {
        List<OpenTabObject> allElements = OpenTabsManager.getInstance().getOpenedTabs();

        deletedCopys.clear();
        for (OpenTabObject item : allElements) {
            // Snapshots every open tab before all are closed, so restoreOpenTab can bring back the
            // whole set.
            deletedCopys.add(ConservatorOpenTab.create(item));
        }

        OpenTabsManager.getInstance().closeAllTabs();
    }

    public interface  EmptyTabsTabListener {
        void onEventEmptyTabs(boolean isEmpty);
    }

    public interface ClosedTabListener {
        /**
         * maybeTitle is the tab title as read before closing; it may be empty, which is why the
         * source is passed as well.
         */
        void onMessageClosedTab(String source, String maybeTitle);
    }

    public interface  SelectTabListener {
        void onSelectTab(String tabId);
        void onSelectVkWallTab(String tabId, String categoryId);
    }

}
