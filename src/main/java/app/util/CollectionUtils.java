package app.util;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A utility class for building small immutable collections.
 */
public abstract class CollectionUtils {

    /**
     * Get an immutable singleton list.
     */
    public static <T> List<T> singletonList(T value) {
        return Collections.singletonList(value);
    }

    /** Construct an immutable list from a sequence of items. */
    public static <T> List<T> listOf(T... values) {
        // Arrays.asList wraps the array without copying it, so later writes to values show through
        // the returned list.
        switch (values.length) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(values[0]);
            default:
                return Collections.unmodifiableList(Arrays.asList(values));
        }
    }

    /**
     * Construct an immutable map from a collection of key-value pairs.
     *
     * @param k1 the first key, and so on.
     * @param v1 the first value, and so on.
     */
    public static <K, V> Map<K, V> mapOf(K k1, V v1, K k2, V v2, K k3, V v3) {
        // A duplicate key keeps its last value, which leaves fewer than three entries.
        Map<K, V> map = newHashMap(3, false);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return Collections.unmodifiableMap(map);
    }

    /** Construct an immutable map from a pair of arrays. */
    public static <K, V> Map<K, V> mapFromArrays(K[] keys, V[] values) {
        int length = keys.length;
        // Mismatched lengths are rejected before any map is built.
        if (length != values.length) {
            throw new IllegalArgumentException(
                    "Key and values array lengths not equal: " + length + " != " + values.length);
        }
        switch (length) {
            case 0:
                return Collections.emptyMap();
            case 1:
                return Collections.singletonMap(keys[0], values[0]);
            default:
                Map<K, V> map = newHashMap(length, false);
                for (int i = 0; i < keys.length; i++) {
                    // A repeated key is overwritten by its later value, so the map can be smaller
                    // than length.
                    map.put(keys[i], values[i]);
                }
                return Collections.unmodifiableMap(map);
        }
    }

    /**
     * Construct an immutable set of three items.
     *
     * @param k1 the first item, and so on.
     */
    public static <E> Set<E> setOf(E k1, E k2, E k3) {
        // Equal items collapse, so the set can hold fewer than three.
        Set<E> set = newHashSet(3, false);
        set.add(k1);
        set.add(k2);
        set.add(k3);
        return Collections.unmodifiableSet(set);
    }

    /** Construct an immutable set from a list of items. */
    public static <E> Set<E> setOfAll(E... values) {
        switch (values.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(values[0]);
            // Duplicates collapse here too. The result can be smaller than values.length.
            case 2: {
                Set<E> set = newHashSet(2, false);
                set.add(values[0]);
                set.add(values[1]);
                return Collections.unmodifiableSet(set);
            }
            case 3:
                return setOf(values[0], values[1], values[2]);
            case 4: {
                Set<E> set = newHashSet(4, false);
                set.add(values[0]);
                set.add(values[1]);
                set.add(values[2]);
                set.add(values[3]);
                return Collections.unmodifiableSet(set);
            }
            default:
                Set<E> set = newHashSet(values.length, false);
                Collections.addAll(set, values);
                return Collections.unmodifiableSet(set);
        }
    }

    /**
     * Construct a hash-based map.
     *
     * @param initialCapacity the initial capacity of the map, as passed to the {@code HashMap}
     *         constructor
     * @return the HashMap
     */
    private static <K, V> Map<K, V> newHashMap(int initialCapacity, boolean forceMinimization) {
        // Capacities up to 256 use ArrayMap. Larger ones use a HashMap with load factor 1.0, which
        // grows only when full: 300 gives a 512-slot table that resizes past 512 entries.
        return (initialCapacity <= SMALL_MAP_SIZE_THRESHOLD)
                ? new ArrayMap<K, V>(initialCapacity)
                : new HashMap<K, V>(initialCapacity, 1.0f);
    }

    /**
     * Construct a hash-based set.
     *
     * @param initialCapacity the initial capacity of the map, as passed to the {@code HashMap}
     *         constructor
     * @return the HashSet
     */
    private static <E> Set<E> newHashSet(int initialCapacity, boolean forceMinimization) {
        // In minimized mode, sets above 128 use a HashSet with load factor 0.75; otherwise the
        // cutoff is 256 with load factor 1.0. Every caller in this class passes false.
        int threshold =
                forceMinimization ? SMALL_SET_SIZE_THRESHOLD_IN_MINIMIZED_MODE
                        : SMALL_SET_SIZE_THRESHOLD_IN_WEB_MODE;
        if (initialCapacity <= threshold) {
            return new ArraySet<E>(initialCapacity);
        } else {
            return new HashSet<E>(initialCapacity, forceMinimization ? 0.75f : 1.0f);
        }
    }

    private static final int SMALL_MAP_SIZE_THRESHOLD = 256;

    private static final int SMALL_SET_SIZE_THRESHOLD_IN_MINIMIZED_MODE = 128;

    private static final int SMALL_SET_SIZE_THRESHOLD_IN_WEB_MODE = 256;
}
