// Stand-in for Realm Java's io.realm.RealmConfiguration (the native Realm library runs only on devices).
package io.realm;

/**
 * Names one in-memory store: the files dir given to Realm.init plus the Realm's file name.
 */
public class RealmConfiguration {

    static final String DEFAULT_NAME = "default.realm";

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {

        private final String dir;

        public Builder() {
            dir = Realm.filesDir;
            if (dir == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(dir + "/" + DEFAULT_NAME);
        }
    }
}
