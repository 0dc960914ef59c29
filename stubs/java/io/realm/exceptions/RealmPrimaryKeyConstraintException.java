// Stand-in for Realm Java's io.realm.exceptions.RealmPrimaryKeyConstraintException.
package io.realm.exceptions;

/**
 * Thrown when an object is copied into the Realm with a primary key value that is already stored.
 */
public final class RealmPrimaryKeyConstraintException extends RuntimeException {

    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
