package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.OutboundMessageResult;

/**
 * Extension point for non-ACK publish confirms (returned = no matching binding, nacked = broker
 * rejection). Default no-op methods keep an implementation opt-in. ACKs are not observed.
 */
public interface PublishConfirmObserver {

    /** The message was returned as unroutable: no queue is bound for it. */
    default void onReturned(PublicationSpec spec, OutboundMessageResult<OutboundMessage> result) {}

    /** The broker rejected the message (nack). */
    default void onNacked(PublicationSpec spec, OutboundMessageResult<OutboundMessage> result) {}
}
