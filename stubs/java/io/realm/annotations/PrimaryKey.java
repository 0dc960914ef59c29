// Stand-in for Realm Java's io.realm.annotations.PrimaryKey (the native Realm library runs only on devices).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field whose value identifies one stored object of its class: copyToRealmOrUpdate and
 * insertOrUpdate replace the object with the same value, copyToRealm refuses a second one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
