/*
 * Wraps a stored value so the cache holds one type; value() unwraps it.
 */
package com.bralera.tools.autoconfigure.bean.cache;

public interface CacheValue<V> {

    V value();
}
