/*
 * Contract for reactive request handlers: each supplies a scheduler and a request object, and may
 * declare itself secured, which is false by default.
 */
package com.bralera.tools.autoconfigure.bean.network.api;

import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public interface ApiRequestHandler {

    Scheduler scheduler();

    IncomingApiRequest incomingApiRequest();

    default boolean secured() {
        return false;
    }

    /**
     * Emits the request principal only when it is an instance of clazz, after moving to the
     * handler's scheduler; a principal of another type gives an empty Mono, not an error.
     */
    default <T> Mono<T> authentication(ServerRequest serverRequest, Class<T> clazz) {
        return serverRequest
                .principal()
                .publishOn(scheduler())
                .filter(clazz::isInstance)
                .cast(clazz);
    }

    /**
     * Applies the same type filter, but reads the Authentication from the reactive security
     * context instead of from the request.
     */
    default <T> Mono<T> authentication(Class<T> clazz) {
        return ReactiveSecurityContextHolder
                .getContext()
                .publishOn(scheduler())
                .map(SecurityContext::getAuthentication)
                .filter(clazz::isInstance)
                .cast(clazz);
    }

    /**
     * Each call creates a new scheduler; 60 is the idle thread time-to-live in seconds, and true
     * makes the threads daemon threads.
     */
    default Scheduler defaultScheduler(String schedulerName) {
        return Schedulers.newBoundedElastic(
                Schedulers.DEFAULT_BOUNDED_ELASTIC_SIZE,
                Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE,
                schedulerName,
                60,
                true);
    }
}
