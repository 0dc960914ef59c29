// Part of the stand-in for Realm Java (the native Realm library runs only on devices): the in-memory
// object store behind one RealmConfiguration, shared by every Realm instance and thread of the process.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

/**
 * Stored objects are the model instances themselves, kept per class in insertion order. One write
 * transaction at a time holds {@link #writeLock}; {@link #version} changes with every write, so
 * RealmResults know when to evaluate their query again.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final Set<Realm> openRealms = new CopyOnWriteArraySet<>();
    final List<RealmResults<?>> listenedResults = new CopyOnWriteArrayList<>();
    volatile long version;

    private final Object lock = new Object();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    static synchronized RealmStore get(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    // ---- model classes, read by reflection ----

    static final class Model {
        final Constructor<?> constructor;
        final Map<String, Field> fields = new LinkedHashMap<>();
        Field primaryKey;

        Model(Class<?> cls) {
            try {
                constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(cls.getName() + " needs a no-arg constructor", e);
            }
            for (Class<?> c = cls; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Only static, transient and synthetic fields are passed over here, so a field
                    // marked with Realm's @Ignore is still copied and compared. Realm leaves such
                    // fields out of the schema.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fields.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f;
                }
            }
        }

        Field field(String name) {
            Field f = fields.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + constructor.getDeclaringClass().getSimpleName() + "'.");
            }
            return f;
        }

        RealmObject newInstance() {
            try {
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Model model(Class<?> cls) {
        Model m = MODELS.get(cls);
        if (m == null) {
            m = new Model(cls);
            MODELS.put(cls, m);
        }
        return m;
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- table access ----

    @SuppressWarnings("unchecked")
    <E> List<E> all(Class<E> cls) {
        synchronized (lock) {
            List<RealmObject> t = tables.get(cls);
            return t == null ? new ArrayList<>() : new ArrayList<>((List<E>) t);
        }
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void remove(RealmObject o) {
        synchronized (lock) {
            List<RealmObject> t = tables.get(o.getClass());
            if (t != null) {
                for (int i = 0; i < t.size(); i++) {
                    if (t.get(i) == o) {
                        t.remove(i);
                        break;
                    }
                }
            }
            o.deleted = true;
            version++;
        }
    }

    void clear() {
        synchronized (lock) {
            for (List<RealmObject> t : tables.values()) {
                for (RealmObject o : t) o.deleted = true;
            }
            tables.clear();
            version++;
        }
    }

    private RealmObject findByPrimaryKey(Class<?> cls, Field pk, Object key) {
        synchronized (lock) {
            List<RealmObject> t = tables.get(cls);
            if (t != null) {
                for (RealmObject o : t) {
                    Object v = read(pk, o);
                    if (v == null ? key == null : v.equals(key)) return o;
                }
            }
            return null;
        }
    }

    // ---- copying in and out ----

    /**
     * Stores a deep copy of obj (objects already stored here are kept as they are) and returns the
     * stored object. With update, an object with the same primary key gets the new field values in
     * place; without it, such an object makes this throw.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyIn(E obj, boolean update, Map<Object, Object> done) {
        if (obj.store == this && !obj.deleted) return obj;
        Object copied = done.get(obj);
        if (copied != null) return (E) copied;
        Model m = model(obj.getClass());
        RealmObject target = null;
        if (m.primaryKey != null) {
            Object key = read(m.primaryKey, obj);
            target = findByPrimaryKey(obj.getClass(), m.primaryKey, key);
            if (target != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .");
            }
        }
        boolean isNew = target == null;
        if (isNew) target = m.newInstance();
        done.put(obj, target);
        for (Field f : m.fields.values()) {
            Object value = read(f, obj);
            if (value instanceof RealmList) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) read(f, target);
                if (list == null || list.store != this) {
                    list = new RealmList<>();
                    list.store = this;
                }
                List<RealmObject> items = new ArrayList<>();
                for (Object item : (RealmList<?>) value) items.add(copyIn((RealmObject) item, update, done));
                list.replace(items);
                value = list;
            } else if (value instanceof RealmObject) {
                value = copyIn((RealmObject) value, update, done);
            } else {
                value = copyValue(value);
            }
            write(f, target, value);
        }
        if (isNew) {
            target.store = this;
            synchronized (lock) {
                List<RealmObject> t = tables.get(target.getClass());
                if (t == null) {
                    t = new ArrayList<>();
                    tables.put(target.getClass(), t);
                }
                t.add(target);
            }
        }
        version++;
        return (E) target;
    }

    /** A detached deep copy: nothing in it is stored. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copyOut(E obj, Map<Object, Object> done) {
        Object copied = done.get(obj);
        if (copied != null) return (E) copied;
        Model m = model(obj.getClass());
        RealmObject target = m.newInstance();
        done.put(obj, target);
        for (Field f : m.fields.values()) {
            Object value = read(f, obj);
            if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) list.add(copyOut((RealmObject) item, done));
                value = list;
            } else if (value instanceof RealmObject) {
                value = copyOut((RealmObject) value, done);
            } else {
                value = copyValue(value);
            }
            write(f, target, value);
        }
        return (E) target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof byte[]) return ((byte[]) value).clone();
        return value;
    }

    // ---- state of objects: change detection and rollback ----

    /** A RealmList field's value as it was: the list itself and its items. */
    private static final class ListState {
        final RealmList<?> list;
        final List<Object> items;

        ListState(RealmList<?> list) {
            this.list = list;
            this.items = new ArrayList<>(list);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListState && ((ListState) o).list == list && ((ListState) o).items.equals(items);
        }

        @Override
        public int hashCode() {
            return items.hashCode();
        }
    }

    /** Field values of o, comparable with equals to a later reading. */
    static List<Object> state(RealmObject o) {
        Model m = model(o.getClass());
        List<Object> values = new ArrayList<>(m.fields.size() + 1);
        values.add(o.deleted);
        for (Field f : m.fields.values()) {
            Object v = read(f, o);
            values.add(v instanceof RealmList ? new ListState((RealmList<?>) v) : v);
        }
        return values;
    }

    /** What a write transaction may change, taken when it begins. */
    static final class Snapshot {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final Map<RealmObject, List<Object>> states = new IdentityHashMap<>();
    }

    Snapshot snapshot() {
        Snapshot s = new Snapshot();
        synchronized (lock) {
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                s.tables.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (RealmObject o : e.getValue()) s.states.put(o, state(o));
            }
        }
        return s;
    }

    void rollback(Snapshot s) {
        synchronized (lock) {
            for (List<RealmObject> t : tables.values()) {
                for (RealmObject o : t) o.deleted = true;
            }
            tables.clear();
            for (Map.Entry<Class<?>, List<RealmObject>> e : s.tables.entrySet()) {
                tables.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            for (Map.Entry<RealmObject, List<Object>> e : s.states.entrySet()) {
                RealmObject o = e.getKey();
                List<Object> values = e.getValue();
                o.deleted = (Boolean) values.get(0);
                int i = 1;
                for (Field f : model(o.getClass()).fields.values()) {
                    Object v = values.get(i++);
                    if (v instanceof ListState) {
                        ListState ls = (ListState) v;
                        ls.list.replace(ls.items);
                        v = ls.list;
                    }
                    write(f, o, v);
                }
            }
            version++;
        }
    }

    // ---- notifications ----

    /** After a commit: Realm listeners always, RealmResults listeners when their results changed. */
    void notifyCommit() {
        // Every Realm and results listener runs on the main looper here, whichever thread added
        // it. Realm calls each listener on the looper thread where it was registered.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Realm realm : openRealms) realm.deliverChange();
            for (RealmResults<?> results : listenedResults) results.deliverChange();
        });
    }
}
