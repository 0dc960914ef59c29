// Stand-in for Realm Java's io.realm.RealmObject (the native Realm library runs only on devices).
package io.realm;

/**
 * Base of the stored model classes. An object is managed once it is in a store (it came back from
 * copyToRealm or a query); its setters then change the stored data.
 */
public abstract class RealmObject {

    transient RealmStore store;
    transient boolean deleted;

    /** Unmanaged objects are always valid; managed ones until they are deleted. */
    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final boolean isLoaded() {
        return true;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        store.checkWrite();
        store.remove(this);
    }
}
