/*
 * Serves subscriptions not in MANUAL ack mode: it keeps the base class's once-only state and
 * observer notifications but makes no broker call, completing each settlement at once.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import reactor.core.publisher.Mono;

public final class NoopDeliverySettlement extends AbstractDeliverySettlement {

    public NoopDeliverySettlement(String queueName, DeliveryOutcomeObservers observers) {
        super(queueName, observers);
    }

    @Override
    protected Mono<Void> doAck() {
        return Mono.empty();
    }

    @Override
    protected Mono<Void> doNack() {
        return Mono.empty();
    }

    @Override
    protected Mono<Void> doDrop(Throwable cause) {
        return Mono.empty();
    }
}
