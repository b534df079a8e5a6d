/*
 * Defines a key/value cache: four storage methods each implementation supplies, plus default
 * settings for building a Caffeine cache, covering reference strength, thread pools, size bound,
 * expiry, refresh and the loader. An implementation overrides a default to change one setting, and
 * the builder reads the settings once, when the cache is created.
 */
package com.bralera.tools.autoconfigure.bean.cache;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Scheduler;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public interface CacheConfig<K, V> {

    Map<CacheKey<K>, CacheValue<V>> cache();

    boolean put(CacheKey<K> key, CacheValue<V> cacheValue);

    boolean putAll(Map<CacheKey<K>, CacheValue<V>> values);

    CacheValue<V> get(CacheKey<K> key);

    /**
     * When true, putAll empties the cache before storing, so a bulk load replaces the contents
     * instead of merging into them.
     */
    default boolean cleanupOnRefresh() {
        return false;
    }

    default boolean isWeakKey() {
        return false;
    }

    default boolean isWeakValue() {
        return false;
    }

    /**
     * Soft values take precedence: the builder checks this before isWeakValue, so when both are
     * true only soft values apply.
     */
    default boolean isSoftValue() {
        return false;
    }

    default int threadPoolSize() {
        return 5;
    }

    default int corePoolSize() {
        return 1;
    }

    /**
     * Each call creates a new fixed pool of threadPoolSize() daemon threads, so a cache's pools never
     * keep the JVM alive.
     */
    default Executor executor() {
        return Executors.newFixedThreadPool(threadPoolSize(), CacheConfig::daemonThread);
    }

    default Scheduler scheduler() {
        // Like executor(), each call builds a new scheduled pool, here with corePoolSize() daemon
        // threads.
        return Scheduler.forScheduledExecutorService(new ScheduledThreadPoolExecutor(corePoolSize(), CacheConfig::daemonThread));
    }

    private static Thread daemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }

    default long maximumSize() {
        return Integer.MAX_VALUE;
    }

    default Duration expireAfterAccess() {
        return Duration.ofDays(730L);
    }

    default Duration expireAfterWrite() {
        return Duration.ofDays(730L);
    }

    default Duration refreshAfterWrite() {
        return Duration.ofDays(730L);
    }

    default CacheLoader<CacheKey<K>, CacheValue<V>> cacheLoader() {
        // A miss loads nothing: the loader yields null for each key, so get returns null and
        // stores no entry.
        return key -> null;
    }
}
