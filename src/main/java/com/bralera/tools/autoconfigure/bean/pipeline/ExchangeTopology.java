/*
 * Immutable exchange declaration with a builder whose defaults give a durable, non-auto-delete,
 * non-internal direct exchange; the type factories change only the type.
 */
package com.bralera.tools.autoconfigure.bean.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Declarative properties of an exchange.
 */
public record ExchangeTopology(
        String type,
        boolean durable,
        boolean autoDelete,
        boolean internal,
        Map<String, Object> arguments
) {

    public ExchangeTopology {
        // Map.copyOf makes the arguments unmodifiable and rejects null keys or values with a
        // NullPointerException, while a null map becomes empty. The copy also detaches the record
        // from the builder's map, so later argument calls on a reused builder leave built records
        // unchanged.
        arguments = arguments == null ? Map.of() : Map.copyOf(arguments);
    }

    public static ExchangeTopology direct() {
        return builder().type("direct").build();
    }

    public static ExchangeTopology topic() {
        return builder().type("topic").build();
    }

    public static ExchangeTopology fanout() {
        return builder().type("fanout").build();
    }

    public static ExchangeTopology headers() {
        return builder().type("headers").build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String type = "direct";
        private boolean durable = true;
        private boolean autoDelete = false;
        private boolean internal = false;
        private final Map<String, Object> arguments = new LinkedHashMap<>();

        public Builder type(String value) { this.type = value; return this; }

        public Builder durable(boolean value) { this.durable = value; return this; }

        public Builder autoDelete(boolean value) { this.autoDelete = value; return this; }

        public Builder internal(boolean value) { this.internal = value; return this; }

        /**
         * A repeated key replaces the earlier value; insertion order is not kept once the record
         * copies the map.
         */
        public Builder argument(String key, Object value) { this.arguments.put(key, value); return this; }

        public ExchangeTopology build() {
            return new ExchangeTopology(type, durable, autoDelete, internal, arguments);
        }
    }
}
