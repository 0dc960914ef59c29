// Stand-in for Realm Java's io.realm.RealmResults (the native Realm library runs only on devices).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Live results: every access sees the query's answer on the current store (evaluated again after
 * any write). Iterators walk a snapshot taken when they are made, as Realm's do.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmStore store;
    private final Supplier<List<E>> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> cache;
    private long cacheVersion;
    private List<Object> lastState;

    RealmResults(Realm realm, RealmStore store, Supplier<List<E>> query) {
        this.realm = realm;
        this.store = store;
        this.query = query;
    }

    private synchronized List<E> items() {
        if (store == null || store.writeLock.isLocked() || cache == null || cacheVersion != store.version) {
            long version = store == null ? 0 : store.version;
            cache = query.get();
            cacheVersion = version;
        }
        return cache;
    }

    @Override
    public E get(int location) {
        List<E> items = items();
        if (location < 0 || location >= items.size()) throw new ArrayIndexOutOfBoundsException(location);
        return items.get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(items()).iterator();
    }

    public E first() {
        List<E> list = items();
        if (list.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return list.get(0);
    }

    public E last() {
        List<E> list = items();
        if (list.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return list.get(list.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        List<E> list = new ArrayList<>(items());
        if (list.isEmpty()) return false;
        store.checkWrite();
        for (E e : list) {
            if (!e.deleted) store.remove(e);
        }
        return true;
    }

    /** False once the Realm instance that made these results is closed. */
    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    /**
     * Always true in this stub. Realm's results from an async query report false until the query
     * has run.
     */
    public boolean isLoaded() {
        return true;
    }

    /**
     * Realm throws IllegalStateException when a listener is added on a thread without a Looper.
     * This stub has no such check and takes the listener on any thread.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (store == null) return;
        if (listeners.isEmpty()) {
            lastState = state();
            store.listenedResults.add(this);
        }
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        listeners.remove(listener);
        if (listeners.isEmpty() && store != null) store.listenedResults.remove(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        if (store != null) store.listenedResults.remove(this);
    }

    /** Elements with their field values, to tell whether a commit changed these results. */
    private List<Object> state() {
        List<Object> state = new ArrayList<>();
        for (E e : items()) {
            state.add(e);
            state.add(RealmStore.state(e));
        }
        return state;
    }

    void deliverChange() {
        if (!isValid()) {
            store.listenedResults.remove(this);
            return;
        }
        List<Object> now = state();
        if (now.equals(lastState)) return;
        lastState = now;
        for (RealmChangeListener<RealmResults<E>> listener : listeners) listener.onChange(this);
    }
}
