/*
 * Convenience overloads for a subscriber that decodes a single payload class; each fills in
 * defaults and delegates to the inherited subscribeNoAck or subscribe with that class as the only
 * payload type. The NoAck family takes no ack flag, while the subscribe1 family forwards the
 * caller's manualAck. Omitted values default to message type "notify", exchange "custom", binding
 * key "null", and consume options obtained by calling createConsumeOptions() on each call. Every
 * overload returns the base call's boolean unchanged.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ConnectionFactory;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import org.springframework.core.env.Environment;

import reactor.rabbitmq.ConsumeOptions;

@Deprecated
public abstract class JobSubscriber1<P1> extends JobSubscriber {

    /**
     * Passes all collaborators straight to the base class; this layer keeps no state of its own.
     */
    public JobSubscriber1(
            CustomRabbitMQProperties customRabbitMQProperties, ConnectionFactory rabbitMQConnectionFactory,
            Environment environment, JwtSecurityProperties jwtSecurityProperties,
            ObjectMapper objectMapper, StatusService statusService
    ) {
        super(
                customRabbitMQProperties, rabbitMQConnectionFactory,
                environment, jwtSecurityProperties, objectMapper, statusService
        );
    }

    /**
     * Builds the default options and routes through the options overload, so the "notify" default
     * for this pair is applied in one place.
     */
    protected boolean subscribeNoAck1(Class<P1> payloadClass1) {
        return subscribeNoAck1(createConsumeOptions(), payloadClass1);
    }

    protected boolean subscribeNoAck1(
            ConsumeOptions consumeOptions, Class<P1> payloadClass1
    ) {
        // Uses the base form that takes no service info, exchange or binding key; how those are
        // chosen is left to the base class.
        return subscribeNoAck("notify", consumeOptions,  payloadClass1);
    }

    protected boolean subscribeNoAck1(
            String messageType, Class<P1> payloadClass1
    ) {
        return subscribeNoAck1(
                messageType, createConsumeOptions(), payloadClass1
        );
    }

    protected boolean subscribeNoAck1(
            String messageType, ConsumeOptions consumeOptions, Class<P1> payloadClass1
    ) {
        return subscribeNoAck(
                messageType, consumeOptions, payloadClass1
        );
    }

    /**
     * Example: subscribeNoAck1(info, Foo.class) becomes subscribeNoAck(info, "notify", "custom",
     * "null", createConsumeOptions(), Foo.class).
     */
    protected boolean subscribeNoAck1(
            ServiceInfo serviceInfo, Class<P1> payloadClass1
    ) {
        // The binding key default is the four-character string "null", not a null reference.
        return subscribeNoAck(
                serviceInfo, "notify", "custom", "null",
                createConsumeOptions(), payloadClass1
        );
    }

    /**
     * The caller picks the exchange; message type and binding key keep their defaults.
     */
    protected boolean subscribeNoAck1(
            ServiceInfo serviceInfo, String exchange, Class<P1> payloadClass1
    ) {
        return subscribeNoAck(
                serviceInfo, "notify", exchange, "null",
                createConsumeOptions(), payloadClass1
        );
    }

    protected boolean subscribeNoAck1(
            ServiceInfo serviceInfo, String exchange, ConsumeOptions consumeOptions,
            Class<P1> payloadClass1
    ) {
        return subscribeNoAck(
                serviceInfo, "notify", exchange, "null",
                consumeOptions, payloadClass1
        );
    }

    protected boolean subscribeNoAck1(
            ServiceInfo serviceInfo, String messageType, String exchange,
            Class<P1> payloadClass1
    ) {
        return subscribeNoAck(
                serviceInfo, messageType, exchange, "null",
                createConsumeOptions(), payloadClass1
        );
    }

    protected boolean subscribeNoAck1(
            ServiceInfo serviceInfo, String messageType, String exchange,
            ConsumeOptions consumeOptions, Class<P1> payloadClass1
    ) {
        return subscribeNoAck(
                serviceInfo, messageType, exchange, "null",
                consumeOptions, payloadClass1
        );
    }

    /**
     * This is the only NoAck form that sets the binding key; it still builds default consume
     * options, and no overload takes both a binding key and consume options.
     */
    protected boolean subscribeNoAck1(
            ServiceInfo serviceInfo, String messageType, String exchange,
            String bindingKey, Class<P1> payloadClass1
    ) {
        return subscribeNoAck(
                serviceInfo, messageType, exchange, bindingKey,
                createConsumeOptions(), payloadClass1
        );
    }

    /**
     * Ack-mode counterpart of the first NoAck overload: manualAck is a Boolean forwarded as given,
     * null included, since this layer does not check it.
     */
    protected boolean subscribe1(Boolean manualAck, Class<P1> payloadClass1) {
        return subscribe1(manualAck, createConsumeOptions(), payloadClass1);
    }

    /**
     * Goes straight to the base subscribe with "notify"; the shorter overload above routes through
     * here.
     */
    protected boolean subscribe1(
            Boolean manualAck, ConsumeOptions consumeOptions,
            Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, "notify", consumeOptions, payloadClass1
        );
    }

    protected boolean subscribe1(
            Boolean manualAck, String messageType, Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, messageType, createConsumeOptions(), payloadClass1
        );
    }

    /**
     * Example: subscribe1(true, info, Foo.class) calls subscribe(true, info, "notify", "custom",
     * "null", createConsumeOptions(), Foo.class).
     */
    protected boolean subscribe1(
            Boolean manualAck, ServiceInfo serviceInfo, Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, serviceInfo, "notify", "custom",
                "null", createConsumeOptions(), payloadClass1
        );
    }

    protected boolean subscribe1(
            Boolean manualAck, ServiceInfo serviceInfo, String exchange,
            Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, serviceInfo, "notify", exchange,
                "null", createConsumeOptions(), payloadClass1
        );
    }

    protected boolean subscribe1(
            Boolean manualAck, ServiceInfo serviceInfo, String exchange,
            ConsumeOptions consumeOptions, Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, serviceInfo, "notify", exchange,
                "null", consumeOptions, payloadClass1
        );
    }

    protected boolean subscribe1(
            Boolean manualAck, ServiceInfo serviceInfo, String messageType,
            String exchange, Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, serviceInfo, messageType, exchange,
                "null", createConsumeOptions(), payloadClass1
        );
    }

    protected boolean subscribe1(
            Boolean manualAck, ServiceInfo serviceInfo, String messageType,
            String exchange, ConsumeOptions consumeOptions, Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, serviceInfo, messageType, exchange, "null",
                consumeOptions, payloadClass1
        );
    }

    /**
     * Sets the binding key with default options; like its NoAck twin, there is no variant taking
     * both a key and consume options.
     */
    protected boolean subscribe1(
            Boolean manualAck, ServiceInfo serviceInfo, String messageType,
            String exchange, String bindingKey, Class<P1> payloadClass1
    ) {
        return subscribe(
                manualAck, serviceInfo, messageType, exchange, bindingKey,
                createConsumeOptions(), payloadClass1
        );
    }

}
