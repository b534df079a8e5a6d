/*
 * Subscribes a job handler whose type parameters P1 to P6 stand for six payload classes, passed
 * one Class per parameter. Each overload fills in what the caller left out: message type "notify",
 * exchange "custom", binding key as the text "null", and consume options from
 * createConsumeOptions(). It then hands the full set to the inherited subscribeNoAck or subscribe
 * and returns that boolean unchanged. The subscribeNoAck6 family passes no ack flag, while the
 * subscribe6 family forwards the caller's manualAck as given. Some short forms reach the base
 * through another overload here and others call the base directly, but the arguments that arrive
 * are the same either way.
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

/**
 * Keeps no fields of its own; every method is a thin overload over the inherited subscribe and
 * subscribeNoAck with six payload classes.
 */
@Deprecated
public abstract class JobSubscriber6<P1, P2, P3, P4, P5, P6> extends JobSubscriber5<P1, P2, P3, P4, P5> {
    /**
     * Passes all six collaborators unchanged to the five-parameter base.
     */
    public JobSubscriber6(CustomRabbitMQProperties customRabbitMQProperties, ConnectionFactory rabbitMQConnectionFactory, Environment environment, JwtSecurityProperties jwtSecurityProperties, ObjectMapper objectMapper, StatusService statusService) {
        super(customRabbitMQProperties, rabbitMQConnectionFactory, environment, jwtSecurityProperties, objectMapper, statusService);
    }

    /**
     * Uses message type "notify" and consume options built fresh by createConsumeOptions() on every
     * call.
     */
    protected boolean subscribeNoAck6(Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        // Goes through the ConsumeOptions overload below, so it behaves exactly like calling that
        // one with a new createConsumeOptions() value.
        return this.subscribeNoAck6(this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Calls the base directly with "notify" rather than through the messageType overload; both
     * routes pass identical arguments to subscribeNoAck.
     */
    protected boolean subscribeNoAck6(ConsumeOptions consumeOptions, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck("notify", consumeOptions, classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * A bare null as first argument matches this, the ConsumeOptions overload and the ServiceInfo
     * overload equally, so such a call does not compile without a cast.
     */
    protected boolean subscribeNoAck6(String messageType, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        // Routes through the full messageType form below instead of calling the base here.
        return this.subscribeNoAck6(messageType, this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Full no-ack form without service info; every shorter messageType overload ends here.
     */
    protected boolean subscribeNoAck6(String messageType, ConsumeOptions consumeOptions, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck(messageType, consumeOptions, classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * The binding key passed on is the four-letter text "null", not a null reference. Exchange
     * defaults to "custom" and message type to "notify".
     */
    protected boolean subscribeNoAck6(ServiceInfo serviceInfo, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck(serviceInfo, "notify", "custom", "null", this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * With a single string argument that string is the exchange. In the two-string overloads
     * the first string is the message type instead.
     */
    protected boolean subscribeNoAck6(ServiceInfo serviceInfo, String exchange, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck(serviceInfo, "notify", exchange, "null", this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Caller supplies the consume options, but message type stays "notify" and binding key stays
     * the text "null"; the next overload also lets the message type vary.
     */
    protected boolean subscribeNoAck6(ServiceInfo serviceInfo, String exchange, ConsumeOptions consumeOptions, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck(serviceInfo, "notify", exchange, "null", consumeOptions, classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Order is message type, then exchange. Swapping them still compiles because both are
     * String.
     */
    protected boolean subscribeNoAck6(ServiceInfo serviceInfo, String messageType, String exchange, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck(serviceInfo, messageType, exchange, "null", this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Widest no-ack form that still fixes the binding key as "null"; the caller's consume options
     * are forwarded without change.
     */
    protected boolean subscribeNoAck6(ServiceInfo serviceInfo, String messageType, String exchange, ConsumeOptions consumeOptions, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck(serviceInfo, messageType, exchange, "null", consumeOptions, classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Only no-ack overload that lets the caller set the binding key; consume options still come
     * from createConsumeOptions().
     */
    protected boolean subscribeNoAck6(ServiceInfo serviceInfo, String messageType, String exchange, String bindingKey, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribeNoAck(serviceInfo, messageType, exchange, bindingKey, this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * manualAck is a boxed Boolean and is forwarded unchanged through every subscribe6 overload to
     * the base subscribe.
     */
    protected boolean subscribe6(Boolean manualAck, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe6(manualAck, this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Fixes message type "notify" and calls the base directly; no subscribe6 overload without
     * service info takes both a message type and consume options.
     */
    protected boolean subscribe6(Boolean manualAck, ConsumeOptions consumeOptions, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, "notify", consumeOptions, classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Builds fresh options itself rather than delegating, because there is no matching subscribe6
     * overload with options to route through.
     */
    protected boolean subscribe6(Boolean manualAck, String messageType, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, messageType, this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Same defaults as the matching subscribeNoAck6 overload: message type "notify", exchange
     * "custom" and binding key as the text "null".
     */
    protected boolean subscribe6(Boolean manualAck, ServiceInfo serviceInfo, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, serviceInfo, "notify", "custom", "null", this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * One string argument means exchange here too; the message type stays "notify".
     */
    protected boolean subscribe6(Boolean manualAck, ServiceInfo serviceInfo, String exchange, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, serviceInfo, "notify", exchange, "null", this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Options come from the caller, but message type remains "notify" and binding key the text
     * "null".
     */
    protected boolean subscribe6(Boolean manualAck, ServiceInfo serviceInfo, String exchange, ConsumeOptions consumeOptions, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, serviceInfo, "notify", exchange, "null", consumeOptions, classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * With two strings the first is the message type and the second the exchange, unlike the
     * single-string form above, where the lone string is the exchange.
     */
    protected boolean subscribe6(Boolean manualAck, ServiceInfo serviceInfo, String messageType, String exchange, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, serviceInfo, messageType, exchange, "null", this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Full subscribe6 form short of a binding key; the caller's options go straight to the base.
     */
    protected boolean subscribe6(Boolean manualAck, ServiceInfo serviceInfo, String messageType, String exchange, ConsumeOptions consumeOptions, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, serviceInfo, messageType, exchange, "null", consumeOptions, classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }

    /**
     * Only subscribe6 overload taking a binding key, and it has no consume-options counterpart, so
     * a custom key and custom options cannot be combined through this class.
     */
    protected boolean subscribe6(Boolean manualAck, ServiceInfo serviceInfo, String messageType, String exchange, String bindingKey, Class<P1> classOfParam1, Class<P2> classOfParam2, Class<P3> classOfParam3, Class<P4> classOfParam4, Class<P5> classOfParam5, Class<P6> classOfParam6) {
        return this.subscribe(manualAck, serviceInfo, messageType, exchange, bindingKey, this.createConsumeOptions(), classOfParam1, classOfParam2, classOfParam3, classOfParam4, classOfParam5, classOfParam6);
    }
}
