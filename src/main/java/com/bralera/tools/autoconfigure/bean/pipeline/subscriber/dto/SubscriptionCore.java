/*
 * Holds the validated core of one subscription: ack mode, channel, source service, binding key,
 * dead-letter flag and payload classes. The compact constructor rejects any missing or blank
 * field. It also rejects the one forbidden combination, dead-lettering without manual acks, and
 * then stores an unmodifiable copy of the payload list. The nested builder only gathers values and
 * hands them to that constructor, so every instance passes the same checks however it is made.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.Channel;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums.AckMode;

import java.util.List;
import java.util.Objects;

public record SubscriptionCore(
        AckMode ackMode,
        Channel channel,
        String sourceService,
        String bindingKey,
        boolean deadLetterEnabled,
        List<Class<?>> payloadTypes
) {
    public SubscriptionCore {
        if (ackMode == null) throw new RabbitConfigException("ackMode required");
        if (channel == null) throw new RabbitConfigException("channel required");
        if (sourceService == null || sourceService.isBlank()) throw new RabbitConfigException("sourceService required");
        if (bindingKey == null || bindingKey.isBlank()) throw new RabbitConfigException("bindingKey required");
        if (payloadTypes == null || payloadTypes.isEmpty())
            throw new RabbitConfigException("payloadTypes required");
        if (payloadTypes.stream().anyMatch(Objects::isNull))
            throw new RabbitConfigException("payloadTypes must not contain null values");
        // Dead-lettering needs the library to reject deliveries, and only MANUAL settles them; for
        // example, AUTO with deadLetterEnabled=true fails here.
        if (ackMode != AckMode.MANUAL && deadLetterEnabled)
            throw new RabbitConfigException("deadLetterEnabled=true is allowed only with AckMode.MANUAL");
        // Copying after the checks means later changes to the caller's list cannot reach this
        // record.
        payloadTypes = List.copyOf(payloadTypes);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults are MANUAL with dead-lettering on, so choosing AUTO or NO_ACK also needs
     * deadLetterEnabled(false) or build() throws. payloadTypes starts empty and must be set.
     */
    public static final class Builder {
        private AckMode ackMode = AckMode.MANUAL;
        private Channel channel;
        private String sourceService;
        private String bindingKey;
        private boolean deadLetterEnabled = true;
        private List<Class<?>> payloadTypes = List.of();

        public Builder ackMode(AckMode ackMode) {
            this.ackMode = ackMode;
            return this;
        }

        public Builder channel(Channel channel) {
            this.channel = channel;
            return this;
        }

        public Builder sourceService(String sourceService) {
            this.sourceService = sourceService;
            return this;
        }

        public Builder bindingKey(String bindingKey) {
            this.bindingKey = bindingKey;
            return this;
        }

        public Builder deadLetterEnabled(boolean deadLetterEnabled) {
            this.deadLetterEnabled = deadLetterEnabled;
            return this;
        }

        public Builder payloadTypes(Class<?>... payloadTypes) {
            // List.of throws NullPointerException on a null element before the constructor's own
            // null check runs, while a null array becomes null and fails as missing.
            this.payloadTypes = payloadTypes == null ? null : List.of(payloadTypes);
            return this;
        }

        public Builder payloadTypes(List<Class<?>> payloadTypes) {
            this.payloadTypes = payloadTypes;
            return this;
        }

        public SubscriptionCore build() {
            return new SubscriptionCore(ackMode,
                    channel,
                    sourceService,
                    bindingKey,
                    deadLetterEnabled,
                    payloadTypes);
        }
    }
}
