// Stand-in for Realm Java's io.realm.Realm, 4.x API (the native Realm library runs only on devices):
// the app's database, kept in memory per configuration for the life of the process.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance per thread and configuration, counted: each getDefaultInstance takes a reference,
 * each close gives one back, and the last close closes it (cancelling an open transaction). A
 * write transaction holds the store's write lock, so writes from different threads take turns.
 */
public class Realm implements Closeable {

    static volatile String filesDir;
    private static volatile RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };

    final RealmStore store;
    private final String path;
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();
    private int references;
    private volatile boolean closed;
    private boolean inTransaction;
    private RealmStore.Snapshot snapshot;

    private Realm(RealmConfiguration configuration) {
        path = configuration.path;
        store = RealmStore.get(path);
    }

    /** Stores live under this context's files dir, so each new files dir starts empty. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        filesDir = context.getFilesDir().getAbsolutePath();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        Map<String, Realm> instances = INSTANCES.get();
        Realm realm = instances.get(configuration.path);
        if (realm == null) {
            realm = new Realm(configuration);
            instances.put(configuration.path, realm);
            realm.store.openRealms.add(realm);
        }
        realm.references++;
        return realm;
    }

    /** Empties the configuration's store. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        RealmStore.get(configuration.path).clear();
        return true;
    }

    // ---- queries ----

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, store, clazz, () -> store.all(clazz));
    }

    // ---- writes ----

    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite(object);
        return store.copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        return copyAll(objects, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite(object);
        return store.copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        return copyAll(objects, true);
    }

    public void insertOrUpdate(RealmObject object) {
        checkWrite(object);
        store.copyIn(object, true, new IdentityHashMap<>());
    }

    /** Detached deep copies, which no longer change the store. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        if (realmObjects == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        List<E> copies = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : realmObjects) copies.add(RealmStore.copyOut(object, done));
        return copies;
    }

    private <E extends RealmObject> List<E> copyAll(Iterable<E> objects, boolean update) {
        checkWrite(objects);
        List<E> stored = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : objects) {
            if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            stored.add(store.copyIn(object, update, done));
        }
        return stored;
    }

    private void checkWrite(Object object) {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
    }

    // ---- transactions ----

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        store.writeLock.lock();
        inTransaction = true;
        store.version++;
        snapshot = store.snapshot();
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Changes cannot be committed: not in a write transaction.");
        endTransaction();
        store.notifyCommit();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    private void endTransaction() {
        inTransaction = false;
        snapshot = null;
        store.version++;
        store.writeLock.unlock();
    }

    // ---- life cycle and listeners ----

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed || --references > 0) return;
        if (inTransaction) {
            store.rollback(snapshot);
            endTransaction();
        }
        closed = true;
        listeners.clear();
        store.openRealms.remove(this);
        Map<String, Realm> instances = INSTANCES.get();
        if (instances.get(path) == this) instances.remove(path);
    }

    /** Called on the main looper after every commit to this Realm's store. */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        checkOpen();
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        checkOpen();
        listeners.remove(listener);
    }

    void deliverChange() {
        if (closed) return;
        for (RealmChangeListener<Realm> listener : listeners) listener.onChange(this);
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
