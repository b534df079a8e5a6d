/*
 * Describes how a cache is filled: update() pulls entries, either from fetchValues() as a map or
 * from fetchValuesRx() as a stream of pairs, with defaultValue() as a fallback; the defaults do
 * nothing and return nothing.
 */
package com.bralera.tools.autoconfigure.bean.cache;

import java.util.HashMap;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.util.function.Tuple2;

public interface Cacheable<K, V> {

    V defaultValue();

    default boolean useDefaultValue() {
        return false;
    }

    default void update() {
        // do nothing
    }

    default Map<K, V> fetchValues() {
        return new HashMap<>();
    }

    default Flux<Tuple2<K, V>> fetchValuesRx() {
        return Flux.empty();
    }
}
