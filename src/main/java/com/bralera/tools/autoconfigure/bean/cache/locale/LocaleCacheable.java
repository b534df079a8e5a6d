/*
 * Contract for a locale cache keyed by integer id with string codes, defaulting to "en-GB" and
 * able to pull a language code from a WebFlux request.
 */
package com.bralera.tools.autoconfigure.bean.cache.locale;

import com.bralera.tools.autoconfigure.bean.cache.Cacheable;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.web.reactive.function.server.ServerRequest;

public interface LocaleCacheable extends Cacheable<Integer, String> {

    /**
     * Returned by defaultValue(), so an implementer can change the default by overriding that
     * method while this constant stays as it is.
     */
    String DEFAULT_LOCALE = "en-GB";

    Set<Integer> localeIds();

    Map<Integer, String> locales();

    Optional<Integer> localeId(String languageCode);

    Optional<Integer> localeId(ServerRequest serverRequest);

    Optional<String> localeCode(Integer localeId);

    @Override
    default String defaultValue() {
        return DEFAULT_LOCALE;
    }

    /**
     * Takes the first Accept-Language range; a request without one gets defaultValue().
     */
    default String extractLanguageCode(ServerRequest serverRequest) {
        // getRange() returns the range lower-cased, for example "en-gb", while the fallback keeps
        // "en-GB". Later exact matching ignores case.
        return serverRequest.headers().acceptLanguage().stream().map(Locale.LanguageRange::getRange)
                .findFirst().orElse(defaultValue());
    }
}
