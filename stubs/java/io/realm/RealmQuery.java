// Stand-in for Realm Java's io.realm.RealmQuery (the native Realm library runs only on devices).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions on field values, read by reflection from the model's declared fields. Conditions are
 * joined by AND; or() starts a new group, and AND binds tighter than OR, as in Realm:
 * a.b.or().c matches (a AND b) OR c.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final RealmStore store;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final List<List<Predicate<E>>> groups = new ArrayList<>();

    RealmQuery(Realm realm, RealmStore store, Class<E> clazz, Supplier<List<E>> source) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return add(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        String needle = value == null ? "" : value;
        return add(fieldName, v -> v != null && v.toString().contains(needle));
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> v instanceof String ? !((String) v).isEmpty()
                : v instanceof List ? !((List<?>) v).isEmpty() : v != null);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        return results(null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return results(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        return results(fieldNames.clone(), sortOrders.clone());
    }

    /** The first match in store order, or null. */
    public E findFirst() {
        // findFirst, count and max do not make the open check that results() makes, so they do not
        // throw for a closed Realm in this stub. Realm throws IllegalStateException there.
        List<E> found = evaluate(copyGroups());
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return evaluate(copyGroups()).size();
    }

    /** Long for integer fields, Double for floating point ones; null when nothing matches. */
    public Number max(String fieldName) {
        // Values that are not Numbers are skipped, so a String or boolean field gives null in this
        // stub. Realm throws IllegalArgumentException for a field that is not numeric.
        Number max = null;
        for (E e : evaluate(copyGroups())) {
            Object v = RealmStore.read(field(e, fieldName), e);
            if (v instanceof Number && (max == null || compare(v, max) > 0)) max = (Number) v;
        }
        if (max == null) return null;
        return max instanceof Double || max instanceof Float ? (Number) max.doubleValue() : (Number) max.longValue();
    }

    // ---- evaluation ----

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        // Field names are checked only when the class is known. Queries from RealmList.where pass
        // no class, so their field names go unchecked when the condition is added. Realm validates
        // the field name at that point.
        if (clazz != null) RealmStore.model(clazz).field(fieldName);
        groups.get(groups.size() - 1).add(e -> test.test(RealmStore.read(field(e, fieldName), e)));
        return this;
    }

    private static Field field(Object element, String fieldName) {
        return RealmStore.model(element.getClass()).field(fieldName);
    }

    private List<List<Predicate<E>>> copyGroups() {
        List<List<Predicate<E>>> copy = new ArrayList<>();
        for (List<Predicate<E>> g : groups) copy.add(new ArrayList<>(g));
        return copy;
    }

    private RealmResults<E> results(String[] fieldNames, Sort[] sortOrders) {
        if (realm != null) realm.checkOpen();
        List<List<Predicate<E>>> conditions = copyGroups();
        return new RealmResults<>(realm, store, fieldNames == null ? () -> evaluate(conditions)
                : () -> sorted(evaluate(conditions), fieldNames, sortOrders));
    }

    private List<E> evaluate(List<List<Predicate<E>>> conditions) {
        List<E> found = new ArrayList<>();
        for (E e : source.get()) {
            if (e.deleted) continue;
            for (List<Predicate<E>> group : conditions) {
                boolean all = true;
                for (Predicate<E> p : group) {
                    if (!p.test(e)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    found.add(e);
                    break;
                }
            }
        }
        return found;
    }

    static <E> List<E> sorted(List<E> list, String[] fieldNames, Sort[] sortOrders) {
        Comparator<E> order = (a, b) -> {
            for (int i = 0; i < fieldNames.length; i++) {
                int c = compare(RealmStore.read(field(a, fieldNames[i]), a), RealmStore.read(field(b, fieldNames[i]), b));
                if (c != 0) return sortOrders[i] == Sort.DESCENDING ? -c : c;
            }
            return 0;
        };
        Collections.sort(list, order);
        return list;
    }

    private static boolean same(Object fieldValue, Object value) {
        if (fieldValue instanceof Number && value instanceof Number) return compare(fieldValue, value) == 0;
        return Objects.equals(fieldValue, value);
    }

    /** null sorts first, false before true. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
        return 0;
    }
}
