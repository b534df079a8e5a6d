/*
 * Lets a subscriber with three payload types register through the inherited subscribe and
 * subscribeNoAck methods by filling in default arguments. Every overload ends in one of two
 * inherited call shapes. The short one takes a message type, consume options and the class tokens.
 * The long one also takes a ServiceInfo, an exchange and a binding key. Omitted values become
 * "notify" for the message type, "custom" for the exchange, the string "null" for the binding key,
 * and a createConsumeOptions() result when no options are passed. The class holds no state and
 * returns whatever boolean the inherited call returns.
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
 * Adds payload type P3 on top of JobSubscriber2's two; class tokens are always forwarded in P1,
 * P2, P3 order and are never inspected here.
 */
@Deprecated
public abstract class JobSubscriber3<P1, P2, P3> extends JobSubscriber2<P1, P2> {

    /**
     * Forwards the same six collaborators to the parent unchanged, in the same order.
     */
    public JobSubscriber3(
            CustomRabbitMQProperties customRabbitMQProperties,
            ConnectionFactory rabbitMQConnectionFactory,
            Environment environment,
            JwtSecurityProperties jwtSecurityProperties,
            ObjectMapper objectMapper,
            StatusService statusService
    ) {
        super(customRabbitMQProperties, rabbitMQConnectionFactory, environment, jwtSecurityProperties, objectMapper, statusService);
    }

    /**
     * Delegates to the ConsumeOptions overload, so a call with classes (A, B, C) ends as
     * subscribeNoAck("notify", options, A, B, C).
     */
    protected boolean subscribeNoAck3(
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck3(createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * Short inherited form: no ServiceInfo, exchange or binding key takes part; only the message
     * type is defaulted.
     */
    protected boolean subscribeNoAck3(
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck("notify", consumeOptions, payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * A leading String selects this message-type path; a leading ServiceInfo selects the routing
     * overloads below.
     */
    protected boolean subscribeNoAck3(
            String messageType,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck3(messageType, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * Terminal short-form overload: message type and options pass through untouched.
     */
    protected boolean subscribeNoAck3(
            String messageType,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck(messageType, consumeOptions, payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * Long form with every routing default: message type "notify", exchange "custom", binding key
     * the literal string "null" (not a null reference), and options from createConsumeOptions().
     */
    protected boolean subscribeNoAck3(
            ServiceInfo serviceInfo,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck(serviceInfo, "notify", "custom", "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * The String here is the exchange, not the message type, which stays "notify": (info, "jobs",
     * A, B, C) becomes subscribeNoAck(info, "notify", "jobs", "null", options, A, B, C).
     */
    protected boolean subscribeNoAck3(
            ServiceInfo serviceInfo,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck(serviceInfo, "notify", exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * Like the exchange overload but keeps the caller's options instead of calling
     * createConsumeOptions().
     */
    protected boolean subscribeNoAck3(
            ServiceInfo serviceInfo,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck(serviceInfo, "notify", exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * With two Strings after ServiceInfo, the first is the message type and the second the
     * exchange; binding key and options are defaulted.
     */
    protected boolean subscribeNoAck3(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * Only the binding key is defaulted.
     */
    protected boolean subscribeNoAck3(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3);
    }

    /**
     * An explicit binding key always comes with createConsumeOptions(); to pair a custom key with
     * custom options, call the inherited subscribeNoAck directly.
     */
    protected boolean subscribeNoAck3(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            String bindingKey,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, bindingKey, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    // SUBSCRIBE3

    protected boolean subscribe3(
            Boolean manualAck,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        // Mirrors the subscribeNoAck3 chain, passing manualAck unchanged as the first argument of
        // each inherited subscribe call; this entry ends as subscribe(manualAck, "notify",
        // options, A, B, C).
        return subscribe3(manualAck, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribe(manualAck, "notify", consumeOptions, payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            String messageType,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        // Calls subscribe directly instead of going through the ConsumeOptions overload; the
        // resulting call shape is the same.
        return subscribe(manualAck, messageType, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        // Same routing defaults as the ServiceInfo-only subscribeNoAck3: "notify", "custom",
        // "null" and createConsumeOptions().
        return subscribe(manualAck, serviceInfo, "notify", "custom", "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribe(manualAck, serviceInfo, "notify", exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribe(manualAck, serviceInfo, "notify", exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        return subscribe(manualAck, serviceInfo, messageType, exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        // Only the binding key is defaulted; manualAck and every routing value come from the
        // caller.
        return subscribe(manualAck, serviceInfo, messageType, exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3);
    }

    protected boolean subscribe3(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            String bindingKey,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3
    ) {
        // Builds options with createConsumeOptions() even though the caller chose the binding key.
        return subscribe(manualAck, serviceInfo, messageType, exchange, bindingKey, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3);
    }
}
