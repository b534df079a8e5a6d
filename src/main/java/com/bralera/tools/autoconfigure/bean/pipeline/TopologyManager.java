/*
 * Turns exchange and queue settings plus address objects into reactor-rabbitmq declarations, and
 * returns them as one Mono that completes when every declaration in the chain has completed. A
 * publisher gets only its exchange. A subscriber gets an exchange, a queue and a routing-key
 * binding between them. When all three dead-letter names are non-empty, a subscriber also gets a
 * direct dead-letter exchange, queue and binding, which are declared first. Steps are chained with
 * then(), so each starts after the previous one completes and any error ends the chain.
 */
package com.bralera.tools.autoconfigure.bean.pipeline;

import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.QueueTopology;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;

import java.util.LinkedHashMap;
import java.util.Map;

import reactor.core.publisher.Mono;
import reactor.rabbitmq.BindingSpecification;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.Sender;

/**
 * Manages RabbitMQ topology: exchanges, queues, and bindings.
 */
public class TopologyManager {

    /**
     * Every declaration made by this class goes through this sender.
     */
    private final Sender sender;

    public TopologyManager(Sender sender) {
        this.sender = sender;
    }

    /**
     * Declares the exchange topology required for a publisher.
     */
    public Mono<Void> declarePublisher(PublicationAddress publicationAddress,
                                       PublicationSpec publicationSpec) {
        ExchangeTopology exchangeTopology = publicationSpec.exchangeTopology();
        // The exchange name comes from the address; the type and the durable, auto-delete and
        // internal flags come from the publication's topology settings.
        ExchangeSpecification spec = ExchangeSpecification.exchange(publicationAddress.exchange())
                .type(exchangeTopology.type())
                .durable(exchangeTopology.durable())
                .autoDelete(exchangeTopology.autoDelete())
                .internal(exchangeTopology.internal());

        // Arguments are applied only when the map is non-empty, so an empty map leaves the
        // specification's default arguments untouched.
        if (!exchangeTopology.arguments().isEmpty()) {
            spec.arguments(exchangeTopology.arguments());
        }

        // then() drops the declare result, so callers see only completion or an error.
        return sender.declareExchange(spec).then();
    }

    /**
     * Declares the full topology for a subscriber: exchanges, queue, bindings.
     */
    public Mono<Void> declareSubscriber(SubscriptionSpec subscriptionSpec,
                                        SubscriptionAddress address) {
        QueueTopology queueTopology = subscriptionSpec.queueTopology();
        ExchangeTopology exchangeTopology = subscriptionSpec.exchangeTopology();

        // Built the same way as the publisher exchange, but named by the subscription's exchange
        // address.
        ExchangeSpecification exchangeSpecification = ExchangeSpecification.exchange(address.exchangeAddress())
                .type(exchangeTopology.type())
                .durable(exchangeTopology.durable())
                .autoDelete(exchangeTopology.autoDelete())
                .internal(exchangeTopology.internal());

        if (!exchangeTopology.arguments().isEmpty()) {
            exchangeSpecification.arguments(exchangeTopology.arguments());
        }

        // Routes messages that arrive at the subscription exchange with the address's routing key
        // into the subscription queue.
        BindingSpecification bindingSpecification = BindingSpecification.binding()
                .exchange(address.exchangeAddress())
                .routingKey(address.routingKey())
                .queue(address.queueName());

        QueueSpecification queueSpecification = QueueSpecification.queue(address.queueName())
                .durable(queueTopology.durable())
                .autoDelete(queueTopology.autoDelete())
                .exclusive(queueTopology.exclusive());

        // The configured arguments are copied into a new map, so the topology's own map is not
        // changed. The two dead-letter entries are then put on top and replace any entries with
        // the same keys. For example, settings that already hold a dead-letter exchange name end
        // up with the address's exchangeAddressDlq instead.
        if (hasDeadLetter(address)) {
            Map<String, Object> effectiveArgs = new LinkedHashMap<>(queueTopology.arguments());
            effectiveArgs.put(QueueTopology.X_DEAD_LETTER_EXCHANGE, address.exchangeAddressDlq());
            effectiveArgs.put(QueueTopology.X_DEAD_LETTER_ROUTING_KEY, address.routingKeyDlq());
            queueSpecification.arguments(effectiveArgs);

            // Order of declaration: the dead-letter exchange, queue and binding first, then the
            // main exchange, queue and binding.
            return declareSubscriberDlq(address)
                    .then(sender.declareExchange(exchangeSpecification))
                    .then(sender.declareQueue(queueSpecification))
                    .then(sender.bind(bindingSpecification))
                    .then();
        } else {
            // With no dead-letter routing, the configured queue arguments are used as they stand,
            // and only when there are any.
            if (!queueTopology.arguments().isEmpty()) {
                queueSpecification.arguments(queueTopology.arguments());
            }

            return sender.declareExchange(exchangeSpecification)
                    .then(sender.declareQueue(queueSpecification))
                    .then(sender.bind(bindingSpecification))
                    .then();
        }
    }

    /**
     * Declares Dead Letter Queue topology for a subscriber.
     */
    private Mono<Void> declareSubscriberDlq(SubscriptionAddress address) {
        // The dead-letter exchange is always direct and durable, whatever the subscription's
        // exchange settings say. Auto-delete is left at the specification default.
        ExchangeSpecification exchangeSpecificationDlq = ExchangeSpecification.exchange(address.exchangeAddressDlq())
                .type("direct")
                .durable(true);

        // The dead-letter queue is fixed as durable, not auto-deleted and not exclusive,
        // independent of the main queue's settings.
        QueueSpecification queueSpecificationDlq = QueueSpecification.queue(address.queueNameDlq())
                .durable(true)
                .autoDelete(false)
                .exclusive(false);

        // This binding uses routingKeyDlq, the same key written into the main queue's dead-letter
        // routing-key argument. Messages dead-lettered from the main queue therefore reach this
        // queue.
        BindingSpecification bindingSpecificationDlq = BindingSpecification.binding()
                .exchange(address.exchangeAddressDlq())
                .queue(address.queueNameDlq())
                .routingKey(address.routingKeyDlq());

        return sender.declareExchange(exchangeSpecificationDlq)
                .then(sender.declareQueue(queueSpecificationDlq))
                .then(sender.bind(bindingSpecificationDlq))
                .then();
    }

    /**
     * All three dead-letter names must be non-empty. If any one is empty, no dead-letter topology
     * or arguments are added. The values must be non-null, because isEmpty() is called on each of
     * them.
     */
    private boolean hasDeadLetter(SubscriptionAddress address) {
        return !address.exchangeAddressDlq().isEmpty() &&
                !address.routingKeyDlq().isEmpty() &&
                !address.queueNameDlq().isEmpty();
    }

}
