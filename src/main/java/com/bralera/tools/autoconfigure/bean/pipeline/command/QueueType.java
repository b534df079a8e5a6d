/*
 * Queue kinds. QueueProperties makes only INSTANT queues non-durable.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.command;

@Deprecated
public enum QueueType {
    UNKNOWN,
    INSTANT,
    DEFERRED
}
