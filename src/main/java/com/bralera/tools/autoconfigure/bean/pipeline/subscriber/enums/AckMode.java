package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums;

/**
 * DeliverySettlementFactory gives only MANUAL a broker-backed settlement. AUTO and NO_ACK both get
 * a no-op one.
 */
public enum AckMode {
    /**
     * The library settles each delivery (ack, nack or drop) on the broker.
     */
    MANUAL,

    /**
     * The library does not settle deliveries on the broker.
     * Allowed ONLY with deadLetterEnabled=false.
     */
    AUTO,

    /**
     * The library does not manage delivery acknowledgement for the delivery.
     */
    NO_ACK
}
