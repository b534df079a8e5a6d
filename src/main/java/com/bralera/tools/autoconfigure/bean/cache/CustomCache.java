/*
 * Holds one Caffeine LoadingCache built in the constructor from the CacheConfig settings, and
 * turns write failures into a logged error plus a false or partial result instead of an exception.
 * Because the constructor calls the overridable settings methods, those overrides run before any
 * subclass field is initialised and must not read such fields. Reads go through get, which may
 * invoke cacheLoader(), or through the cache() map view.
 */
package com.bralera.tools.autoconfigure.bean.cache;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomCache<K, V> implements CacheOperations<K, V> {

    private static final Logger logger = LogManager.getLogger(CustomCache.class);
    private final LoadingCache<CacheKey<K>, CacheValue<V>> cache;

    public CustomCache() {
        this.cache = createCache();
    }

    @Override
    public final Map<CacheKey<K>, CacheValue<V>> cache() {
        try {
            return cache.asMap();
        } catch (Exception e) {
            logger.error("Error in fetching the cache. {}", ExceptionTokenizer.stringifyStackTrace(e));
            return new HashMap<>();
        }
    }

    @Override
    public boolean put(CacheKey<K> key, CacheValue<V> cacheValue) {
        try {
            cache.put(key, cacheValue);
            return true;
        } catch (Exception e) {
            logger.error("Error in caching for {}. {}", key, ExceptionTokenizer.stringifyStackTrace(e, 5));
            return false;
        }
    }

    @Override
    public boolean putAll(Map<CacheKey<K>, CacheValue<V>> values) {
        // Invalidating first makes the stored set equal the input: with cache {1,2} and values
        // {2,3} the result is {2,3} instead of {1,2,3}.
        try {
            if (cleanupOnRefresh()) {
                cache.invalidateAll();
            }
            cache.putAll(values);
            return true;
        } catch (Exception e) {
            logger.error("Error in caching values. {}", ExceptionTokenizer.stringifyStackTrace(e, 5));
            return false;
        }
    }

    @Override
    public CacheValue<V> get(CacheKey<K> key) {
        // Not wrapped in a try, so loader failures reach the caller.
        return cache.get(key);
    }

    /**
     * Counts keys whose invalidation did not throw, absent keys included; null or empty input
     * returns 0.
     */
    public int invalidate(List<CacheKey<K>> cacheKeys) {

        int invalidated = 0;
        if (cacheKeys == null || cacheKeys.isEmpty()) {
            return invalidated;
        }

        for (final CacheKey<K> cacheKey : cacheKeys) {
            try {
                cache.invalidate(cacheKey);
                invalidated++;
            } catch (Exception e) {
                logger.error("Error in invalidating the cache {}. {}", cacheKey,
                        ExceptionTokenizer.stringifyStackTrace(e, 5));
            }
        }
        return invalidated;
    }

    private LoadingCache<CacheKey<K>, CacheValue<V>> createCache() {

        final var caffeine = Caffeine.newBuilder()
                .executor(executor())
                .scheduler(scheduler())
                .maximumSize(maximumSize())
                .expireAfterAccess(expireAfterAccess())
                .expireAfterWrite(expireAfterWrite())
                .refreshAfterWrite(refreshAfterWrite());

        // With weak keys Caffeine compares keys by identity, so a lookup needs the same key
        // instance, not an equal record.
        if (isWeakKey()) {
            caffeine.weakKeys();
        }


        // The else-if sets at most one value strength.
        if (isSoftValue()) {
            caffeine.softValues();
        } else if (isWeakValue()) {
            caffeine.weakValues();
        }

        return caffeine.build(cacheLoader());
    }
}
