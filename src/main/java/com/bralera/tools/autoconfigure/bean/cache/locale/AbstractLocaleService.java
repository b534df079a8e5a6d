/*
 * Caches locale codes by integer id and answers lookups in both directions. update() copies
 * fetchValues() into the cache through putAll. An id-to-code lookup tries the cache, then the
 * findLocaleCodeByLocaleId hook, then defaultValue(). A code-to-id lookup tries a case-insensitive
 * exact match, then the part before the first hyphen, then a substring match, and ends at id -1
 * when useDefaultValue() is true, else at no id.
 */
package com.bralera.tools.autoconfigure.bean.cache.locale;

import com.bralera.tools.autoconfigure.bean.cache.CacheKey;
import com.bralera.tools.autoconfigure.bean.cache.CacheValue;
import com.bralera.tools.autoconfigure.bean.cache.CustomCache;
import com.bralera.tools.autoconfigure.bean.cache.key.CachedIntegerId;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import io.micrometer.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

public class AbstractLocaleService extends CustomCache<Integer, String> implements LocaleCacheable {

    private static final Logger logger = LogManager.getLogger(AbstractLocaleService.class);

    @Override
    public Set<Integer> localeIds() {
        // cacheLocaleIds builds a new set on each call, so adding -1 here leaves the cache
        // untouched.
        final Set<Integer> localeIds = cacheLocaleIds();
        if (useDefaultValue()) {
            localeIds.add(-1);
        }
        return localeIds;
    }

    @Override
    public Map<Integer, String> locales() {
        final Set<Integer> localeIds = cacheLocaleIds();
        if (useDefaultValue()) {
            localeIds.add(-1);
        }

        final Map<Integer, String> locales = new HashMap<>();
        // Ids below 1 also map -1 to defaultValue(), and the id itself then maps to
        // fetchLocaleCode, which may be null. Example with cache {1:"en", 0:"xx"} and no defaults:
        // {1:"en", 0:"xx", -1:"en-GB"}.
        for (var localeId : localeIds) {
            if (localeId < 1) {
                locales.put(-1, defaultValue());
            }
            locales.put(localeId, fetchLocaleCode(localeId));
        }
        return locales;
    }

    @Override
    public Optional<Integer> localeId(String languageCode) {
        return Optional.ofNullable(fetchLocaleId(languageCode));
    }

    @Override
    public Optional<Integer> localeId(ServerRequest serverRequest) {
        return localeId(extractLanguageCode(serverRequest));
    }

    @Override
    public Optional<String> localeCode(Integer localeId) {
        return Optional.ofNullable(fetchLocaleCode(localeId));
    }

    @Override
    public void update() {
        try {
            final var values = fetchValues();
            final Map<CacheKey<Integer>, CacheValue<String>> cacheValues = new HashMap<>();
            for (final var entry : values.entrySet()) {
                cacheValues.put(new CachedIntegerId(entry.getKey()), new LocaleCode(entry.getValue()));
            }
            putAll(cacheValues);
        } catch (Exception e) {
            logger.error("Error in updating cache. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }
    }

    /**
     * Hook consulted when the cache has no usable code; its result is returned but not cached.
     */
    protected String findLocaleCodeByLocaleId(Integer localeId) {
        return null;
    }

    private Integer fetchLocaleId(String languageCode) {
        if (StringUtils.isEmpty(languageCode)) {
            return defaultLocaleId();
        }

        var maybeLocale = fetchLocaleIdExactly(languageCode);
        if (maybeLocale.isPresent()) {
            return maybeLocale.get().getT1();
        }

        // Example: "fr-CA" first tries "fr" exactly, then picks the first cached code containing
        // "fr", such as "fr-FR". A code like "en-" splits into one item and gets the default id.
        if (languageCode.contains("-")) {
            final var codeItems = languageCode.split("-");
            if (codeItems.length >= 2) {
                final var localeCode = codeItems[0];
                maybeLocale = fetchLocaleIdExactly(localeCode);
                if (maybeLocale.isPresent()) {
                    return maybeLocale.get().getT1();
                }
                // This substring test is case-sensitive, unlike the exact matches, and takes the
                // first hit in the map's iteration order.
                return cache().entrySet().stream()
                        .filter(locale -> locale.getValue().value().contains(localeCode))
                        .findFirst()
                        .map(entry -> entry.getKey().key()).orElse(defaultLocaleId());
            }
        }

        return defaultLocaleId();
    }

    private Optional<Tuple2<Integer, String>> fetchLocaleIdExactly(String code) {
        // Tuples.of rejects nulls, so every cached key and value must be non-null. Matching
        // ignores case.
        return cache().entrySet().stream()
                .map(entry -> Tuples.of(entry.getKey().key(), entry.getValue().value()))
                .filter(tuple2 -> code.equalsIgnoreCase(tuple2.getT2()))
                .findFirst();
    }

    private String fetchLocaleCode(Integer localeId) {
        // Reads through the map view, so cacheLoader() never runs here; an empty cached string
        // counts as missing.
        var cacheValue = cache().get(new CachedIntegerId(localeId));
        if (cacheValue != null && StringUtils.isNotEmpty(cacheValue.value())) {
            return cacheValue.value();
        }

        String localeCode = findLocaleCodeByLocaleId(localeId);
        if (localeCode != null) {
            return localeCode;
        }

        if (useDefaultValue()) {
            return defaultValue();
        }
        return null;
    }

    private Set<Integer> cacheLocaleIds() {
        return cache().keySet().stream().map(CacheKey::key).collect(Collectors.toSet());
    }

    private Integer defaultLocaleId() {
        return useDefaultValue() ? -1 : null;
    }
}
