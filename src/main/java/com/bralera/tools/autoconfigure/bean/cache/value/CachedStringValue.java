package com.bralera.tools.autoconfigure.bean.cache.value;

import com.bralera.tools.autoconfigure.bean.cache.CacheValue;

/**
 * Holds value of String type in cache
 * @param value - String value of cache item
 */
public record CachedStringValue(String value) implements CacheValue<String> {
}
