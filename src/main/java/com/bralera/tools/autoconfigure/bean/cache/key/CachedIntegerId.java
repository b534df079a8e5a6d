/*
 * Integer-id cache key; the record's generated equals and hashCode make equal ids find the same
 * entry.
 */
package com.bralera.tools.autoconfigure.bean.cache.key;

import com.bralera.tools.autoconfigure.bean.cache.CacheKey;

public record CachedIntegerId(Integer id) implements CacheKey<Integer> {

    @Override
    public Integer key() {
        return id();
    }
}
