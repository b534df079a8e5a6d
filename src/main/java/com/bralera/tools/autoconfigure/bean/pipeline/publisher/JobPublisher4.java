/*
 * Adds a fourth payload type, T4, giving subclasses notify1 through notify4 and data1 through
 * data4, each overload typed to one element type. The T4 overloads fill defaults in the same order
 * as the lower levels: auth token first, then exchange, then routing, then the service info. That
 * service info comes from statusService when none is passed. Every path ends in the inherited
 * notify or data call, whose Mono<Boolean> is returned as is.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ConnectionFactory;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import org.springframework.core.env.Environment;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Deprecated; abstract, so only a subclass can be instantiated.
 */
@Deprecated
public abstract class JobPublisher4<T1, T2, T3, T4> extends JobPublisher3<T1, T2, T3> {

    /**
     * Adds no state; the seven dependencies go straight up the chain to JobPublisher.
     */
    public JobPublisher4(
        ConnectionFactory rabbitMQConnectionFactory,
        CustomRabbitMQProperties customRabbitMQProperties,
        JwtSecurityProperties jwtSecurityProperties,
        Environment environment,
        ObjectMapper objectMapper,
        RequestIdGenerator requestIdGenerator,
        StatusService statusService) {
        super(rabbitMQConnectionFactory, customRabbitMQProperties, jwtSecurityProperties, environment, objectMapper, requestIdGenerator, statusService);
    }

    /**
     * Fills in only an empty auth token; the result is the three-argument overload's Mono.
     */
    public Mono<Boolean> notify4(Flux<T4> messagePayloadFlux, ServiceInfo serviceInfo) {
        return this.notify4(messagePayloadFlux, serviceInfo, "");
    }

    /**
     * Exchange is empty and routing is the dotted "queue.notify", as data4 gives "queue.data".
     */
    public Mono<Boolean> notify4(Flux<T4> messagePayloadFlux, ServiceInfo serviceInfo, String authToken) {
        return this.notify(
            messagePayloadFlux, serviceInfo, "", String.join(".", "queue", "notify"), authToken
        );
    }

    /**
     * With no other arguments the exchange becomes "custom" and the token empty; routing is filled
     * one step later.
     */
    public Mono<Boolean> notify4(Flux<T4> messagePayloadFlux) {
        return this.notify4(messagePayloadFlux, "custom", "");
    }

    public Mono<Boolean> notify4(Flux<T4> messagePayloadFlux, String authToken) {
        return this.notify4(messagePayloadFlux, "custom", authToken);
    }

    /**
     * Routing defaults to the four-character text "null", so the four-argument overload never sees
     * a null routing reference on this path.
     */
    public Mono<Boolean> notify4(Flux<T4> messagePayloadFlux, String exchange, String authToken) {
        return this.notify4(messagePayloadFlux, exchange, "null", authToken);
    }

    /**
     * All notify4 forms without a ServiceInfo end here, fetching the service info from
     * statusService on each call.
     */
    public Mono<Boolean> notify4(Flux<T4> messagePayloadFlux, String exchange, String routing, String authToken) {
        return this.notify(
            messagePayloadFlux,
            this.statusService.getServiceInfo(), exchange, routing, authToken
        );
    }

    public Mono<Boolean> data4(Flux<T4> messagePayloadFlux, ServiceInfo serviceInfo) {
        return this.data4(messagePayloadFlux, serviceInfo, "");
    }

    public Mono<Boolean> data4(Flux<T4> messagePayloadFlux, ServiceInfo serviceInfo, String authToken) {
        // Empty exchange plus dotted routing "queue.data", identical to the values the lower data
        // overloads pass for their own payload types.
        return this.data(
            messagePayloadFlux, serviceInfo, "", String.join(".", "queue", "data"), authToken
        );
    }

    /**
     * Example: data4(flux) becomes data4(flux, "custom", ""), then data4(flux, "custom", "null",
     * ""), and finally data(flux, fetched service info, "custom", "null", "").
     */
    public Mono<Boolean> data4(Flux<T4> messagePayloadFlux) {
        return this.data4(messagePayloadFlux, "custom", "");
    }

    public Mono<Boolean> data4(Flux<T4> messagePayloadFlux, String authToken) {
        return this.data4(messagePayloadFlux, "custom", authToken);
    }

    public Mono<Boolean> data4(Flux<T4> messagePayloadFlux, String exchange, String authToken) {
        return this.data4(messagePayloadFlux, exchange, "null", authToken);
    }

    public Mono<Boolean> data4(Flux<T4> messagePayloadFlux, String exchange, String routing, String authToken) {
        return this.data(
            messagePayloadFlux,
            this.statusService.getServiceInfo(), exchange, routing, authToken
        );
    }
}
