package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import reactor.core.publisher.Mono;

/**
 * Implementations extending AbstractDeliverySettlement act only when the returned Mono is
 * subscribed. They settle at most once, and isSettlementAttempted turns true on that first
 * subscription, whatever the transport outcome.
 */
public interface DeliverySettlement {

    /**
     * Acknowledges the delivery successfully.
     *
     * @return a completion signal after ack handling.
     */
    Mono<Void> ack();

    /**
     * Negatively acknowledges the delivery after a handler failure.
     *
     * @param cause terminal handler failure.
     * @return a completion signal after nack handling.
     */
    Mono<Void> nack(Throwable cause);

    /**
     * Completes the delivery after an intentional message drop.
     *
     * @param cause failure cause being swallowed, or {@code null} for success-level drops.
     * @return a completion signal after drop handling.
     */
    Mono<Void> drop(Throwable cause);

    /**
     * Shows whether the framework already attempted to settle this delivery.
     *
     * @return {@code true} when ack, nack, or drop already started.
     */
    boolean isSettlementAttempted();
}
