package com.bralera.tools.autoconfigure.bean.pipeline;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;

import java.util.Map;
import java.util.function.Function;

/**
 * Convenience accessor for the properties and envelope of a delivered message.
 *
 * <p>Missing properties are returned as empty values instead of {@code null}.
 */
public final class DeliveryProperties {

    private DeliveryProperties() {
    }

    public static String messageId(AMQP.BasicProperties properties) {
        return readProperty(properties, AMQP.BasicProperties::getMessageId, "");
    }

    public static String payloadType(AMQP.BasicProperties properties) {
        return readProperty(properties, AMQP.BasicProperties::getType, "");
    }

    public static String correlationId(AMQP.BasicProperties properties) {
        return readProperty(properties, AMQP.BasicProperties::getCorrelationId, "");
    }

    public static Map<String, Object> headers(AMQP.BasicProperties properties) {
        // Without properties or headers, an immutable empty map is returned. Otherwise the
        // properties' own map is returned uncopied, so treat the result as read-only.
        if (properties == null || properties.getHeaders() == null) {
            return Map.of();
        }
        return properties.getHeaders();
    }

    // ---- Delivery-level conveniences ----

    public static String messageId(Delivery delivery) {
        // The delivery itself must be non-null; only its properties and envelope may be absent.
        return messageId(delivery.getProperties());
    }

    public static String payloadType(Delivery delivery) {
        return payloadType(delivery.getProperties());
    }

    public static String correlationId(Delivery delivery) {
        return correlationId(delivery.getProperties());
    }

    public static Map<String, Object> headers(Delivery delivery) {
        return headers(delivery.getProperties());
    }

    // ---- Envelope (broker-assigned) ----

    /** Exchange the message was published to (never {@code null}). */
    public static String exchange(Delivery delivery) {
        Envelope envelope = delivery.getEnvelope();
        // An empty string is also the AMQP default exchange name, so "" does not tell a missing
        // envelope from a publish to the default exchange.
        if (envelope == null || envelope.getExchange() == null) {
            return "";
        }
        return envelope.getExchange();
    }

    /** Routing key the message was published with (never {@code null}). */
    public static String routingKey(Delivery delivery) {
        Envelope envelope = delivery.getEnvelope();
        if (envelope == null || envelope.getRoutingKey() == null) {
            return "";
        }
        return envelope.getRoutingKey();
    }

    /** Per-channel delivery tag, or {@code -1} without an envelope. */
    public static long deliveryTag(Delivery delivery) {
        Envelope envelope = delivery.getEnvelope();
        // -1 only marks a missing envelope.
        return envelope == null ? -1L : envelope.getDeliveryTag();
    }

    /** Whether the broker redelivered this message after a previous attempt. */
    public static boolean redelivered(Delivery delivery) {
        Envelope envelope = delivery.getEnvelope();
        return envelope != null && envelope.isRedeliver();
    }

    /** {@code "tag=<n>, messageId=<id>"} describing the delivery in log messages. */
    public static String scope(Delivery delivery) {
        // Example: tag 7 with no message id gives "tag=7, messageId="; without an envelope the tag
        // part is "tag=-1".
        return "tag=" + deliveryTag(delivery) + ", messageId=" + messageId(delivery);
    }

    /**
     * The default replaces both absent properties and a null field value.
     */
    private static <T> T readProperty(AMQP.BasicProperties props, Function<AMQP.BasicProperties, T> getter, T defaultValue) {
        if (props == null) {
            return defaultValue;
        }
        T value = getter.apply(props);
        return value == null ? defaultValue : value;
    }
}
