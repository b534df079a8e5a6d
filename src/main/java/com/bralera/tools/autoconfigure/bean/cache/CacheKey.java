/*
 * Wraps a raw key for cache entries; key() returns the wrapped value.
 */
package com.bralera.tools.autoconfigure.bean.cache;

public interface CacheKey<K> {

    K key();
}
