/*
 * Extends the three-payload overload layer to a fourth payload type, P4, by turning short argument
 * lists into calls to the inherited subscribe and subscribeNoAck methods. Each overload either
 * fills in the message type, options or routing values itself or passes to a sibling overload that
 * does. Defaults are the same throughout: message type "notify", exchange "custom", binding key
 * the string "null", and a createConsumeOptions() result when options are omitted. No state lives
 * here. The boolean result always comes from the inherited call.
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
 * The inherited subscribeNoAck3 and subscribe3 overloads stay callable on subclasses; the methods
 * here are the ones that also forward a Class<P4>.
 */
@Deprecated
public abstract class JobSubscriber4<P1, P2, P3, P4> extends JobSubscriber3<P1, P2, P3> {

    /**
     * Passes all six collaborators to JobSubscriber3 unchanged, which passes them further up the
     * chain.
     */
    public JobSubscriber4(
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
     * Two-step default: this overload supplies options, the next supplies "notify"; classes (A, B,
     * C, D) end as subscribeNoAck("notify", options, A, B, C, D).
     */
    protected boolean subscribeNoAck4(
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck4(createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * Reaches the short inherited form with four class tokens; ServiceInfo, exchange and binding
     * key are not involved.
     */
    protected boolean subscribeNoAck4(
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck("notify", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * The caller's message type replaces "notify"; options still come from createConsumeOptions()
     * through the next overload.
     */
    protected boolean subscribeNoAck4(
            String messageType,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck4(messageType, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * Terminal short-form overload: the caller supplies both message type and options.
     */
    protected boolean subscribeNoAck4(
            String messageType,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck(messageType, consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * Routing defaults in full: (info, A, B, C, D) becomes subscribeNoAck(info, "notify",
     * "custom", "null", options, A, B, C, D).
     */
    protected boolean subscribeNoAck4(
            ServiceInfo serviceInfo,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck(serviceInfo, "notify", "custom", "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * The single String after ServiceInfo is the exchange; the message type is still "notify".
     */
    protected boolean subscribeNoAck4(
            ServiceInfo serviceInfo,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck(serviceInfo, "notify", exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * Keeps the caller's options; message type and binding key are still defaulted.
     */
    protected boolean subscribeNoAck4(
            ServiceInfo serviceInfo,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck(serviceInfo, "notify", exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * First String is the message type, second the exchange; swapping them would route to
     * different names without any error raised here.
     */
    protected boolean subscribeNoAck4(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * Only the binding key, the literal "null", is supplied here.
     */
    protected boolean subscribeNoAck4(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    /**
     * A chosen binding key always comes with createConsumeOptions(); to pair it with custom
     * options, call the inherited subscribeNoAck directly.
     */
    protected boolean subscribeNoAck4(
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            String bindingKey,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        return subscribeNoAck(serviceInfo, messageType, exchange, bindingKey, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    // SUBSCRIBE 4

    protected boolean subscribe4(
            Boolean manualAck,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Each subscribe4 overload takes manualAck first and passes it on unchanged; this one adds
        // default options and reaches subscribe(manualAck, "notify", options, A, B, C, D).
        return subscribe4(manualAck, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Short inherited subscribe form with a fixed "notify" message type.
        return subscribe(manualAck, "notify", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            String messageType,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Goes straight to subscribe rather than through the ConsumeOptions overload above; the
        // call shape is the same.
        return subscribe(manualAck, messageType, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Defaults message type, exchange, binding key and options together.
        return subscribe(manualAck, serviceInfo, "notify", "custom", "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // The String is the exchange; message type stays "notify".
        return subscribe(manualAck, serviceInfo, "notify", exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Caller's options are kept; message type and binding key are defaulted.
        return subscribe(manualAck, serviceInfo, "notify", exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Message type precedes exchange in the argument list.
        return subscribe(manualAck, serviceInfo, messageType, exchange, "null", createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            ConsumeOptions consumeOptions,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Only the binding key is defaulted.
        return subscribe(manualAck, serviceInfo, messageType, exchange, "null", consumeOptions, payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }

    protected boolean subscribe4(
            Boolean manualAck,
            ServiceInfo serviceInfo,
            String messageType,
            String exchange,
            String bindingKey,
            Class<P1> payloadClass1,
            Class<P2> payloadClass2,
            Class<P3> payloadClass3,
            Class<P4> payloadClass4
    ) {
        // Caller-chosen binding key with options always from createConsumeOptions().
        return subscribe(manualAck, serviceInfo, messageType, exchange, bindingKey, createConsumeOptions(), payloadClass1, payloadClass2, payloadClass3, payloadClass4);
    }
}
