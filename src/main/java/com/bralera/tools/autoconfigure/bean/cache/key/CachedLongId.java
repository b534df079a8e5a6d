/*
 * Long-id cache key; record equality lets a new instance for the same id hit an existing entry.
 */
package com.bralera.tools.autoconfigure.bean.cache.key;

import com.bralera.tools.autoconfigure.bean.cache.CacheKey;

public record CachedLongId(Long id) implements CacheKey<Long> {

    @Override
    public Long key() {
        return id();
    }
}
