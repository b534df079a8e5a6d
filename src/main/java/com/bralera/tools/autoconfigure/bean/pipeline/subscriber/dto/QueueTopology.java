/*
 * Holds the durable, exclusive and auto-delete flags and the x-arguments used to declare a
 * subscriber queue. The builder checks each typed argument as it is set and stores durations in
 * milliseconds, e.g. messageTtl(Duration.ofSeconds(30)) puts 30000L under x-message-ttl. The
 * compact constructor freezes the arguments. When x-queue-type is the string "quorum", it also
 * rejects flag and overflow combinations that a quorum queue cannot have.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums.OverflowMode;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums.QueueType;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queue topology settings.
 *
 * @param autoDelete should match server value
 * @param durable    should match server value
 * @param exclusive  should match server value
 * @param arguments  should match server values
 */
public record QueueTopology(
        boolean autoDelete,
        boolean durable,
        boolean exclusive,
        Map<String, Object> arguments
) {

    /**
     * RabbitMQ queue argument keys used by the builder and by the quorum check.
     */
    public static final String X_EXPIRES                 = "x-expires";
    public static final String X_MESSAGE_TTL             = "x-message-ttl";
    public static final String X_MAX_LENGTH              = "x-max-length";
    public static final String X_MAX_LENGTH_BYTES        = "x-max-length-bytes";
    public static final String X_OVERFLOW                = "x-overflow";
    public static final String X_DEAD_LETTER_EXCHANGE    = "x-dead-letter-exchange";
    public static final String X_DEAD_LETTER_ROUTING_KEY = "x-dead-letter-routing-key";
    public static final String X_QUEUE_TYPE              = "x-queue-type";
    public static final String X_SINGLE_ACTIVE_CONSUMER  = "x-single-active-consumer";
    public static final String X_DELIVERY_LIMIT          = "x-delivery-limit";

    public QueueTopology {
        // Map.copyOf makes an immutable copy and throws NullPointerException on a null key or
        // value, so argument("k", null) fails at build.
        arguments = arguments == null
                ? Map.of()
                : Map.copyOf(arguments);
        // The check reads the stored value, so it applies whether the type came from queueType or
        // a raw argument call. Example: argument(X_QUEUE_TYPE, "quorum") with durable(false) fails
        // with "quorum queue must be durable".
        if ("quorum".equals(arguments.get(X_QUEUE_TYPE))) {
            if (!durable) {
                throw new RabbitConfigException("quorum queue must be durable");
            }
            if (exclusive) {
                throw new RabbitConfigException("quorum queue cannot be exclusive");
            }
            if (autoDelete) {
                throw new RabbitConfigException("quorum queue cannot be auto-delete");
            }
            if ("reject-publish-dlx".equals(arguments.get(X_OVERFLOW))) {
                throw new RabbitConfigException("quorum queue does not support reject-publish-dlx");
            }
        }
    }

    /**
     * Durable and not auto-deleted; exclusive stays false.
     */
    public static QueueTopology persistent() {
        return builder().durable(true).autoDelete(false).build();
    }

    /**
     * Not durable and auto-deleted; exclusive stays false.
     */
    public static QueueTopology ephemeral() {
        return builder().durable(false).autoDelete(true).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults to durable, not auto-delete and not exclusive. A later put for the same key
     * replaces an earlier one, so argument can overwrite a typed setter and the other way round.
     * build copies the map, so further builder calls do not change records already built.
     */
    public static final class Builder {
        private boolean autoDelete = false;
        private boolean durable = true;
        private boolean exclusive = false;
        private final Map<String, Object> arguments = new LinkedHashMap<>();

        public Builder autoDelete(boolean value) {
            this.autoDelete = value;
            return this;
        }

        public Builder durable(boolean value) {
            this.durable = value;
            return this;
        }

        public Builder exclusive(boolean value) {
            this.exclusive = value;
            return this;
        }

        /**
         * Null, zero and negative durations are rejected; the value is stored in milliseconds.
         */
        public Builder queueExpires(Duration duration) {
            if (duration == null || duration.isNegative() || duration.isZero()) {
                throw new RabbitConfigException("expires duration must be positive");
            }
            this.arguments.put(X_EXPIRES, duration.toMillis());
            return this;
        }

        public Builder maxLengthBytes(long bytes) {
            if (bytes <= 0) {
                throw new RabbitConfigException("maxLengthBytes must be positive");
            }
            this.arguments.put(X_MAX_LENGTH_BYTES, bytes);
            return this;
        }

        public Builder messageTtl(Duration duration) {
            if (duration == null || duration.isNegative() || duration.isZero()) {
                throw new RabbitConfigException("messageTtl duration must be positive");
            }
            this.arguments.put(X_MESSAGE_TTL, duration.toMillis());
            return this;
        }

        public Builder maxLength(long count) {
            if (count <= 0) {
                throw new RabbitConfigException("maxLength must be positive");
            }
            this.arguments.put(X_MAX_LENGTH, count);
            return this;
        }

        public Builder overflow(OverflowMode mode) {
            if (mode == null) {
                throw new RabbitConfigException("overflow mode is null");
            }
            this.arguments.put(X_OVERFLOW, mode.value());
            return this;
        }

        public Builder queueType(QueueType type) {
            if (type == null) {
                throw new RabbitConfigException("queueType is null");
            }
            this.arguments.put(X_QUEUE_TYPE, type.value());
            return this;
        }

        /**
         * No check here; false is stored as an explicit argument rather than left out.
         */
        public Builder singleActiveConsumer(boolean value) {
            this.arguments.put(X_SINGLE_ACTIVE_CONSUMER, value);
            return this;
        }

        public Builder argument(String key, Object value) {
            this.arguments.put(key, value);
            return this;
        }

        public Builder deliveryLimit(int attempts) {
            if (attempts <= 0) {
                throw new RabbitConfigException("deliveryLimit must be positive");
            }
            this.arguments.put(X_DELIVERY_LIMIT, attempts);
            return this;
        }

        public QueueTopology build() {
            return new QueueTopology(autoDelete, durable, exclusive, arguments);
        }
    }
}
