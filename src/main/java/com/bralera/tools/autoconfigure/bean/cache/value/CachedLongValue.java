package com.bralera.tools.autoconfigure.bean.cache.value;

import com.bralera.tools.autoconfigure.bean.cache.CacheValue;

/**
 * Holds value of long type in cache
 * @param value - long value of cache item
 */
public record CachedLongValue(Long value) implements CacheValue<Long> {
}
