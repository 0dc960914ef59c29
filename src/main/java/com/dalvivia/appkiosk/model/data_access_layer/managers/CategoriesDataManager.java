/*
 * Keeps category rows in the default Realm, answers queries over them (all, visible, unsynced,
 * showcase or not, mostly sorted by "order"), edits their order and visibility, and pushes edited
 * rows to the server. Every edit here sets sync to false. updServer then sends those rows, and
 * serverSuccessful marks back only the ones still matching what was sent. One lazily created
 * instance also holds a set of category ids that toChange consumes once each, and a callback for
 * showcase changes. Results are live Realm objects tied to the calling thread's default instance,
 * which only commitItemMove closes here.
 */
package com.dalvivia.appkiosk.model.data_access_layer.managers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.network.ServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.CategoryPojo;
import com.dalvivia.appkiosk.model.network.pojo.CategorySenderPojo;
import com.dalvivia.appkiosk.model.network.pojo.responses.ServerResponse;
import com.dalvivia.appkiosk.model.utils.MyLog;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashSet;
import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.subjects.AsyncSubject;

public class CategoriesDataManager extends RealmHelper {
    public static final String TAG = "Merov";
    /**
     * addChangeId fills this set and toChange empties it one id at a time, so each added id
     * answers true exactly once; adding the same id twice still yields one entry.
     */
    private final HashSet<String> changeFragmentCategoryIds = new HashSet<>();
    /**
     * Set by setNotifyChangeShowcase and run by callNotifyChangeShowcase; while null, nothing
     * runs.
     */
    private SimpleCompletionBlock notifyChangeShowcase;
    /**
     * The results the count listener is on, kept so that they live: Realm holds listened results
     * only weakly.
     */
    private RealmResults<CategoryObject> visibleCategoriesListened;

    private CategoriesDataManager() {
    }

    /**
     * The instance is built once, when the JVM first initialises SingletonHolder on the first call
     * here.
     */
    public static CategoriesDataManager getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * The listener is on the whole Realm, so it fires after a commit to any table, not only
     * categories. Each call adds one more listener, and none is removed here.
     */
    public void addCategoriesDataChangeListener(final SimpleCompletionBlock completionBlock ) {
        Realm realm = Realm.getDefaultInstance();
        realm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                if (completionBlock != null)
                    completionBlock.onComplete();
            }
        });

    }

    public long getCategoriesExceptSCCount() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("isShowcase", false).count();
    }

    public long getCategoriesCount() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).count();
    }

    @Nullable
    public CategoryObject getShowcase() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("isShowcase", true).findFirst();
    }

    /**
     * An id that matches no row gives false.
     */
    public boolean isShowcase(String categoryId) {
        Realm realm = Realm.getDefaultInstance();
        CategoryObject cat = realm.where(CategoryObject.class).equalTo("id", categoryId).findFirst();
        return cat != null ? cat.isShowcase() : false;
    }

    @NonNull
    public RealmResults<CategoryObject> getCategories() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).findAllSorted("order");
    }

    @NonNull
    public RealmResults<CategoryObject> getCategoriesNotSync() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("sync", false).findAllSorted("order");
    }

    @NonNull
    public RealmResults<CategoryObject> getCategoriesExceptSC() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("isShowcase", false).findAllSorted("order");
    }

    /**
     * Descending on the boolean puts visible rows (true) before hidden ones; within each group
     * rows run by ascending order.
     */
    @NonNull
    public RealmResults<CategoryObject> getCategoriesExceptSCVisibleFirst() {
        Realm realm = Realm.getDefaultInstance();
        String[] categorySort = {"visible", "order"};
        Sort[] sort = {Sort.DESCENDING, Sort.ASCENDING};
        return realm.where(CategoryObject.class).equalTo("isShowcase", false).findAllSorted(categorySort, sort);
    }

    /**
     * Declared as List, but the value is the same live RealmResults that the query returns.
     */
    @NonNull
    public List<CategoryObject> getVisibleExceptSCCategories() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("visible", true).equalTo("isShowcase", false).findAllSorted("order");
    }

    @NonNull
    public List<CategoryObject> getVisibleCategories() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("visible", true).findAllSorted("order");
    }


    @NonNull
    public RealmResults<CategoryObject> getVisibleCategoriesRealm() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("visible", true).findAllSorted("order");
    }

    /**
     * A second call overwrites the kept results, so only the last action's results stay strongly
     * held. The action runs whenever the set of visible rows or their fields change.
     */
    @NonNull
    public void setOnCategoryCountChangeListener(Action0 action) {
        Realm realm = Realm.getDefaultInstance();
        visibleCategoriesListened = realm.where(CategoryObject.class).equalTo("visible", true).findAll();
        visibleCategoriesListened.addChangeListener(element -> action.call());
    }

    public long getVisibleCategoriesCount() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("visible", true).count();
    }

    public long getVisibleCategoriesExceptSCCount() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(CategoryObject.class).equalTo("visible", true).equalTo("isShowcase", false).count();
    }

    /**
     * Null or empty ids return null without querying.
     */
    @Nullable
    public CategoryObject getCategory(String categoryId) {
        if (categoryId != null && !categoryId.isEmpty()) {
            Realm realm = Realm.getDefaultInstance();
            return realm.where(CategoryObject.class).equalTo("id", categoryId).findFirst();
        } else {
            return null;
        }
    }

    /**
     * Item moves follow this sequence: beginItemMove opens a write transaction if none is open,
     * itemMove calls setters that need that transaction, and commitItemMove commits it and closes
     * the instance.
     */
    public void beginItemMove() {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
    }

    public void commitItemMove() {
        Realm realm = Realm.getDefaultInstance();
        if (realm.isInTransaction()) realm.commitTransaction();
        // The close gives back one reference to this thread's Realm instance, which Realm counts.
        if (!realm.isClosed()) realm.close();
    }

    /**
     * Swaps the two order values. For example, catFrom at 3 and catTo at 5 become 5 and 3. Both
     * rows are marked unsynced. Needs the transaction from beginItemMove.
     */
    public void itemMove(CategoryObject catFrom, CategoryObject catTo) {
        int order = catTo.getOrder();
        catTo.setOrder(catFrom.getOrder());
        catFrom.setOrder(order);
        catTo.setSync(false);
        catFrom.setSync(false);
    }

    public void changeVisibleAndPosition(String id, boolean vis) {
        executeTransaction(realm -> {
            // Получить соответственно изменяемую и последнюю в списке категорию
            CategoryObject cat = realm.where(CategoryObject.class).equalTo("id", id).findFirst();
            // Visible rows come before hidden ones in order. A row being shown goes right after
            // the last visible row; if no row is visible, it goes just before the lowest hidden
            // order.
            if (vis) {
                RealmResults<CategoryObject> list = realm.where(CategoryObject.class).equalTo("visible", true).findAllSorted("order");
                CategoryObject lastVisibleCategory = list.isEmpty() ? null : list.last();
                if (lastVisibleCategory != null) {
                    cat.setOrder(lastVisibleCategory.getOrder() + 1);
                } else {
                    // With no visible rows, the lowest hidden row may be cat itself. Cat then gets
                    // one less than its own order, and the shift below raises the rest.
                    CategoryObject firstNotVisibleCategory = realm.where(CategoryObject.class).equalTo("visible", false).findAllSorted("order").first();
                    cat.setOrder(firstNotVisibleCategory.getOrder() - 1);
                }
                cat.setVisible(true);
                cat.setSync(false);
                // This query runs after cat is made visible, so cat is not in the list, and every
                // hidden row moves up by one. Example: visible 1,2,3 and hidden 4,5; showing the
                // row at 5 gives it 4, and the other hidden row goes from 4 to 5.
                List<CategoryObject> listNotVisible = realm.where(CategoryObject.class).equalTo("visible", false).findAllSorted("order");
                for (CategoryObject catObj : listNotVisible) {
                    catObj.setOrder(catObj.getOrder() + 1);
                    catObj.setSync(false);
                }
            } else {
                // Example: visible 1,2,3 and hidden 4,5; hiding the row at 2 gives it 3 (first
                // hidden 4 minus 1), then the remaining visible rows 1 and 3 drop to 0 and 2.
                RealmResults<CategoryObject> list = realm.where(CategoryObject.class).equalTo("visible", false).findAllSorted("order");
                CategoryObject firstNotVisibleCategory = list.isEmpty() ? null : list.first();
                if (firstNotVisibleCategory != null) {
                    cat.setOrder(firstNotVisibleCategory.getOrder() - 1);
                } else {
                    // With no hidden rows, this list still contains cat, because it is only set
                    // hidden below.
                    CategoryObject lastVisibleCategory = realm.where(CategoryObject.class).equalTo("visible", true).findAllSorted("order").last();
                    cat.setOrder(lastVisibleCategory.getOrder() + 1);
                }
                cat.setVisible(false);
                cat.setSync(false);
                // Cat is already hidden at this point, so only the other visible rows move down by
                // one.
                List<CategoryObject> listVisible = realm.where(CategoryObject.class).equalTo("visible", true).findAllSorted("order");
                for (CategoryObject catObj : listVisible) {
                    catObj.setOrder(catObj.getOrder() - 1);
                    catObj.setSync(false);
                }
            }
        });
    }

    /**
     * Only the first showcase row is changed; if there is none, nothing changes.
     */
    public void changeVisibleShowcase(boolean vis) {
        executeTransaction(realm -> {
            CategoryObject cat = realm.where(CategoryObject.class).equalTo("isShowcase", true).findFirst();
            if (cat != null) {
                cat.setVisible(vis);
                cat.setSync(false);
            }
        });
    }

    /**
     * The matched row gets order 1 and becomes visible. Every other non-showcase row whose city
     * differs takes orders 2, 3, … in its current order and is hidden. Example: A(5, match), B(1),
     * C(3) become A 1, B 2, C 3. Showcase rows and rows whose city equals currentCity exactly are
     * left unchanged.
     */
    public void correctCategoriesWithCity(String currentCity) {
        MyLog.d(TAG, "correctCategoriesWithCity: ");
        executeTransaction(realm -> {
            // The row is matched here by substring of city; below it is excluded by its id, and
            // rows whose city is exactly this one by equality.
            CategoryObject categoryForCurrentCity = realm.where(CategoryObject.class).contains("city", currentCity).findFirst();
            if (categoryForCurrentCity != null) {
                MyLog.d(TAG, "city != null: --- " + categoryForCurrentCity.getCity());
                RealmResults<CategoryObject> otherCategories = realm.where(CategoryObject.class)
                        .notEqualTo("city", currentCity)
                        .notEqualTo("id", categoryForCurrentCity.getId())
                        .notEqualTo("isShowcase", true)
                        .findAllSorted("order", Sort.ASCENDING);
                categoryForCurrentCity.setOrder(1);
                categoryForCurrentCity.setVisible(true);
                categoryForCurrentCity.setSync(false);
                for (int i = 0; i < otherCategories.size(); i++) {
                    CategoryObject catObj = otherCategories.get(i);
                    catObj.setOrder(i + 2);
                    catObj.setVisible(false);
                    catObj.setSync(false);
                }
            }
        });

    }

    /**
     * With no unsynced rows, emits false and completes without a request. Because AsyncSubject
     * replays only its last value on completion, late subscribers still get the result.
     */
    public Observable<Boolean> updServer() {
        AsyncSubject<Boolean> complete = AsyncSubject.create();
        CategorySenderPojo categoryForChangePosition = CategorySenderPojo.create(getCategoriesNotSync());
        if (!categoryForChangePosition.categories.isEmpty()) {
            ServerCommunicator.getInstance().reorderCategotys(categoryForChangePosition, object -> serverSuccessful(categoryForChangePosition, object, complete));
        } else {
            complete.onNext(false);
            complete.onCompleted();
        }
        return complete.asObservable();
    }

    /**
     * A null response or one carrying an error emits false, and every row keeps sync false.
     * Unsynced rows are read again at response time, not reused from the request.
     */
    private void serverSuccessful(CategorySenderPojo sent, ServerResponse object, AsyncSubject<Boolean> complete) {
        if (object != null && object.error == null) {
            // Only rows still as they were sent are marked synced. Rows first changed, or changed
            // again, while the request was out keep sync false, so the next request sends them.
            List<CategoryObject> updObjects = getCategoriesNotSync();
            executeTransaction(realm -> {
                for (CategoryObject obj : updObjects) {
                    for (CategoryPojo cat : sent.categories) {
                        if (TextUtils.equals(cat.getId(), obj.getId()) && cat.getOrder() == obj.getOrder() && cat.isVisible() == obj.isVisible())
                            obj.setSync(true);
                    }
                }
                // Emits true even if no row matched what was sent.
                complete.onNext(true);
                complete.onCompleted();
            });
        } else {
            complete.onNext(false);
            complete.onCompleted();
        }
    }

    public void addChangeId(@NonNull String categoryId) {
        changeFragmentCategoryIds.add(categoryId);
    }

    /**
     * Scans the set for a match, removes it and stops. The break right after remove keeps the
     * for-each from advancing on a set that was modified during iteration, which would throw
     * ConcurrentModificationException.
     */
    public boolean toChange(@NonNull String categoryId) {
        boolean isExist = false;
        for (String s : changeFragmentCategoryIds) {
            if (s.equals(categoryId)) {
                changeFragmentCategoryIds.remove(s);
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public void setNotifyChangeShowcase(SimpleCompletionBlock notifyChangeShowcase) {
        this.notifyChangeShowcase = notifyChangeShowcase;
    }

    public void callNotifyChangeShowcase() {
        if (notifyChangeShowcase != null)
            notifyChangeShowcase.onComplete();
    }

    private static class SingletonHolder {
        public static final CategoriesDataManager HOLDER_INSTANCE = new CategoriesDataManager();
    }
}
