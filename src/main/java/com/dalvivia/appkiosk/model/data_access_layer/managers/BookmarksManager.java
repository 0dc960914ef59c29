/*
 * Keeps bookmarks in the default Realm and mirrors changes to the server through
 * ServerCommunicator, and all callers share one lazily created instance. Local edits are written
 * first with sync false and an action of insert or delete. Deletes are soft, so the list, count,
 * lookup and existence reads skip records whose action is delete. Pending inserts go out through
 * createBookmarkServer and pending deletes through deleteBookmarksServer, which mark or remove the
 * records once the server confirms. sync first migrates any legacy database, then replaces all
 * local records with the server's list.
 */
package com.dalvivia.appkiosk.model.data_access_layer.managers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.model.data_access_layer.BookmarkObject;
import com.dalvivia.appkiosk.model.data_access_layer.helpers.ConservatorBookmark;
import com.dalvivia.appkiosk.model.migrators.BookmarksDBMigrator;
import com.dalvivia.appkiosk.model.network.ServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.BookmarkPojo;
import com.dalvivia.appkiosk.model.network.pojo.DeletedBookmarksPojo;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class BookmarksManager extends RealmHelper {

    private static final String TAG = "BookmarksManager";

    private BookmarksManager() {
    }

    /**
     * Get the only existing instance of the BookmarksManager
     *
     * @return the instance of BookmarksManager
     */
    public static BookmarksManager getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Sync bookmarks with the server
     */
    public void sync() {
        // The server list is fetched only after the legacy migration finishes, or at once when
        // there was nothing to migrate, so migrated bookmarks reach the server before the local
        // copy is replaced.
        migrateDb(this::syncServerBookmarks);
    }

    /**
     * Migrate the old bookmarks database to realm and send its bookmarks to the server
     */
    private void migrateDb(SimpleCompletionBlock completionBlock) {
        BookmarksDBMigrator migrator = new BookmarksDBMigrator();
        migrator.upgradeToRealm(Newsstand.applicationContext, objects -> {
            // A null or empty result means there is nothing old to upload, so the completion runs
            // directly.
            if (objects == null || objects.isEmpty()) {
                if (completionBlock != null) completionBlock.onComplete();
            } else sendUserDataToServer(objects, completionBlock);
        });
    }

    /**
     * listener for changes of the realm db
     * listener will be notified whenever the data set is changed, until it is given to
     * removeBookmarkChangeListener.
     */
    public RealmChangeListener<Realm> addBookmarkChangeListener(SimpleCompletionBlock completionBlock) {
        // Fires on any change to the default Realm, not only on bookmark changes.
        RealmChangeListener<Realm> listener = element -> {
            if (completionBlock != null) {
                completionBlock.onComplete();
            }
        };
        // This Realm reference is not closed here; removeBookmarkChangeListener releases it.
        Realm.getDefaultInstance().addChangeListener(listener);
        return listener;
    }

    /**
     * Removes a listener that addBookmarkChangeListener returned and gives back the Realm reference
     * it took.
     */
    public void removeBookmarkChangeListener(RealmChangeListener<Realm> listener) {
        Realm realm = Realm.getDefaultInstance();
        realm.removeChangeListener(listener);
        // Realm instances are reference counted per thread, so the two closes release the
        // reference opened just above and the one addBookmarkChangeListener left open; both
        // methods must run on the same thread for the listener and the counts to match.
        realm.close();
        realm.close();
    }

    /**
     * Add new bookmark at the end and send to the server.
     */
    public void addNewBookmark(String id, String name, String title, String url, String sourceSiteId) {
        // maxOrder skips soft-deleted records, so with live orders 1, 2 and 5 the new bookmark
        // gets 6, and the first bookmark in an empty store gets 1.
        addNewBookmark(id, name, title, url, sourceSiteId, (int) maxOrder() + 1);
    }

    /**
     * Add new bookmark and send to the server.
     */
    public void addNewBookmark(String id, String name, String title, String url, String sourceSiteId, int order) {
        // The object is filled in and copied inside the transaction; copyToRealm stores a managed
        // copy while this instance stays unmanaged, which lets toPojo read it after the
        // transaction ends.
        final BookmarkObject bookmarkObject = new BookmarkObject();
        executeTransaction(realm -> {
            bookmarkObject.setUrl(url);
            bookmarkObject.setSource(name);
            bookmarkObject.setTitle(title);
            bookmarkObject.setSourceSiteId(sourceSiteId);
            bookmarkObject.setOrder(order);
            bookmarkObject.setId(id);
            bookmarkObject.setSync(false);
            bookmarkObject.setAction("insert");
            realm.copyToRealm(bookmarkObject);
        });
        // The request starts inside createBookmarkServer itself, so it is sent even though the
        // returned Observable is not subscribed; on failure the record keeps sync false and action
        // insert, and allCreateBookmarks resends it.
        createBookmarkServer(BookmarkObject.toPojo(bookmarkObject));
    }

    /**
     * Add new bookmark and send to the server.
     */
    public void addNewBookmark(String id, String name, String title, String url, String categoryId, String pictureUrl) {
        // Same flow as the overload above, but stores a category id and picture url instead of a
        // source site id, and sets no order.
        final BookmarkObject bookmarkObject = new BookmarkObject();
        executeTransaction(realm -> {
            bookmarkObject.setUrl(url);
            bookmarkObject.setSource(name);
            bookmarkObject.setTitle(title);
            bookmarkObject.setCategoryId(categoryId);
            bookmarkObject.setId(id);
            bookmarkObject.setSync(false);
            bookmarkObject.setAction("insert");
            bookmarkObject.setPictureUrl(pictureUrl);
            realm.copyToRealm(bookmarkObject);
        });
        createBookmarkServer(BookmarkObject.toPojo(bookmarkObject));
    }

    /**
     * Send all inserted bookmarks not synced yet to the server
     */
    public List<Observable<Boolean>> allCreateBookmarks() {
        List<Observable<Boolean>> observables = new ArrayList<>();
        // Pending records of both actions come back, and only inserts are sent here. A bookmark
        // deleted before its insert was confirmed now has action delete, so it is skipped.
        List<BookmarkObject> bkms = getInstance().getBookmarksNotSync();
        for (BookmarkObject bkm : bkms) {
            if (TextUtils.equals(bkm.getAction(), "insert")) {
                // Each call starts its request immediately; the list only lets the caller wait on
                // the results.
                observables.add(getInstance().createBookmarkServer(BookmarkObject.toPojo(bkm)));
            }
        }
        return observables;
    }

    /**
     * Create a bookmark in the server side
     */
    private Observable<Boolean> createBookmarkServer(BookmarkPojo bookmarkPojo) {
        // An AsyncSubject replays its last value to anyone who subscribes after completion, so
        // callers get the true or false outcome even when the server answers first.
        final AsyncSubject<Boolean> complete = AsyncSubject.create();
        ServerCommunicator.getInstance().createBookmark(bookmarkPojo, object -> {
            if (object != null && object.error == null) {
                executeTransaction(realm -> {
                    // The lookup skips soft-deleted records, so a bookmark deleted while the
                    // request was in flight is left with the sync false its delete gave it.
                    BookmarkObject bookmark = getBookmark(bookmarkPojo.getId());
                    if (bookmark != null)
                        bookmark.setSync(true);
                });
                complete.onNext(true);
                complete.onCompleted();
            } else {
                // Failure leaves the record unsynced, so a later allCreateBookmarks call resends
                // it.
                complete.onNext(false);
                complete.onCompleted();
            }
        });
        return complete.asObservable();
    }

    /**
     * Send delete commands to server
     */
    public Observable<Boolean> deleteBookmarksServer() {
        final AsyncSubject<Boolean> complete = AsyncSubject.create();
        List<BookmarkObject> bookmarks = getBookmarksDelNotSync();
        // With nothing pending, no request is made and false is emitted, the same value a failed
        // request gives.
        if (!bookmarks.isEmpty()) {
            // The id list is fixed here, and the confirmation below checks ids against it.
            final DeletedBookmarksPojo deleted = DeletedBookmarksPojo.create(bookmarks);
            ServerCommunicator.getInstance().deleteBookmarks(deleted, object -> {
                if (object != null && object.error == null) {
                    executeTransaction(realm -> {
                        // Queried again on confirmation, and only the pending deletes the request
                        // named are removed; ones marked after it was built wait for the next one.
                        List<BookmarkObject> bkms = getBookmarksDelNotSync();
                        for (BookmarkObject bkm : bkms) {
                            if (!deleted.bookmark_ids.contains(bkm.getId()))
                                continue;
                            bkm.setSync(true);
                            // Apart from syncServerBookmarks, this is the only place bookmark
                            // records are removed from the store.
                            bkm.deleteFromRealm();
                        }
                    });
                    complete.onNext(true);
                    complete.onCompleted();
                } else {
                    complete.onNext(false);
                    complete.onCompleted();
                }
            });
        } else {
            complete.onNext(false);
            complete.onCompleted();
        }
        return complete.asObservable();
    }

    /**
     * Mark a bookmark as delete in the realm database
     */
    public void deleteBookmarksByUrl(String url) {
        // Only the first live record with this url is marked, so duplicates need one call each;
        // the record stays stored until deleteBookmarksServer is confirmed.
        executeTransaction(realm -> {
            BookmarkObject object = realm.where(BookmarkObject.class)
                    .notEqualTo("action", "delete")
                    .equalTo("url", url).findFirst();
            if (object != null) {
                object.setSync(false);
                object.setAction("delete");
            }
        });
    }

    public void updateBookmarksSourceSiteId(BookmarkObject bookmarkObject, String id) {
        // This only persists when bookmarkObject is a managed record of the default Realm; an
        // unmanaged object just changes in memory.
        executeTransaction(realm -> bookmarkObject.setSourceSiteId(id));
    }

    @Deprecated
    public void deleteBookmarksByPosition(long position) {
        // Position here is the stored order value, not an index in the sorted list.
        executeTransaction(realm -> {
            BookmarkObject object = realm.where(BookmarkObject.class)
                    .notEqualTo("action", "delete")
                    .equalTo("order", position).findFirst();
            if (object != null) {
                object.setSync(false);
                object.setAction("delete");
            }
        });
    }

    public long maxOrder() {
        // Stays zero when no live bookmark exists, which makes the next new order 1.
        long order = 0;
        RealmResults<BookmarkObject> realmResults = Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .notEqualTo("action", "delete")
                .findAllSorted("order", Sort.DESCENDING);
        if (!realmResults.isEmpty()) {
            BookmarkObject bookmarkObject = realmResults.first();
            if (bookmarkObject != null) {
                order = bookmarkObject.getOrder();
            }
        }
        return order;
    }

    /**
     * Get realm bookmark based on position
     *
     * @param position of bookmark
     */
    @Deprecated
    @Nullable
    public BookmarkObject get(int position) {
        // Matches on the order field, so where deletions have left gaps a position can return
        // null.
        return Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .notEqualTo("action", "delete")
                .equalTo("order", position)
                .findFirst();
    }

    /**
     * Change order of the bookmarks on device
     */
    @Deprecated
    public void changeBookmarkOrder(long fromPos, long toPos, long fromIdOrder, long toIdOrder) {
        // Both records are found before either order changes, so the second lookup still sees the
        // old values. With fromIdOrder 3, toIdOrder 7, fromPos 3 and toPos 7 the two bookmarks
        // swap orders; if either one is missing, nothing changes.
        executeTransaction(realm -> {
            BookmarkObject toBookmark = realm.where(BookmarkObject.class).notEqualTo("action", "delete").equalTo("order", toIdOrder).findFirst();
            BookmarkObject fromBookmark = realm.where(BookmarkObject.class).notEqualTo("action", "delete").equalTo("order", fromIdOrder).findFirst();

            if (toBookmark != null && fromBookmark != null) {
                toBookmark.setOrder((int) fromPos);
                fromBookmark.setOrder((int) toPos);
            }
        });
    }

    /**
     * Mark bookmark as deleted
     */
    public void deleteBookmark(String bookmarkObjectId) {
        executeTransaction(realm -> {
            // Soft delete: the record is hidden from normal reads and queued for
            // deleteBookmarksServer.
            BookmarkObject object = realm.where(BookmarkObject.class).notEqualTo("action", "delete").equalTo("id", bookmarkObjectId).findFirst();
            if (object != null) {
                object.setSync(false);
                object.setAction("delete");
            }
        });
    }

    /**
     * Mark all bookmark as deleted
     */
    public void deleteAllBookmarks() {
        executeTransaction(realm -> {
            // Every record is marked, including ones already deleted, so each becomes a pending
            // delete with sync false.
            RealmResults<BookmarkObject> all = realm.where(BookmarkObject.class).findAll();
            for (BookmarkObject bkmark : all) {
                bkmark.setSync(false);
                bkmark.setAction("delete");
            }
        });
    }

    /**
     * Get all bookmarks not marked as deleted
     */
    @NonNull
    public RealmResults<BookmarkObject> getBookmarks() {
        // The results are sorted ascending by order and are live, so they follow later writes.
        return Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .notEqualTo("action", "delete")
                .findAllSorted("order");
    }

    /**
     * Get all bookmarks not sync with the server yet
     */
    @NonNull
    public RealmResults<BookmarkObject> getBookmarksNotSync() {
        // Returns pending inserts and pending deletes alike.
        return Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .equalTo("sync", false)
                .findAllSorted("order");
    }

    /**
     * Get all delete bookmarks not sync with the server yet
     */
    @NonNull
    public RealmResults<BookmarkObject> getBookmarksDelNotSync() {
        // This is the set that deleteBookmarksServer sends and later removes.
        return Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .equalTo("sync", false)
                .equalTo("action", "delete")
                .findAllSorted("order");
    }

    /**
     * Get current bookmarks size
     */
    public long getBookmarksCount() {
        return Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .notEqualTo("action", "delete")
                .count();
    }

    /**
     * Migrate local bookmarks to the server
     */
    private void sendUserDataToServer(List<BookmarkPojo> objects, SimpleCompletionBlock completionBlock) {
        // The completion runs whatever the server answers, so sync goes on to fetch the server
        // list even if the upload failed.
        ServerCommunicator.getInstance().migrateBookmarks(objects, object -> {
            if (completionBlock != null) completionBlock.onComplete();
        });
    }

    /**
     * Get bookmark based on the id
     */
    @Nullable
    public BookmarkObject getBookmark(String bookmarkId) {
        return Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .notEqualTo("action", "delete")
                .equalTo("id", bookmarkId)
                .findFirst();
    }

    /**
     * Replace local bookmarks with the ones from the server side
     */
    private void syncServerBookmarks() {
        // A null response or a missing list leaves local data as it is; an empty list clears all
        // local bookmarks.
        ServerCommunicator.getInstance().getBookmarks(object -> {
            List<BookmarkObject> objects = new ArrayList<>();
            if (object != null && object.objects != null) {
                for (BookmarkPojo bookmarkPojo : object.objects) {
                    objects.add(BookmarkObject.fromPojo(bookmarkPojo));
                }
                executeTransaction(realm -> {
                    // Every local record is dropped, pending inserts and deletes included, and the
                    // server copies replace them in the same transaction.
                    realm.where(BookmarkObject.class).findAll().deleteAllFromRealm();
                    realm.copyToRealm(objects);
                });
            }
        });
    }

    public boolean bookmarkExists(String url) {
        // Soft-deleted records do not count, so a url can be added again right after it is
        // deleted.
        BookmarkObject object = Realm.getDefaultInstance()
                .where(BookmarkObject.class)
                .notEqualTo("action", "delete")
                .equalTo("url", url)
                .findFirst();
        return object != null;
    }

    public void restoreBookmark(@NonNull ConservatorBookmark conservator) {
        executeTransaction(realm -> {
            // Searches regardless of action, so a record marked deleted is found. It gets back the
            // sync flag and action it had, so an insert not yet sent is still sent.
            BookmarkObject bkm = Realm.getDefaultInstance()
                    .where(BookmarkObject.class)
                    .equalTo("id", conservator.getId())
                    .findFirst();
            // If the record is already gone, for example removed after a confirmed delete, nothing
            // is restored.
            if (bkm != null) {
                bkm.setSync(conservator.isSync());
                bkm.setAction(conservator.getAction());
            }
        });
    }

    /**
     * This class is loaded, and the instance built, on the first getInstance call, and class
     * initialisation makes that happen only once.
     */
    private static class SingletonHolder {
        public static final BookmarksManager HOLDER_INSTANCE = new BookmarksManager();
    }
}
