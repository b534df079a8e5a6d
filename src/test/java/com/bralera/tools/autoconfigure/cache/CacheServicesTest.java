/*
 * Unit-tests the cache base classes without a Spring context, using small subclasses that supply
 * data. A CustomCache subclass checks loading, bulk puts, searches and invalidation. Blocking and
 * reactive locale services are fed the same table and must give identical answers. A local
 * image-info service counts how often it reads, to show that hits are served from the cache.
 */
package com.bralera.tools.autoconfigure.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.bralera.tools.autoconfigure.bean.cache.CacheKey;
import com.bralera.tools.autoconfigure.bean.cache.CacheValue;
import com.bralera.tools.autoconfigure.bean.cache.CustomCache;
import com.bralera.tools.autoconfigure.bean.cache.image.AbstractImageInfoLocalService;
import com.bralera.tools.autoconfigure.bean.cache.key.CachedStringId;
import com.bralera.tools.autoconfigure.bean.cache.locale.AbstractLocaleService;
import com.bralera.tools.autoconfigure.bean.cache.locale.AbstractReactiveLocaleService;
import com.bralera.tools.autoconfigure.bean.cache.locale.LocaleCacheable;
import com.bralera.tools.autoconfigure.bean.cache.value.CachedStringValue;
import com.bralera.tools.autoconfigure.bean.common.image.ImageInfo;
import com.github.benmanes.caffeine.cache.CacheLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.reactive.function.server.MockServerRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

class CacheServicesTest {

    /**
     * The loader maps a key to "loaded-" plus the key, and returns null for keys starting with
     * "unknown".
     */
    static class NameCache extends CustomCache<String, String> {
        @Override
        public boolean cleanupOnRefresh() {
            return true;
        }

        @Override
        public CacheLoader<CacheKey<String>, CacheValue<String>> cacheLoader() {
            return key -> key.key().startsWith("unknown") ? null : new CachedStringValue("loaded-" + key.key());
        }
    }

    @Test
    void customCacheLoadsRefreshesAndInvalidates() {
        NameCache cache = new NameCache();
        assertThat(cache.get(new CachedStringId("a")).value()).isEqualTo("loaded-a");
        // The loader's null gives a null result, and nothing is stored: the next line lists only
        // loaded-a.
        assertThat(cache.get(new CachedStringId("unknown"))).isNull();
        assertThat(cache.findValues()).containsExactly("loaded-a");

        // putAll stores values directly and never calls the loader.
        cache.putAll(Map.of(new CachedStringId("b"), new CachedStringValue("B"), new CachedStringId("c"), new CachedStringValue("C")));
        // loaded-a is no longer listed after putAll, so in this cache putAll replaces the contents
        // instead of adding to them.
        assertThat(cache.findValues()).containsExactlyInAnyOrder("B", "C");
        assertThat(cache.findFirst("C"::equals)).contains("C");

        // invalidate returns how many entries it removed: one here.
        assertThat(cache.invalidate(List.of(new CachedStringId("b")))).isEqualTo(1);
        assertThat(cache.findValues()).containsExactly("C");
        assertThat(cache.findAny()).contains("C");
    }

    /**
     * The shared source table: two English regions and one Russian.
     */
    private static final Map<Integer, String> LOCALES = Map.of(1, "en-GB", 2, "ru-RU", 3, "en-US");

    static class LocaleService extends AbstractLocaleService {
        @Override
        public boolean useDefaultValue() {
            return true;
        }

        @Override
        public Map<Integer, String> fetchValues() {
            return LOCALES;
        }
    }

    static class ReactiveLocaleService extends AbstractReactiveLocaleService {
        @Override
        public boolean useDefaultValue() {
            return true;
        }

        @Override
        public Flux<Tuple2<Integer, String>> fetchValuesRx() {
            return Flux.fromIterable(LOCALES.entrySet()).map(e -> Tuples.of(e.getKey(), e.getValue()));
        }
    }

    @Test
    void localeServicesResolveCodesAndIds() {
        // Both implementations run the same assertions. update must come first to load the table.
        for (LocaleCacheable service : List.of(new LocaleService(), new ReactiveLocaleService())) {
            service.update();
            // "ru-UA" is not in the table but resolves to 2, through its "ru" language part.
            assertThat(service.localeId("ru-UA")).contains(2);
            // An unknown code gives -1, the same key the refresh test finds in the table.
            assertThat(service.localeId("xx")).contains(-1);
            // The first tag in the Accept-Language list decides the result, so ru-RU gives 2.
            assertThat(service.localeId(MockServerRequest.builder().header("Accept-Language", "ru-RU,en;q=0.5").build())).contains(2);
            // With no header the result is 1 (en-GB). Lines below show the region separates en-GB
            // (1) from en-US (3).
            assertThat(service.localeId(MockServerRequest.builder().build())).contains(1);
            assertThat(service.localeId(MockServerRequest.builder().header("Accept-Language", "en-GB").build())).contains(1);
            assertThat(service.localeId(MockServerRequest.builder().header("Accept-Language", "en-US").build())).contains(3);
            assertThat(service.localeCode(2)).contains("ru-RU");
            // An unknown id gives DEFAULT_LOCALE instead of an empty result.
            assertThat(service.localeCode(99)).contains(LocaleCacheable.DEFAULT_LOCALE);
        }
    }

    @Test
    void refreshWithCleanupDropsLocalesGoneFromTheSource() {
        // A mutable copy read through the overrides below, so removing an entry changes what both
        // services fetch on their next update.
        Map<Integer, String> source = new HashMap<>(LOCALES);
        LocaleService blocking = new LocaleService() {
            @Override
            public boolean cleanupOnRefresh() {
                return true;
            }

            @Override
            public Map<Integer, String> fetchValues() {
                return source;
            }
        };
        ReactiveLocaleService reactive = new ReactiveLocaleService() {
            @Override
            public boolean cleanupOnRefresh() {
                return true;
            }

            @Override
            public Flux<Tuple2<Integer, String>> fetchValuesRx() {
                return Flux.fromIterable(source.entrySet()).map(e -> Tuples.of(e.getKey(), e.getValue()));
            }
        };
        List<LocaleCacheable> services = List.of(blocking, reactive);
        services.forEach(LocaleCacheable::update);
        source.remove(3);
        for (LocaleCacheable service : services) {
            service.update();
            // After cleanup on refresh, id 3 is gone. -1 stays because it is the key unknown codes
            // resolve to, not an entry of the source.
            assertThat(service.locales()).containsOnlyKeys(-1, 1, 2);
        }
    }

    static class ImageInfoService extends AbstractImageInfoLocalService<ImageInfo> {
        final AtomicInteger reads = new AtomicInteger();
        final ImageInfo fallback = new ImageInfo();

        @Override
        public ImageInfo defaultValue() {
            return fallback;
        }

        @Override
        protected Mono<ImageInfo> readImageInfo(Long imageId) {
            reads.incrementAndGet();
            // Positive ids are found; zero and negative ids read empty.
            return imageId > 0 ? Mono.just(new ImageInfo()) : Mono.empty();
        }

        @Override
        protected CacheValue<ImageInfo> cacheValue(ImageInfo imageInfo) {
            // Wraps the read object itself, so a cache hit returns the very same instance.
            return () -> imageInfo;
        }
    }

    @Test
    void imageInfoIsReadOnceThenServedFromTheCache() {
        ImageInfoService service = new ImageInfoService();
        ImageInfo first = service.fetchImageInfo(7L).block();
        // Same instance, not the fallback, and the read counter below is still 1: the second fetch
        // came from the cache.
        assertThat(service.fetchImageInfo(7L).block()).isSameAs(first).isNotSameAs(service.fallback);
        assertThat(service.reads).hasValue(1);

        // An empty read gives the fallback, and it still costs a read, so the counter reaches 2.
        assertThat(service.fetchImageInfo(-1L).block()).isSameAs(service.fallback);
        assertThat(service.reads).hasValue(2);
    }
}
