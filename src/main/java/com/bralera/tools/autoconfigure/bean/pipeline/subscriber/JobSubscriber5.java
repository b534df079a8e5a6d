/*
 * Completes the overload stack for subscribers that accept five payload types, turning short
 * argument lists into calls to the inherited subscribe and subscribeNoAck methods. The
 * subscribeNoAck5 overloads with no ServiceInfo reach the short inherited form through a sibling
 * overload. The ServiceInfo overloads call the long form, which carries exchange and binding key.
 * The subscribe5 family follows the same routing with a leading manualAck flag that is passed
 * along unchanged. Omitted arguments take the same defaults as the lower-arity classes: "notify",
 * "custom", the string "null", and createConsumeOptions(). No fields are declared here.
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
 * Adds P5 to the four inherited payload types; Class<P1> to Class<P5> are always forwarded in that
 * order, never checked or reordered.
 */
@Deprecated
public abstract class JobSubscriber5<P1, P2, P3, P4, P5> extends JobSubscriber4<P1, P2, P3, P4> {

    /**
     * Hands the six collaborators to JobSubscriber4 as received; this class declares no fields to
     * set.
     */
    public JobSubscriber5(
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
     * Adds options first, then the next overload adds "notify": classes (A, B, C, D, E) end as
     * subscribeNoAck("notify", options, A, B, C, D, E).
     */
    protected boolean subscribeNoAck5(
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck5(createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * Short inherited form with five class tokens; no routing values are passed.
     */
    protected boolean subscribeNoAck5(
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck("notify", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * A leading String is read as the message type; a leading ServiceInfo picks the routing
     * overloads instead.
     */
    protected boolean subscribeNoAck5(
            String messageType,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck5(messageType, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * Terminal short-form overload: message type and options are the caller's, unchanged.
     */
    protected boolean subscribeNoAck5(
            String messageType,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck(messageType, consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * Every routing value defaulted: (info, A, B, C, D, E) becomes subscribeNoAck(info, "notify",
     * "custom", "null", options, A, B, C, D, E); the binding key is the text "null", not a null
     * reference.
     */
    protected boolean subscribeNoAck5(
            ServiceInfo serviceInfo,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck(serviceInfo, "notify", "custom", "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * One String after ServiceInfo means exchange, so (info, "jobs", ...) sends "jobs" as the
     * exchange with message type "notify".
     */
    protected boolean subscribeNoAck5(
            ServiceInfo serviceInfo,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck(serviceInfo, "notify", exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * Same as the exchange overload but passes the caller's options instead of building new ones.
     */
    protected boolean subscribeNoAck5(
            ServiceInfo serviceInfo,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck(serviceInfo, "notify", exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * Two Strings after ServiceInfo are read as message type, then exchange; the order is
     * positional only.
     */
    protected boolean subscribeNoAck5(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * Only the binding key is filled in here.
     */
    protected boolean subscribeNoAck5(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    /**
     * The explicit binding key always comes with createConsumeOptions(); no overload here pairs a
     * chosen key with chosen options, so call the inherited method for that.
     */
    protected boolean subscribeNoAck5(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            String bindingKey,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, bindingKey, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    // SUBSCRIBE 5

    protected boolean subscribe5(
            Boolean manualAck,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // Start of the acknowledging variants: manualAck leads every subscribe5 overload and
        // reaches subscribe untouched; here classes (A, B, C, D, E) end as subscribe(manualAck,
        // "notify", options, A, B, C, D, E).
        return subscribe5(manualAck, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // Fixes the message type to "notify" and keeps the caller's options.
        return subscribe(manualAck, "notify", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            String messageType,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // Calls subscribe directly instead of through the ConsumeOptions overload; the call shape
        // is the same as the subscribeNoAck5 equivalent.
        return subscribe(manualAck, messageType, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // All routing defaults at once: "notify", "custom", "null", and createConsumeOptions().
        return subscribe(manualAck, serviceInfo, "notify", "custom", "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // The String is the exchange; message type stays "notify".
        return subscribe(manualAck, serviceInfo, "notify", exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // Keeps the caller's options; message type "notify" and binding key "null" are filled in.
        return subscribe(manualAck, serviceInfo, "notify", exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // Message type comes before exchange; binding key and options are defaulted.
        return subscribe(manualAck, serviceInfo, messageType, exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // Only the binding key is defaulted; every other argument passes through.
        return subscribe(manualAck, serviceInfo, messageType, exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }

    protected boolean subscribe5(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            String bindingKey,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4,
            Class<P5> payloadClass5
    ) {
        // The binding key is the caller's, but options still come from createConsumeOptions().
        return subscribe(manualAck, serviceInfo, messageType, exchange, bindingKey, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4, payloadClass5);
    }
}
