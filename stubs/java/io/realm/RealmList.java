// Stand-in for Realm Java's io.realm.RealmList (the native Realm library runs only on devices).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A list of model objects. Unmanaged it is a plain list; the copy made by copyToRealm is managed:
 * changing it needs a write transaction, and unmanaged objects added to it are stored first.
 */
public class RealmList<E extends RealmObject> extends AbstractList<E> {

    transient RealmStore store;
    private final List<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, managed(object));
        modCount++;
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, managed(object));
    }

    @Override
    public E remove(int location) {
        if (store != null) store.checkWrite();
        modCount++;
        return items.remove(location);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(null, store, null, () -> new ArrayList<>(items));
    }

    /** The items sorted ascending by fieldName, as live results of this list. */
    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(null, store, () -> RealmQuery.sorted(new ArrayList<>(items),
                new String[]{fieldName}, new Sort[]{Sort.ASCENDING}));
    }

    private E managed(E object) {
        if (object == null) throw new IllegalArgumentException("RealmList does not accept null values.");
        if (store == null) return object;
        store.checkWrite();
        boolean update = RealmStore.model(object.getClass()).primaryKey != null;
        return store.copyIn(object, update, new IdentityHashMap<>());
    }

    /** Sets the items without any check (copying into the store, rolling back). */
    @SuppressWarnings("unchecked")
    void replace(List<?> newItems) {
        items.clear();
        items.addAll((List<E>) newItems);
        modCount++;
    }
}
