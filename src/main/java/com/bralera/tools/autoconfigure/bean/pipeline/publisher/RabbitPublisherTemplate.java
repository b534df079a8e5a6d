package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.bralera.tools.autoconfigure.bean.logger.LogThrottle;
import com.bralera.tools.autoconfigure.bean.pipeline.AddressResolver;
import com.bralera.tools.autoconfigure.bean.pipeline.DeliveryProperties;
import com.bralera.tools.autoconfigure.bean.pipeline.Observers;
import com.bralera.tools.autoconfigure.bean.pipeline.TopologyManager;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitEncodeException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitPublishException;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.OutboundMessageResult;
import reactor.rabbitmq.SendOptions;
import reactor.rabbitmq.Sender;

/**
 * Publishes through a reactor Sender, caching the resolved address and send options per
 * PublicationSpec and declaring the topology lazily on first use.
 */
public class RabbitPublisherTemplate implements RabbitPublisher {

    private static final Logger logger = LogManager.getLogger(RabbitPublisherTemplate.class);

    /**
     * Upper bound of the prepared-target cache, so a dynamic exchange/routing key producing many
     * distinct specs cannot grow it without limit.
     */
    private static final int MAX_CACHED_TARGETS = 10_000;

    private final Sender sender;
    private final OutboundMessageFactory messageFactory;
    private final AddressResolver addressResolver;
    private final TopologyManager topologyManager;
    private final List<PublishConfirmObserver> confirmObservers;
    /** Per-{@link PublicationSpec} prepared target, reused across publishes. */
    private final Cache<PublicationSpec, PreparedTarget> targets =
            Caffeine.newBuilder().maximumSize(MAX_CACHED_TARGETS).build();

    public RabbitPublisherTemplate(Sender sender,
                                   OutboundMessageFactory messageFactory,
                                   AddressResolver addressResolver,
                                   TopologyManager topologyManager,
                                   List<PublishConfirmObserver> confirmObservers) {
        this.sender = sender;
        this.messageFactory = messageFactory;
        this.addressResolver = addressResolver;
        this.topologyManager = topologyManager;
        // Immutable snapshot taken once at construction.
        this.confirmObservers = List.copyOf(confirmObservers);
    }

    /**
     * Declares the publisher topology (once per target) and then drives the events through the
     * sender, on {@code boundedElastic}. The per-target declared flag is shared with
     * {@link #sendConfirmed}.
     */
    @Override
    public Mono<Void> send(PublicationSpec spec, Publisher<?> events) {
        // Deferred so the target lookup and the declared check run on each subscription, not when
        // the Mono is built. A resubscription after an error therefore sees the reset flag.
        return Mono.defer(() -> {
                    PreparedTarget target = target(spec);
                    return declareOnce(target, spec)
                            .then(sender.send(assemble(target.address, events), target.sendOptions))
                            .doOnError(error -> invalidateOnTransportError(target, error));
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Deferred per invocation and subscribed on {@code boundedElastic}: declares the topology once
     * per target, then publishes with typed publish confirms. Once the input stream has completed,
     * each further confirm must arrive within the configured confirm timeout, otherwise the flux
     * fails with a {@link RabbitPublishException}.
     */
    @Override
    public Flux<OutboundMessageResult<OutboundMessage>> sendConfirmed(PublicationSpec spec, Publisher<?> events) {
        return Flux.defer(() -> {
                    PreparedTarget target = target(spec);
                    Duration confirmTimeout = spec.publisherSettings().confirmTimeout();
                    Sinks.Empty<Void> inputCompleted = Sinks.empty();
                    // Mono.delay is subscribed only after inputCompleted fires, so no deadline
                    // runs while events are still being produced. A slow producer is never timed
                    // out.
                    Mono<Long> stallDeadline = inputCompleted.asMono().then(Mono.delay(confirmTimeout));
                    return declareOnce(target, spec)
                            .thenMany(sender.sendWithTypedPublishConfirms(
                                    assemble(target.address, events).doOnComplete(inputCompleted::tryEmitEmpty),
                                    target.sendOptions))
                            .timeout(stallDeadline, ignored -> stallDeadline)
                            .onErrorMap(TimeoutException.class, e -> new RabbitPublishException(
                                    "publish confirms stalled: no confirm within "
                                            + confirmTimeout + " after the input stream completed", e))
                            .doOnNext(result -> observeConfirm(target, spec, result))
                            .doOnError(error -> invalidateOnTransportError(target, error));
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * A non-ACK confirm (RETURNED = no queue bound to the routing key, NACKED = broker rejected) is
     * logged, throttled, with the routing key and message-id, and passed to the confirm observers.
     * ACKs emit nothing here.
     */
    private void observeConfirm(PreparedTarget target,
                                PublicationSpec spec,
                                OutboundMessageResult<OutboundMessage> result) {
        switch (PublishConfirmOutcome.classify(result)) {
            case RETURNED -> {
                // Counters live on the cached target. If the target is evicted from the cache, its
                // counters restart at zero and its declared flag is lost.
                long returned = target.returned.incrementAndGet();
                if (LogThrottle.shouldLog(returned)) {
                    logger.warn("[RMQ] message returned (unroutable); not routed to any queue"
                                    + " (occurrence {}). exchange={}, routingKey={}, messageId={}",
                            returned, target.address.exchange(), target.address.routingKey(),
                            DeliveryProperties.messageId(result.getOutboundMessage().getProperties()));
                }
                // Observers are told about every occurrence, even ones that LogThrottle does not
                // log.
                notifyConfirmObservers(observer -> observer.onReturned(spec, result));
            }
            case NACKED -> {
                long nacked = target.nacked.incrementAndGet();
                if (LogThrottle.shouldLog(nacked)) {
                    logger.warn("[RMQ] message nacked by broker; not accepted (occurrence {})."
                                    + " exchange={}, routingKey={}, messageId={}",
                            nacked, target.address.exchange(), target.address.routingKey(),
                            DeliveryProperties.messageId(result.getOutboundMessage().getProperties()));
                }
                notifyConfirmObservers(observer -> observer.onNacked(spec, result));
            }
            default -> {
                // ACK: healthy hot path — no log, no observation.
            }
        }
    }

    /** Fans the action out to every confirm observer via {@link Observers#notifyEach}. */
    private void notifyConfirmObservers(Consumer<PublishConfirmObserver> notifier) {
        Observers.notifyEach(confirmObservers, notifier, logger, "publish confirm observer");
    }

    /** Build one outbound message per event for the given address. */
    private Flux<OutboundMessage> assemble(PublicationAddress address, Publisher<?> events) {
        // Encoding happens inside map, so a RabbitEncodeException ends the stream at that event.
        // Events before it are already handed to the sender.
        return Flux.from(events).map(data -> messageFactory.buildMessage(address, data));
    }

    private PreparedTarget target(PublicationSpec spec) {
        // The spec is the cache key, so it needs stable equals and hashCode. Resolution runs once
        // per spec until the entry is evicted beyond MAX_CACHED_TARGETS.
        return targets.get(spec, s -> new PreparedTarget(
                addressResolver.resolve(s), s.publisherSettings().createSendOptions()));
    }

    /**
     * The declared flag is set only after {@code declarePublisher} completes successfully, so a
     * failed declare is retried on the next publish. Concurrent first publishes may declare twice.
     */
    private Mono<Void> declareOnce(PreparedTarget target, PublicationSpec spec) {
        return Mono.defer(() -> {
            // The flag is read at subscription time, not when declareOnce is called.
            if (target.declared.get()) {
                return Mono.empty();
            }
            return topologyManager.declarePublisher(target.address, spec)
                    .doOnSuccess(ignored -> target.declared.set(true));
        });
    }

    /**
     * An encode failure says nothing about the broker topology, so it is ignored; any other error
     * resets {@code declared} so the next publish declares the topology again.
     */
    private void invalidateOnTransportError(PreparedTarget target, Throwable error) {
        if (error instanceof RabbitEncodeException) {
            return;
        }
        target.declared.set(false);
    }

    /**
     * Everything derivable from a {@link PublicationSpec}, resolved once per distinct spec, plus the
     * per-target declared flag and returned/nacked counters.
     */
    private static final class PreparedTarget {
        private final PublicationAddress address;
        private final SendOptions sendOptions;
        /**
         * Starts false, so the first publish to a new or re-created target always declares.
         */
        private final AtomicBoolean declared = new AtomicBoolean();
        private final AtomicLong returned = new AtomicLong();
        private final AtomicLong nacked = new AtomicLong();

        private PreparedTarget(PublicationAddress address, SendOptions sendOptions) {
            this.address = address;
            this.sendOptions = sendOptions;
        }
    }
}
