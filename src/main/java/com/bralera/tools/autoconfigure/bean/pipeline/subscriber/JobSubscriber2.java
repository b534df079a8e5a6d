/*
 * Two-payload version of the single-class overloads: each method fills the same defaults and
 * delegates to the inherited subscribeNoAck or subscribe, passing payloadClass1 then payloadClass2
 * as the payload types in that order. Because it extends JobSubscriber1<P1>, a subclass also keeps
 * the single-class subscribeNoAck1 and subscribe1 forms for P1. Defaults are message type
 * "notify", exchange "custom", binding key "null" and options from createConsumeOptions(). The
 * NoAck family carries no ack flag while subscribe2 forwards manualAck, and each result is the
 * base call's boolean.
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
public abstract class JobSubscriber2<P1, P2> extends JobSubscriber1<P1> {

    /**
     * Forwards every collaborator to JobSubscriber1 unchanged; no extra state is added for the
     * second type.
     */
    public JobSubscriber2(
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
     * Builds default options and routes through the options overload below, which supplies the
     * "notify" message type.
     */
    protected boolean subscribeNoAck2(Class<P1> payloadClass1, Class<P2> payloadClass2) {
        return subscribeNoAck2(createConsumeOptions(), payloadClass1, payloadClass2);
    }

    protected boolean subscribeNoAck2(
            ConsumeOptions consumeOptions, Class<P1> payloadClass1,
            Class<P2> payloadClass2
    ) {
        // Calls the base form without service info, exchange or binding key, passing both classes
        // as the varargs in declaration order.
        return subscribeNoAck("notify", consumeOptions,  payloadClass1, payloadClass2);
    }

    /**
     * The caller chooses the message type; fresh options are built here and handed to the next
     * overload, which calls the base directly.
     */
    protected boolean subscribeNoAck2(
            String messageType, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribeNoAck2(
                messageType, createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    protected boolean subscribeNoAck2(
            String messageType, ConsumeOptions consumeOptions, Class<P1> payloadClass1,
            Class<P2> payloadClass2
    ) {
        return subscribeNoAck(
                messageType, consumeOptions, payloadClass1, payloadClass2
        );
    }

    /**
     * Example: subscribeNoAck2(info, A.class, B.class) becomes subscribeNoAck(info, "notify",
     * "custom", "null", createConsumeOptions(), A.class, B.class).
     */
    protected boolean subscribeNoAck2(
            ServiceInfo serviceInfo, Class<P1> payloadClass1,
            Class<P2> payloadClass2
    ) {
        // In every service-info overload that does not take a key, the binding key is the string
        // "null", not a null reference.
        return subscribeNoAck(
                serviceInfo, "notify", "custom", "null",
                createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    protected boolean subscribeNoAck2(
            ServiceInfo serviceInfo, String exchange, Class<P1> payloadClass1,
            Class<P2> payloadClass2
    ) {
        return subscribeNoAck(
                serviceInfo, "notify", exchange, "null",
                createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    /**
     * Only the exchange and options come from the caller here; message type and binding key keep
     * their defaults.
     */
    protected boolean subscribeNoAck2(
            ServiceInfo serviceInfo, String exchange, ConsumeOptions consumeOptions,
            Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribeNoAck(
                serviceInfo, "notify", exchange, "null", consumeOptions,
                payloadClass1, payloadClass2
        );
    }

    protected boolean subscribeNoAck2(
            ServiceInfo serviceInfo, String messageType, String exchange,
            Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribeNoAck(
                serviceInfo, messageType, exchange, "null",
                createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    protected boolean subscribeNoAck2(
            ServiceInfo serviceInfo, String messageType, String exchange,
            ConsumeOptions consumeOptions, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribeNoAck(
                serviceInfo, messageType, exchange, "null", consumeOptions, payloadClass1,
                payloadClass2
        );
    }

    /**
     * This is the sole NoAck form that sets a binding key; it always builds default options, as no
     * overload takes both a key and options.
     */
    protected boolean subscribeNoAck2(
            ServiceInfo serviceInfo, String messageType, String exchange,
            String bindingKey, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribeNoAck(
                serviceInfo, messageType, exchange, bindingKey,
                createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    /**
     * Ack-mode entry point: manualAck is a Boolean forwarded as given, null included, since this
     * layer does not check it.
     */
    protected boolean subscribe2(Boolean manualAck, Class<P1> payloadClass1, Class<P2> payloadClass2) {
        return subscribe2(manualAck, createConsumeOptions(), payloadClass1, payloadClass2);
    }

    /**
     * Goes straight to the base subscribe with "notify"; the shorter overload above routes through
     * here.
     */
    protected boolean subscribe2(
            Boolean manualAck, ConsumeOptions consumeOptions,
            Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, "notify", consumeOptions, payloadClass1, payloadClass2
        );
    }

    /**
     * Unlike the NoAck message-type overload, this one calls the base directly rather than routing
     * through another subscribe2.
     */
    protected boolean subscribe2(
            Boolean manualAck, String messageType, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, messageType, createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    /**
     * Example: subscribe2(false, info, A.class, B.class) calls subscribe(false, info, "notify",
     * "custom", "null", createConsumeOptions(), A.class, B.class).
     */
    protected boolean subscribe2(
            Boolean manualAck, ServiceInfo serviceInfo, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, serviceInfo, "notify", "custom",
                "null", createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    protected boolean subscribe2(
            Boolean manualAck, ServiceInfo serviceInfo, String exchange,
            Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, serviceInfo, "notify", exchange,
                "null", createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    protected boolean subscribe2(
            Boolean manualAck, ServiceInfo serviceInfo, String exchange,
            ConsumeOptions consumeOptions, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, serviceInfo, "notify", exchange,
                "null", consumeOptions, payloadClass1, payloadClass2
        );
    }

    protected boolean subscribe2(
            Boolean manualAck, ServiceInfo serviceInfo, String messageType,
            String exchange, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, serviceInfo, messageType, exchange,
                "null", createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

    /**
     * Full form short of a binding key: the caller supplies message type, exchange and options,
     * and the key is fixed to "null".
     */
    protected boolean subscribe2(
            Boolean manualAck, ServiceInfo serviceInfo, String messageType,
            String exchange, ConsumeOptions consumeOptions,
            Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, serviceInfo, messageType, exchange, "null",
                consumeOptions, payloadClass1, payloadClass2
        );
    }

    /**
     * Sets the binding key with default options; swapping payloadClass1 and payloadClass2 changes
     * the order in which the base receives them.
     */
    protected boolean subscribe2(
            Boolean manualAck, ServiceInfo serviceInfo, String messageType,
            String exchange, String bindingKey, Class<P1> payloadClass1, Class<P2> payloadClass2
    ) {
        return subscribe(
                manualAck, serviceInfo, messageType, exchange, bindingKey,
                createConsumeOptions(), payloadClass1, payloadClass2
        );
    }

}
