/*
 * Adds read-only queries over the cache() map: each streams the stored CacheValue wrappers,
 * unwraps them with value() and may filter them. The Optional variants return empty on no match,
 * the One variants turn that into null, and "first" follows the map's iteration order.
 */
package com.bralera.tools.autoconfigure.bean.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface CacheOperations<K, V> extends CacheConfig<K, V> {

    default Set<CacheKey<K>> cacheKeys() {
        // Copies the keys, so the returned set neither changes the cache nor follows later
        // changes.
        return new HashSet<>(cache().keySet());
    }

    default List<V> findValues() {
        return cache().values().stream().map(CacheValue::value).collect(Collectors.toList());
    }

    default List<V> findValues(Predicate<V> predicate) {
        return cache().values().stream().map(CacheValue::value)
                .filter(predicate).collect(Collectors.toList());
    }

    default V findFirstOne() {
        return findFirst().orElse(null);
    }

    default Optional<V> findFirst() {
        // A null value() picked here makes findFirst throw NullPointerException instead of
        // returning empty.
        return cache().values().stream().map(CacheValue::value).findFirst();
    }

    default V findFirstOne(Predicate<V> predicate) {
        return findFirst(predicate).orElse(null);
    }

    default Optional<V> findFirst(Predicate<V> predicate) {
        return cache().values().stream().map(CacheValue::value)
                .filter(predicate).findFirst();
    }

    default V findOne() {
        return findAny().orElse(null);
    }

    default Optional<V> findAny() {
        return cache().values().stream().map(CacheValue::value).findAny();
    }

    default V findOne(Predicate<V> predicate) {
        return findAny(predicate).orElse(null);
    }

    default Optional<V> findAny(Predicate<V> predicate) {
        return cache().values().stream().map(CacheValue::value)
                .filter(predicate).findAny();
    }
}
