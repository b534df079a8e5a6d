package com.bralera.tools.autoconfigure.bean.cache.key;

import com.bralera.tools.autoconfigure.bean.cache.CacheKey;

/**
 * String-id cache key; records compare by component, so equal strings give equal keys.
 */
public record CachedStringId(String id) implements CacheKey<String> {

    @Override
    public String key() {
        return id();
    }
}
