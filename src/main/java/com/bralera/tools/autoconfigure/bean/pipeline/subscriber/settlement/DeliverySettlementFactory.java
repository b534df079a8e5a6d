package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import com.rabbitmq.client.Delivery;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums.AckMode;

import java.util.Objects;

/**
 * Every settlement this factory creates shares one handler and one observer set. The handler's
 * throttling counters therefore span all of them.
 */
public class DeliverySettlementFactory {

    private final RabbitSettlementHandler settlementHandler;
    private final DeliveryOutcomeObservers observers;

    public DeliverySettlementFactory(
            RabbitSettlementHandler settlementHandler,
            DeliveryOutcomeObservers observers
    ) {
        this.settlementHandler = Objects.requireNonNull(settlementHandler, "settlementHandler required");
        this.observers = Objects.requireNonNull(observers, "observers required");
    }

    /**
     * Creates the settlement implementation for one prepared delivery.
     *
     * @param delivery         raw AMQP delivery to settle.
     * @param subscriptionSpec subscription definition that owns settlement behavior.
     * @param queueName        queue the delivery was consumed from; labels every outcome notification.
     * @return settlement implementation for the subscription ack mode.
     */
    public DeliverySettlement create(
            Delivery delivery,
            SubscriptionSpec subscriptionSpec,
            String queueName
    ) {
        // Non-MANUAL modes still notify observers, so metrics count their outcomes, but nothing is
        // sent to the broker.
        if (subscriptionSpec.subscriptionCore().ackMode() == AckMode.MANUAL) {
            // deadLetterRouted is read from the spec here, per delivery. It decides whether a nack
            // rejects the delivery or acks it.
            return new RabbitDeliverySettlement(
                    settlementHandler,
                    delivery,
                    subscriptionSpec.deadLetterRouted(),
                    queueName,
                    observers
            );
        }
        return new NoopDeliverySettlement(queueName, observers);
    }
}
