/*
 * Lists the two supported RabbitMQ queue types, each holding its lowercase name, which value()
 * returns; for example, QUORUM gives "quorum".
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums;

public enum QueueType {
    /**
     * RabbitMQ classic queue.
     */
    CLASSIC("classic"),

    /**
     * RabbitMQ quorum queue.
     */
    QUORUM("quorum");

    private final String value;

    QueueType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
