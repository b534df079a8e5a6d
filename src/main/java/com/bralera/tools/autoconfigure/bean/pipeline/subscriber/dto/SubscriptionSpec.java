/*
 * Bundles a validated SubscriptionCore with consumer settings, queue topology and exchange
 * topology into one subscription definition. The compact constructor requires the core and fills
 * the other three from their default factories when null. It then rejects exclusive queues and any
 * dead-letter arguments that conflict with the core's flag. deadLetterRouted() combines that same
 * flag with the queue arguments to tell settlement whether a rejected delivery has somewhere to
 * go.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.ExchangeTopology;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;

public record SubscriptionSpec(
        SubscriptionCore subscriptionCore,
        ConsumerSettings consumerSettings,
        QueueTopology queueTopology,
        ExchangeTopology exchangeTopology
) {
    public SubscriptionSpec {
        if (subscriptionCore == null) throw new RabbitConfigException("SubscriptionCore required");
        if (consumerSettings == null) consumerSettings = ConsumerSettings.defaultSettings();
        if (queueTopology == null) queueTopology = QueueTopology.persistent();
        if (exchangeTopology == null) exchangeTopology = ExchangeTopology.direct();
        if (queueTopology.exclusive())
            throw new RabbitConfigException("exclusive queues are not supported: the engine declares topology on the sender connection and consumes on the receiver connection, so an exclusive queue would be RESOURCE_LOCKED for the consumer");
        // Dead-lettering can come from two sources that must not both be set: the core's flag or
        // an explicit exchange in the queue arguments. A routing key alone is refused because it
        // needs an exchange.
        boolean explicitDeadLetterExchange = queueTopology.arguments().containsKey(QueueTopology.X_DEAD_LETTER_EXCHANGE);
        boolean deadLetterRoutingKey = queueTopology.arguments().containsKey(QueueTopology.X_DEAD_LETTER_ROUTING_KEY);
        if (subscriptionCore.deadLetterEnabled() && explicitDeadLetterExchange)
            throw new RabbitConfigException("deadLetterEnabled=true cannot be combined with explicit x-dead-letter-exchange");
        if (!explicitDeadLetterExchange && deadLetterRoutingKey)
            throw new RabbitConfigException("x-dead-letter-routing-key requires x-dead-letter-exchange");
    }

    /**
     * True when either source is active. For example, a false flag with x-dead-letter-exchange in
     * the arguments still gives true, so a nack rejects the delivery instead of acking it.
     */
    public boolean deadLetterRouted() {
        return subscriptionCore.deadLetterEnabled()
                || queueTopology.arguments().containsKey(QueueTopology.X_DEAD_LETTER_EXCHANGE);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder defaults match the constructor's null fallbacks, so passing null for an optional
     * part has the same effect as leaving it unset. The core starts null and fails at build()
     * unless it is given.
     */
    public static final class Builder {
        private SubscriptionCore subscriptionCore;
        private ConsumerSettings consumerSettings = ConsumerSettings.defaultSettings();
        private QueueTopology queueTopology = QueueTopology.persistent();
        private ExchangeTopology exchangeTopology = ExchangeTopology.direct();

        public Builder subscriptionCore(SubscriptionCore subscriptionCore) {
            this.subscriptionCore = subscriptionCore;
            return this;
        }

        public Builder consumerSettings(ConsumerSettings consumerSettings) {
            this.consumerSettings = consumerSettings;
            return this;
        }

        public Builder queueTopology(QueueTopology queueTopology) {
            this.queueTopology = queueTopology;
            return this;
        }

        public Builder exchangeTopology(ExchangeTopology exchangeTopology) {
            this.exchangeTopology = exchangeTopology;
            return this;
        }

        public SubscriptionSpec build() {
            return new SubscriptionSpec(subscriptionCore, consumerSettings, queueTopology, exchangeTopology);
        }
    }
}
