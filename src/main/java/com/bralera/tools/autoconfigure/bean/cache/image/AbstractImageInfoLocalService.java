/*
 * Serves image info by long image id as a Mono: it checks the cache first, otherwise reads on a
 * dedicated scheduler, caches the read result, and falls back to defaultValue() when the read is
 * empty. Subclasses supply the read through readImageInfo and the wrapping through cacheValue,
 * both reached through the inherited get and put.
 */
package com.bralera.tools.autoconfigure.bean.cache.image;

import com.bralera.tools.autoconfigure.bean.cache.CacheValue;
import com.bralera.tools.autoconfigure.bean.cache.key.CachedLongId;
import com.bralera.tools.autoconfigure.bean.network.LocalService;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Service
public abstract class AbstractImageInfoLocalService<V> extends LocalService<Long, V> implements ImageInfoCacheable<V> {

    private static final Logger logger = LogManager.getLogger(AbstractImageInfoLocalService.class);
    /**
     * One bounded-elastic scheduler per instance, with threads named from "imageInfoDelivery",
     * runs the reads off the caller's thread.
     */
    private final Scheduler imageInfoScheduler =
            Schedulers.newBoundedElastic(
                    Schedulers.DEFAULT_BOUNDED_ELASTIC_SIZE,
                    Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE,
                    "imageInfoDelivery");

    @Override
    public Duration expireAfterAccess() {
        return Duration.ofDays(30L);
    }

    public Mono<V> fetchImageInfo(Long imageId) {

        CacheValue<V> cacheValue = get(new CachedLongId(imageId));
        // A hit with a non-null value answers without a thread hop; an entry holding null falls
        // through to a fresh read.
        if (cacheValue != null) {
            V imageCore = cacheValue.value();
            if (imageCore != null) {
                return Mono.fromSupplier(() -> imageCore);
            }
        }

        // publishOn moves readImageInfo and the caching step onto imageInfoScheduler; an empty
        // read yields defaultValue(), which is not cached, and doOnError logs errors without
        // stopping them.
        return Mono.fromSupplier(() -> imageId).publishOn(imageInfoScheduler)
                .flatMap(this::readImageInfo)
                .map(imageCore -> {
                    //cache
                    put(new CachedLongId(imageId), cacheValue(imageCore));
                    return imageCore;
                })
                .switchIfEmpty(Mono.fromSupplier(this::defaultValue))
                .doOnError(logger::error);
    }

    protected CacheValue<V> cacheValue(V v) {
        return null;
    }

    protected Mono<V> readImageInfo(Long imageId) {
        return null;
    }
}
