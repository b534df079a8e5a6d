package com.bralera.tools.autoconfigure.bean.cache.value;

import com.bralera.tools.autoconfigure.bean.cache.CacheValue;

/**
 * Holds value of Integer type in cache
 * @param value - integer value of cache item
 */
public record CachedIntegerValue(Integer value) implements CacheValue<Integer> {
}
