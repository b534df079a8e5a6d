package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.bralera.tools.autoconfigure.bean.pipeline.DeliveryProperties;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitPublishException;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.OutboundMessageResult;

public interface RabbitPublisher {

    /**
     * Best-effort publish of a stream of events to the exchange/routing key resolved for the
     * publication. Completion does not mean the broker confirmed the messages; use
     * {@link #sendConfirmed} when confirmation matters.
     */
    Mono<Void> send(PublicationSpec publication, Publisher<?> messagesStream);

    /**
     * Confirmed publish: unlike {@link #send}, this uses the {@link reactor.rabbitmq.Sender Sender}
     * publish-confirm API, so the caller observes each message's {@link OutboundMessageResult confirm}.
     * The {@code Flux} emits one {@link OutboundMessageResult} per published message.
     */
    Flux<OutboundMessageResult<OutboundMessage>> sendConfirmed(PublicationSpec publication, Publisher<?> messagesStream);

    /**
     * Best-effort like send: completing does not mean the broker confirmed the message.
     */
    default Mono<Void> sendOne(PublicationSpec publication, Object data) {
        return send(publication, Mono.just(data));
    }

    /**
     * Confirmed publish of a single event: completes only once the broker has acknowledged the
     * message. This is the publish-confirm counterpart of {@link #sendOne(PublicationSpec, Object)}
     * and is built on {@link #sendConfirmed(PublicationSpec, Publisher)}.
     *
     * <p>Errors explicitly instead of silently completing on a lost or nacked message:
     * <ul>
     *   <li>{@code nack} → {@link RabbitPublishException}</li>
     *   <li>{@code returned} (unroutable) → {@link RabbitPublishException}</li>
     *   <li>no confirm within the publisher settings' {@code confirmTimeout()} →
     *       {@link RabbitPublishException}</li>
     * </ul>
     */
    default Mono<Void> sendOneConfirmed(PublicationSpec publication, Object data) {
        Duration confirmTimeout = publication.publisherSettings().confirmTimeout();
        return sendConfirmed(publication, Mono.just(data))
                .single()
                .flatMap(RabbitPublisher::toAck)
                .timeout(confirmTimeout)
                .onErrorMap(TimeoutException.class, e -> new RabbitPublishException(
                        "publish confirm timed out after " + confirmTimeout, e));
    }

    /**
     * The message id comes from the properties the factory set, so an error names the lost
     * message. The switch covers every outcome, so it needs no default.
     */
    static Mono<Void> toAck(OutboundMessageResult<OutboundMessage> result) {
        String messageId = DeliveryProperties.messageId(result.getOutboundMessage().getProperties());
        return switch (PublishConfirmOutcome.classify(result)) {
            case ACK -> Mono.empty();
            case NACKED -> Mono.error(new RabbitPublishException("message nacked by broker: " + messageId));
            case RETURNED ->
                    Mono.error(new RabbitPublishException("message returned (unroutable): " + messageId));
        };
    }
}
