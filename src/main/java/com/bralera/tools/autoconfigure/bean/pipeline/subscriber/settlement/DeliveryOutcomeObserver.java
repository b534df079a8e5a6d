package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

/**
 * Lifecycle observer notified of per-delivery settlement decisions and settlement transport
 * failures. Notifications are isolated by {@link DeliveryOutcomeObservers}, so a throwing
 * observer does not affect settlement.
 */
public interface DeliveryOutcomeObserver {

    /**
     * A delivery was acknowledged successfully.
     *
     * @param queueName the subscription queue the delivery was consumed from
     */
    default void onAck(String queueName) {
    }

    /**
     * A delivery was negatively acknowledged.
     *
     * @param queueName the subscription queue the delivery was consumed from
     * @param cause     the failure that caused the negative acknowledgement
     */
    default void onNack(String queueName, Throwable cause) {
    }

    /**
     * A delivery was dropped intentionally.
     *
     * @param queueName the subscription queue the delivery was consumed from
     * @param cause     the failure that caused the drop, when there was one
     */
    default void onDrop(String queueName, Throwable cause) {
    }

    /**
     * Delivery preparation failed before dispatch.
     *
     * @param queueName the subscription queue the delivery was consumed from
     * @param cause     the preparation failure
     */
    default void onPrepareFailure(String queueName, Throwable cause) {
    }

    /**
     * Settling a delivery (the RabbitMQ ack/nack) itself failed.
     *
     * @param operation the settlement operation name
     * @param cause     the transport failure
     */
    default void onSettlementTransportFailure(String operation, Throwable cause) {
    }
}
