// Stand-in for Realm Java's io.realm.RealmChangeListener.
package io.realm;

/**
 * Called on the main looper after a committed write: for a Realm after every commit, for
 * RealmResults when the commit changed them.
 */
public interface RealmChangeListener<T> {

    void onChange(T element);
}
