/*
 * Gives an application handler the delivered payload, its delivery metadata and the settlement
 * that finishes the delivery. ack, nack and drop return the settlement's Mono without adding
 * anything.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.DeliverySettlement;

import reactor.core.publisher.Mono;

/**
 * Delivered message context passed to application handlers.
 */
public record DeliveryContext(
        Object payload,
        DeliveryMetadata metadata,
        DeliverySettlement settlement
) {

    /**
     * Class.cast returns null for a null payload and throws ClassCastException when the payload is
     * not of the requested type.
     */
    public <T> T payload(Class<T> type) {
        return type.cast(payload);
    }

    public Mono<Void> ack() {
        return settlement.ack();
    }

    public Mono<Void> nack(Throwable cause) {
        return settlement.nack(cause);
    }

    public Mono<Void> drop(Throwable cause) {
        return settlement.drop(cause);
    }
}
