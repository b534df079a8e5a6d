/*
 * Describes one received AMQP delivery. The compact constructor turns null strings into empty
 * strings and a null receive time into the current instant. It stores the headers as an
 * unmodifiable, insertion-ordered copy, so readers never see a null field or a map that changes
 * later. from reads the envelope and property values through DeliveryProperties and stamps the
 * receive time.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto;

import com.rabbitmq.client.Delivery;
import com.bralera.tools.autoconfigure.bean.pipeline.DeliveryProperties;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Delivery-level metadata derived from an AMQP delivery.
 */
public record DeliveryMetadata(
        String queueName,
        String exchange,
        String routingKey,
        long deliveryTag,
        boolean redelivered,
        String messageId,
        String correlationId,
        String payloadType,
        Map<String, Object> headers,
        Instant receivedAt
) {

    public DeliveryMetadata {
        queueName     = queueName != null ? queueName : "";
        exchange      = exchange != null ? exchange : "";
        routingKey    = routingKey != null ? routingKey : "";
        messageId     = messageId != null ? messageId : "";
        correlationId = correlationId != null ? correlationId : "";
        payloadType   = payloadType != null ? payloadType : "";
        // A LinkedHashMap copy keeps the header order and, unlike Map.copyOf, accepts null header
        // values; a null map becomes an empty one.
        headers       = headers == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        receivedAt    = receivedAt != null ? receivedAt : Instant.now();
    }

    /**
     * Every field takes the builder default: empty strings, no headers, deliveryTag -1, not
     * redelivered, received now.
     */
    public static DeliveryMetadata defaultMetadata() {
        return new Builder().build();
    }

    /**
     * receivedAt is the moment this method runs, not a time taken from the delivery.
     */
    public static DeliveryMetadata from(String queueName, Delivery delivery) {
        return builder()
                .queueName(queueName)
                .exchange(DeliveryProperties.exchange(delivery))
                .routingKey(DeliveryProperties.routingKey(delivery))
                .deliveryTag(DeliveryProperties.deliveryTag(delivery))
                .redelivered(DeliveryProperties.redelivered(delivery))
                .messageId(DeliveryProperties.messageId(delivery))
                .correlationId(DeliveryProperties.correlationId(delivery))
                .payloadType(DeliveryProperties.payloadType(delivery))
                .headers(DeliveryProperties.headers(delivery))
                .receivedAt(Instant.now())
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters accept null and do no checks; the record constructor normalizes the values when
     * build runs.
     */
    public static class Builder {
        private String queueName = "";
        private String exchange = "";
        private String routingKey = "";
        private long deliveryTag = -1L;
        private boolean redelivered;
        private String messageId = "";
        private String correlationId = "";
        private String payloadType = "";
        private Map<String, Object> headers = Map.of();
        /**
         * Evaluated when the builder is created, so a builder kept for a while stamps that earlier
         * instant unless receivedAt is set.
         */
        private Instant receivedAt = Instant.now();

        public Builder queueName(String queueName) { this.queueName = queueName; return this; }
        public Builder exchange(String exchange) { this.exchange = exchange; return this; }
        public Builder routingKey(String routingKey) { this.routingKey = routingKey; return this; }
        public Builder deliveryTag(long deliveryTag) { this.deliveryTag = deliveryTag; return this; }
        public Builder redelivered(boolean redelivered) { this.redelivered = redelivered; return this; }
        public Builder messageId(String messageId) { this.messageId = messageId; return this; }
        public Builder correlationId(String correlationId) { this.correlationId = correlationId; return this; }
        public Builder payloadType(String payloadType) { this.payloadType = payloadType; return this; }
        public Builder headers(Map<String, Object> headers) { this.headers = headers; return this; }
        public Builder receivedAt(Instant receivedAt) { this.receivedAt = receivedAt; return this; }

        public DeliveryMetadata build() {
            return new DeliveryMetadata(
                    queueName, exchange, routingKey, deliveryTag, redelivered,
                    messageId, correlationId, payloadType, headers, receivedAt
            );
        }
    }
}
