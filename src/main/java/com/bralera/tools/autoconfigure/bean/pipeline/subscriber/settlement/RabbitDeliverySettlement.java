/*
 * Settles one delivery on the broker for MANUAL subscriptions by forwarding each operation to the
 * shared RabbitSettlementHandler, while the base class decides whether the call may run at all.
 * The dead-letter flag is fixed at construction from the subscription. A nack therefore rejects or
 * acks according to that snapshot. Repeated settlement attempts are logged with the delivery's
 * scope instead of reaching the broker.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import com.rabbitmq.client.Delivery;
import com.bralera.tools.autoconfigure.bean.pipeline.DeliveryProperties;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Mono;

public final class RabbitDeliverySettlement extends AbstractDeliverySettlement {

    private static final Logger logger = LogManager.getLogger(RabbitDeliverySettlement.class);

    private final RabbitSettlementHandler settlementHandler;
    private final Delivery delivery;
    private final boolean deadLetterRouted;

    public RabbitDeliverySettlement(
            RabbitSettlementHandler settlementHandler,
            Delivery delivery,
            boolean deadLetterRouted,
            String queueName,
            DeliveryOutcomeObservers observers
    ) {
        super(queueName, observers);
        this.settlementHandler = Objects.requireNonNull(settlementHandler, "settlementHandler required");
        this.delivery = Objects.requireNonNull(delivery, "delivery required");
        this.deadLetterRouted = deadLetterRouted;
    }

    @Override
    protected Mono<Void> doAck() {
        return settlementHandler.ack(delivery);
    }

    @Override
    protected Mono<Void> doNack() {
        // When deadLetterRouted is false the handler acks instead, removing the delivery without
        // retry.
        return settlementHandler.nack(delivery, deadLetterRouted);
    }

    @Override
    protected Mono<Void> doDrop(Throwable cause) {
        return settlementHandler.drop(delivery, cause);
    }

    /**
     * Runs only after compareAndSet lost, so requested is the refused operation and current is the
     * one that won.
     */
    @Override
    protected void onDuplicateSettlement(SettlementState requested, SettlementState current) {
        logger.warn(
                "[RMQ] delivery settlement ignored because settlement was already attempted. requested={}, current={}, {}",
                requested,
                current,
                DeliveryProperties.scope(delivery)
        );
    }
}
