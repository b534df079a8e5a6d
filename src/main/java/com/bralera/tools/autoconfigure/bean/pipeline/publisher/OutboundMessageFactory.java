package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitEncodeException;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.rabbitmq.CorrelableOutboundMessage;
import reactor.rabbitmq.OutboundMessage;

/**
 * Builds one persistent JSON message per event, each with a fresh random UUID as message id and
 * the event itself attached as correlation metadata.
 */
public class OutboundMessageFactory {

    private static final Logger logger = LogManager.getLogger(OutboundMessageFactory.class);

    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * AMQP delivery mode 2 marks the message persistent; mode 1 would be transient.
     */
    private static final int DELIVERY_MODE_PERSISTENT = 2;
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";

    private final ObjectMapper objectMapper;
    private final StatusService statusService;

    /** Hot-path cache: once the token has been resolved it is reused for every message. */
    private volatile String serviceToken;
    /** Gates the once-per-outage WARN so it is not spammed on every message. */
    private final AtomicBoolean missingTokenWarned = new AtomicBoolean();

    public OutboundMessageFactory(ObjectMapper objectMapper, StatusService statusService) {
        this.objectMapper = objectMapper;
        this.statusService = statusService;
    }

    public OutboundMessage buildMessage(PublicationAddress address, Object event) {
        // Properties are built before the body is encoded, so the token lookup runs even for an
        // event that later fails to encode.
        return new CorrelableOutboundMessage(
                address.exchange(),
                address.routingKey(),
                buildProperties(event),
                encode(event),
                event);
    }

    /**
     * Serialize with the injected {@link ObjectMapper}; a serialization failure is wrapped in a
     * {@link RabbitEncodeException} carrying the event.
     */
    private byte[] encode(Object event) {
        try {
            return objectMapper.writeValueAsBytes(event);
        } catch (JsonProcessingException e) {
            throw new RabbitEncodeException(
                    "encode failed for type=" + event.getClass().getSimpleName(), event, e);
        }
    }

    private AMQP.BasicProperties buildProperties(Object event) {
        String token = serviceToken();
        // Map.of rejects null values, so a missing token gives null headers and no Authorization
        // header at all, rather than an empty value.
        Map<String, Object> headers = (token == null) ? null : Map.of(AUTHORIZATION_HEADER_NAME, token);
        return new AMQP.BasicProperties.Builder()
                .contentType(CONTENT_TYPE_JSON)
                .deliveryMode(DELIVERY_MODE_PERSISTENT)
                .messageId(UUID.randomUUID().toString())
                .timestamp(new Date())
                .type(event.getClass().getSimpleName())
                .headers(headers)
                .build();
    }

    /**
     * Resolve and memoize the service JW token used to authenticate every publish. When it is
     * unavailable the message is still published, but without an Authorization header, so a
     * missing token is logged once per outage edge rather than per message.
     */
    private String serviceToken() {
        String token = this.serviceToken;
        if (token == null) {
            // Only a non-null token stays cached. While it is null, every message asks
            // StatusService again, so recovery needs no restart. Nothing in this class clears a
            // cached token once it is set.
            token = statusService.getServiceJwToken();
            this.serviceToken = token;
        }
        if (token == null) {
            // Only the thread that flips the flag from false to true logs, so concurrent
            // publishers emit one WARN per outage.
            if (missingTokenWarned.compareAndSet(false, true)) {
                logger.warn("[RMQ] service JWT unavailable; publishing WITHOUT Authorization header"
                        + " — subscribers will reject these deliveries. Check the JWT access-token"
                        + " secret / StatusService.getServiceJwToken()");
            }
        } else {
            // Recovered: re-arm so a later outage logs its one WARN.
            missingTokenWarned.compareAndSet(true, false);
        }
        return token;
    }
}
