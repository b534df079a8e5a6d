/*
 * Sorts a publish confirm into one of three outcomes; the returned check runs first, so a returned
 * message counts as RETURNED whatever its ack flag.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.OutboundMessageResult;

public enum PublishConfirmOutcome {
    ACK, RETURNED, NACKED;

    public static PublishConfirmOutcome classify(OutboundMessageResult<OutboundMessage> result) {
        if (result.isReturned()) {
            return RETURNED;
        }
        if (!result.isAck()) {
            return NACKED;
        }
        return ACK;
    }
}
