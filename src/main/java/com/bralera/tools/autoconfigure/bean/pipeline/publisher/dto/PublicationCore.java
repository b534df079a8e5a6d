/*
 * Holds the channel and routing key a publication needs and rejects a null for either at
 * construction. The builder only collects the two values and leaves every check to the record
 * constructor.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.Channel;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;

public record PublicationCore(Channel channel, String routingKey) {

    /**
     * Both checks run on every path, so build() on a builder with a field left unset throws
     * RabbitConfigException instead of returning a partial core.
     */
    public PublicationCore {
        if (channel == null) {
            throw new RabbitConfigException("channel required");
        }
        if (routingKey == null) {
            throw new RabbitConfigException("routingKey required");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Channel channel;
        private String routingKey;

        public Builder channel(Channel channel) {
            this.channel = channel;
            return this;
        }

        public Builder routingKey(String routingKey) {
            this.routingKey = routingKey;
            return this;
        }

        public PublicationCore build() {
            return new PublicationCore(channel, routingKey);
        }
    }
}
