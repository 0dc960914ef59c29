/*
 * Keeps the app's open browser tabs as OpenTabObject rows in the default Realm, and pairs each tab
 * id with a cached WebViewFragment in memory. getWebViewFragment is the main entry point. For an
 * id without the openTab_ prefix it builds a new tab id, stores a row placed after the highest
 * current order, creates a fragment and records the id in shared preferences as the last opened
 * tab. Writes go through the inherited executeTransaction. Reads such as getOpenedTabs, getOpenTab
 * and getOpenTabByOriginalId return live Realm objects from the calling thread's default Realm.
 * One instance is built lazily through the holder class, and its constructor runs
 * OpenedTabsDBMigrator and copies any objects it hands back into Realm.
 */
package com.dalvivia.appkiosk.model.data_access_layer.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.fragments.WebViewFragment;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.helpers.ConservatorOpenTab;
import com.dalvivia.appkiosk.model.migrators.OpenedTabsDBMigrator;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;

public class OpenTabsManager extends RealmHelper {

    /**
     * Tab ids made here start with this prefix, and getWebViewFragment uses it to tell an existing
     * tab id from the id of a source item.
     */
    private static final String OPEN_TAB_ID_PREFIX = "openTab_";
    /**
     * Shared preferences key under which setLastOpenTabId stores the id and getLastOpenTabId reads
     * it.
     */
    private static final String LAST_OPEN_TAB_ID = "kLostOpenTabId";
    /**
     * Returned by getTabPosition when the id is null or is not among the opened tabs.
     */
    public static final int LOST = -1;
    /**
     * Fragments cached by open tab id, so reopening a tab reuses its fragment; only closeTab and
     * closeTabBack remove entries, and closeAllTabs leaves them in place.
     */
    private Map<String, WebViewFragment> webViewFragmentMap = new HashMap<>();
    private final List<RealmResults<OpenTabObject>> listenedTabs = new ArrayList<>();

    private OpenTabsManager() {
        // Passing null means nothing is notified when the migration finishes.
        migrateDb(null);
    }

    public static OpenTabsManager getInstance() {
        return OpenTabsManager.SingletonHolder.HOLDER_INSTANCE;
    }

    public RealmResults<OpenTabObject> getOpenedTabs() {
        // Sorted by ascending order, so a tab's index here is the position that getTabPosition
        // reports.
        return Realm.getDefaultInstance().where(OpenTabObject.class).findAllSorted("order");
    }

    /**
     * The results are kept in listenedTabs, as Realm holds listened results only weakly, and are
     * made outside a transaction on the calling thread's default Realm, which stays open.
     */
    public void addTabsChangeListener(SimpleCompletionBlock completionBlock) {
        RealmResults<OpenTabObject> results = Realm.getDefaultInstance().where(OpenTabObject.class).findAll();
        listenedTabs.add(results);
        results.addChangeListener(element -> {
            if (completionBlock != null) {
                completionBlock.onComplete();
            }
        });
    }

    public long getOpenedTabsCount() {
        // Opens and closes its own Realm, which works here because only a plain count leaves the
        // method.
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(OpenTabObject.class).count();
        realm.close();
        return count;
    }

    public void closeTab(String objectId) {
        executeTransaction(realm -> {
            OpenTabObject object = realm.where(OpenTabObject.class).equalTo("id", objectId).findFirst();
            // The fragment's cache is cleared and the fragment dropped even when no row matches
            // the id, so a tab that exists only as a cached fragment is still cleaned up.
            if (webViewFragmentMap.containsKey(objectId)) {
                WebViewFragment fragment = webViewFragmentMap.get(objectId);
                if (fragment != null) {
                    fragment.clearCache();
                }
                webViewFragmentMap.remove(objectId);
            }
            if (object != null) {
                object.deleteFromRealm();
            }
        });
    }

    @Deprecated
    public void createTabTablet(OpenTabObject object) {
        addTab(object);
    }

    @Deprecated
    @Nullable
    public OpenTabObject getOpenTabByPosition(int position) {
        // Matches the stored order value, not the index in the sorted list, and the two differ
        // once closed tabs leave gaps: with orders 1, 2 and 4, position 3 finds nothing.
        return Realm.getDefaultInstance().where(OpenTabObject.class).equalTo("order", position).findFirst();
    }

    public long maxOrder() {
        Realm realm = Realm.getDefaultInstance();
        Number res = realm.where(OpenTabObject.class).max("order");
        realm.close();
        // The Realm is already closed, which is fine because the Number is a plain value; an empty
        // table gives 0, so the first new tab gets order 1.
        return res == null ? 0L : res.longValue();
    }

    private void addTab(OpenTabObject object) {
        executeTransaction(realm -> realm.copyToRealm(object));
    }

    private void migrateDb(SimpleCompletionBlock completionBlock) {
        OpenedTabsDBMigrator migrator = new OpenedTabsDBMigrator();
        // Only a non-null, non-empty list is written, and the completion block runs in either
        // case.
        migrator.upgradeToRealm(Newsstand.applicationContext, objects -> {
            if (objects != null && !objects.isEmpty()) {
                executeTransaction(realm -> realm.copyToRealm(objects));
            }
            if (completionBlock != null) {
                completionBlock.onComplete();
            }
        });
    }

    @Nullable
    public OpenTabObject getOpenTab(String openTabId) {
        return Realm.getDefaultInstance().where(OpenTabObject.class).equalTo("id", openTabId).findFirst();
    }

    public OpenTabObject getOpenTabByOriginalId(String originalId) {
        return Realm.getDefaultInstance().where(OpenTabObject.class).equalTo("originalObjectId", originalId).findFirst();
    }

    public void updateTabTitle(String openTabId, String title, String url) {
        // The managed object is read before the transaction and changed inside it; both belong to
        // this thread's default Realm.
        OpenTabObject object = getOpenTab(openTabId);
        if (object != null) {
            executeTransaction(realm -> {
                if (title != null) {
                    object.setTitle(title);
                }
                // A tab with no source takes the title as its source, even when that title is
                // null.
                if (object.getSource() == null) {
                    object.setSource(title);
                }
                if (url != null) {
                    object.setUrl(url);
                }
            });
        }
    }

    public void updateScreenshot(@NonNull String openTabId, @NonNull String filePath) {
        OpenTabObject tab = getOpenTab(openTabId);
        if (tab != null) {
            executeTransaction(realm -> {
                tab.setFileLogo(filePath);
            });
        } else {
            // try to find by original id
            OpenTabObject tabByOriginalId = getOpenTabByOriginalId(openTabId);
            if (tabByOriginalId != null) {
                executeTransaction(realm -> {
                    tabByOriginalId.setFileLogo(filePath);
                });
            }
        }
    }

    @NonNull
    public WebViewFragment getWebViewFragment(String objectId, String url, String source) {
        return getWebViewFragment(objectId, url, source, false);
    }

    @NonNull
    public WebViewFragment getWebViewFragment(String objectId, String url, String source, boolean remTabAfterClosing) {
        boolean isOpenTab = objectId.startsWith(OPEN_TAB_ID_PREFIX);
        // Example: objectId "42" at time 1000 gives "openTab_100042". Because of the timestamp,
        // each call with an unprefixed id yields a new id, a new row and a new fragment.
        String openTabId = isOpenTab
                ? objectId
                : OPEN_TAB_ID_PREFIX + System.currentTimeMillis() + objectId;
        boolean isInCache = webViewFragmentMap.containsKey(openTabId);
        if (!isOpenTab && !isInCache) {
            // Guards against storing a second row under an id that already exists.
            OpenTabObject openTabObject = getOpenTab(openTabId);
            if (openTabObject == null) {
                OpenTabObject newOpenTab = new OpenTabObject();
                newOpenTab.setId(openTabId);
                newOpenTab.setOriginalObjectId(objectId);
                // Places the new tab after the highest order: existing orders 1 to 3 give order 4.
                newOpenTab.setOrder((int) (maxOrder() + 1));
                newOpenTab.setUrl(url);
                newOpenTab.setSource(source);
                addTab(newOpenTab);
            }
        }
        WebViewFragment fragment;
        // Only a newly created fragment updates the last opened id; a cached fragment is returned
        // unchanged.
        if (!isInCache) {
            fragment = WebViewFragment.instantiate(openTabId, remTabAfterClosing);
            setLastOpenTabId(openTabId);
            webViewFragmentMap.put(openTabId, fragment);
        } else {
            fragment = webViewFragmentMap.get(openTabId);
        }
        return fragment;
    }

    @NonNull
    public void createWallPostTabIfNeed(String objectId, String categoryId, String url, String source, Action0 newTabCreatedAction) {
        OpenTabObject openTabObject = getOpenTabByOriginalId(objectId);
        if (openTabObject == null) {
            if (newTabCreatedAction != null) {
                newTabCreatedAction.call();
            }
            OpenTabObject newOpenTab = new OpenTabObject();
            newOpenTab.setId(OPEN_TAB_ID_PREFIX + System.currentTimeMillis() + objectId);
            newOpenTab.setOriginalObjectId(objectId);
            newOpenTab.setOrder((int) (maxOrder() + 1));
            newOpenTab.setUrl(url);
            newOpenTab.setSource(source);
            newOpenTab.setCategoryId(categoryId);
            addTab(newOpenTab);
        }
    }

    public void closeTabBack(String tabId) {
        closeTab(tabId);
        // Removes the map entry again, so the fragment is forgotten even if closeTab's transaction
        // fails before it reaches its own removal.
        webViewFragmentMap.remove(tabId);
    }

    public void closeAllTabs() {
        // Deletes every tab row but leaves webViewFragmentMap untouched.
        executeTransaction(realm -> realm.where(OpenTabObject.class).findAll().deleteAllFromRealm());
    }

    public void restoreOpenTabs(@NonNull List<ConservatorOpenTab> tabList) {
        // All rows are copied in one transaction, so if any copy fails none of them are kept.
        executeTransaction(realm -> {
            for (ConservatorOpenTab item : tabList) {
                realm.copyToRealm(item.getOpenTabObject());
            }
        });
    }

    public String getLastOpenTabId() {
        SharedPreferences preferences = Newsstand.applicationContext.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
        // Uses the private "Kiosk" preferences and returns an empty string when no id has been
        // stored yet.
        return preferences.getString(LAST_OPEN_TAB_ID, "");
    }

    public void setLastOpenTabId(String lastOpenTabId) {
        SharedPreferences preferences = Newsstand.applicationContext.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
        preferences.edit().putString(LAST_OPEN_TAB_ID, lastOpenTabId).apply();
    }

    public int getTabPosition(String tabId) {
        // Scans the order-sorted tabs linearly. For tabs with orders 1, 2 and 5, the tab with
        // order 5 is at position 2.
        if (tabId != null) {
            List<OpenTabObject> tabObjects = getOpenedTabs();
            for (int i = 0; i < tabObjects.size(); ++i) {
                if (TextUtils.equals(tabId, tabObjects.get(i).getId())) {
                    return i;
                }
            }
            return LOST;
        } else {
            return LOST;
        }
    }

    private static class SingletonHolder {
        public static final OpenTabsManager HOLDER_INSTANCE = new OpenTabsManager();
    }
}
