/*
 * Record holding the four flags of a queue declaration, plus preset factory methods for common
 * cases.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.command;

@Deprecated
public record QueueProperties(boolean autoDelete, boolean durable, boolean exclusive, boolean passive) {

    public static QueueProperties exchangeQueryDetails() {
        // Positional order is autoDelete, durable, exclusive, passive, so this preset is
        // auto-deleting and durable.
        return new QueueProperties(true, true, false, false);
    }

    public static QueueProperties independentQueryDetails() {
        return independentQueryDetails(QueueType.UNKNOWN);
    }

    public static QueueProperties independentQueryDetails(QueueType queueType) {
        // Durable for every type except INSTANT. UNKNOWN and DEFERRED give durable=true, while
        // INSTANT gives durable=false. None of the cases auto-delete.
        return new QueueProperties(false, queueType != QueueType.INSTANT, false, false);
    }

}
