/*
 * Gives one payload type, T1, its own family of publishing overloads, notify1 and data1, each of
 * which ends in the inherited notify or data call. Those calls take a payload stream, a service
 * info, an exchange, a routing key and an auth token. When a ServiceInfo is given, the exchange is
 * empty. Without one, the exchange defaults to "custom", the routing to the text "null", and the
 * service info is read from the inherited statusService. The auth token defaults to the empty
 * string.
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
 * Marked deprecated, so code that extends or calls this class gets compiler deprecation warnings.
 */
@Deprecated
public abstract class JobPublisher1<T1> extends JobPublisher {

    /**
     * Takes the same seven dependencies as the parent and passes them on in the same order; this
     * class keeps no state of its own.
     */
    public JobPublisher1(
        ConnectionFactory rabbitMQConnectionFactory,
        CustomRabbitMQProperties customRabbitMQProperties,
        JwtSecurityProperties jwtSecurityProperties,
        Environment environment,
        ObjectMapper objectMapper,
        RequestIdGenerator requestIdGenerator,
        StatusService statusService) {
        super(rabbitMQConnectionFactory, customRabbitMQProperties, jwtSecurityProperties, environment, objectMapper, requestIdGenerator, statusService);
    }

    public Mono<Boolean> notify1(Flux<T1> messagePayloadFlux, ServiceInfo serviceInfo) {
        return this.notify1(messagePayloadFlux, serviceInfo, "");
    }

    /**
     * Exchange is the empty string and routing is "queue.notify", as data1 gives "queue.data".
     */
    public Mono<Boolean> notify1(Flux<T1> messagePayloadFlux, ServiceInfo serviceInfo, String authToken) {
        return this.notify(
            messagePayloadFlux, serviceInfo, "", String.join(".", "queue", "notify"), authToken
        );
    }

    /**
     * With neither exchange nor token given, it falls back to the "custom" exchange and an empty
     * token, and the chain continues through the three- and four-string overloads.
     */
    public Mono<Boolean> notify1(Flux<T1> messagePayloadFlux) {
        return this.notify1(messagePayloadFlux, "custom", "");
    }

    public Mono<Boolean> notify1(Flux<T1> messagePayloadFlux, String authToken) {
        return this.notify1(messagePayloadFlux, "custom", authToken);
    }

    /**
     * The routing passed on is the four-character text "null", not a null reference, so the
     * four-argument overload receives a non-null routing string on this path.
     */
    public Mono<Boolean> notify1(Flux<T1> messagePayloadFlux, String exchange, String authToken) {
        return this.notify1(messagePayloadFlux, exchange, "null", authToken);
    }

    /**
     * Every notify1 overload without a ServiceInfo ends here; the service info is fetched from
     * statusService on each call rather than stored in this class.
     */
    public Mono<Boolean> notify1(Flux<T1> messagePayloadFlux, String exchange, String routing, String authToken) {
        return this.notify(
            messagePayloadFlux,
            this.statusService.getServiceInfo(), exchange, routing, authToken
        );
    }

    public Mono<Boolean> data1(Flux<T1> messagePayloadFlux, ServiceInfo serviceInfo) {
        return this.data1(messagePayloadFlux, serviceInfo, "");
    }

    public Mono<Boolean> data1(Flux<T1> messagePayloadFlux, ServiceInfo serviceInfo, String authToken) {
        return this.data(
            messagePayloadFlux, serviceInfo, "", String.join(".", "queue", "data"), authToken
        );
    }

    /**
     * Example: data1(flux) becomes data1(flux, "custom", ""), then data1(flux, "custom", "null",
     * ""), and finally data(flux, fetched service info, "custom", "null", "").
     */
    public Mono<Boolean> data1(Flux<T1> messagePayloadFlux) {
        return this.data1(messagePayloadFlux, "custom", "");
    }

    public Mono<Boolean> data1(Flux<T1> messagePayloadFlux, String authToken) {
        return this.data1(messagePayloadFlux, "custom", authToken);
    }

    public Mono<Boolean> data1(Flux<T1> messagePayloadFlux, String exchange, String authToken) {
        return this.data1(messagePayloadFlux, exchange, "null", authToken);
    }

    public Mono<Boolean> data1(Flux<T1> messagePayloadFlux, String exchange, String routing, String authToken) {
        return this.data(
            messagePayloadFlux,
            this.statusService.getServiceInfo(), exchange, routing, authToken
        );
    }
}
