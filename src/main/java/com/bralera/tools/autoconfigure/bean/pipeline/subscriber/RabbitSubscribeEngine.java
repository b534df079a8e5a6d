package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.logger.LogThrottle;
import com.bralera.tools.autoconfigure.bean.pipeline.DeliveryProperties;
import com.bralera.tools.autoconfigure.bean.pipeline.PipelineRetry;
import com.bralera.tools.autoconfigure.bean.pipeline.TopologyManager;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitPipelineCancelledException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitPipelineCompletedException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitSubscriptionRestartRequestedException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitSubscriptionTerminatedException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitTransportFailureClassifier;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineEndpoint;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineRuntimeMonitor;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.ConnectionRecoverySignal;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.RabbitSubscribeLifecycleContainer.SubscriptionRuntimeContext;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.DeliveryContext;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.DeliveryMetadata;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionCore;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums.AckMode;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.DeliveryOutcomeObservers;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.DeliverySettlement;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.DeliverySettlementFactory;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.ConsumeOptions;
import reactor.rabbitmq.Receiver;
import reactor.util.retry.Retry;

/**
 * The subscription pipeline of one {@link RabbitSubscribeLifecycleContainer}: declare topology,
 * consume the queue, prepare each delivery together with a {@link DeliverySettlement}, hand the
 * prepared deliveries to the bound subscriber, and re-subscribe the whole source when it fails with a
 * resubscribable error or ends.
 */
public class RabbitSubscribeEngine {

    private static final Logger logger = LogManager.getLogger(RabbitSubscribeEngine.class);
    /**
     * Bounds the reactive topology declaration of each subscription attempt. Applied via
     * {@code timeout(...)}, so a slow declaration surfaces as an error to the subscribe retry.
     */
    static final Duration TOPOLOGY_DECLARATION_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Max concurrent delivery prepares on one subscription. {@code flatMapSequential} keeps up to
     * this many prepares in flight but emits their results in original consume order.
     */
    private static final int PREPARE_CONCURRENCY_LIMIT = 8;

    private final DeliveryHandler deliveryHandler;
    private final DeliverySettlementFactory settlementFactory;
    private final TopologyManager topologyManager;
    private final Receiver receiver;
    private final PipelineRuntimeMonitor runtimeMonitor;
    private final DeliveryOutcomeObservers deliveryOutcomeObservers;
    private final ConnectionRecoverySignal connectionRecoverySignal;
    private final String receiverConnectionName;
    /** Occurrence counter per queue for throttled prepare-failure logging (full stack only on the 1st). */
    private final Map<String, AtomicLong> prepareFailures = new ConcurrentHashMap<>();

    public RabbitSubscribeEngine(DeliveryHandler deliveryHandler,
                                 DeliverySettlementFactory settlementFactory,
                                 TopologyManager topologyManager,
                                 Receiver receiver,
                                 PipelineRuntimeMonitor runtimeMonitor,
                                 DeliveryOutcomeObservers deliveryOutcomeObservers,
                                 ConnectionRecoverySignal connectionRecoverySignal,
                                 String receiverConnectionName) {
        this.deliveryHandler = deliveryHandler;
        this.settlementFactory = settlementFactory;
        this.topologyManager = topologyManager;
        this.receiver = receiver;
        this.runtimeMonitor = runtimeMonitor;
        this.deliveryOutcomeObservers = deliveryOutcomeObservers;
        this.connectionRecoverySignal = connectionRecoverySignal;
        this.receiverConnectionName = receiverConnectionName;
    }

    /** Starts the retryable subscription pipeline for this container's runtime context. */
    Disposable startSubscription(SubscriptionRuntimeContext context) {
        SubscriptionAddress address = context.address();
        final Disposable subscription = createRetryableDeliveryContextFlux(context)
            // Bind the subscriber onto the prepared delivery contexts.
            .transform(context.rabbitSubscribe()::bind)
            .doFinally(signalType -> markDeadOnCancel(context, signalType))
            .subscribe(ignored -> {
                    },
                throwable -> markDeadOnError(context, throwable),
                () -> markDeadOnComplete(context));

        logger.info("[RMQ] subscriber pipeline started. queue={}", address.queueName());
        return subscription;
    }

    /**
     * Builds one subscription attempt as a cold flux and makes it source-level re-subscribable: on a
     * resubscribable failure the whole attempt (declare topology + consume + prepare) starts over.
     * Each attempt re-declares topology and registers a fresh consumer.
     */
    private Flux<DeliveryContext> createRetryableDeliveryContextFlux(SubscriptionRuntimeContext context) {
        SubscriptionAddress address = context.address();
        return Flux
            // Re-created on every re-subscription so each attempt has its own state.
            .defer(() -> {
                // Name of the receiver connection if it completed automatic recovery during this
                // attempt; read when the attempt's source ends.
                final AtomicReference<String> recoveredConnection = new AtomicReference<>();
                // The consume channel of this attempt, released when the attempt ends.
                final SessionChannel sessionChannel = new SessionChannel(address.queueName());
                // Order matters: consuming starts only after topology is declared, and the
                // subscription is marked running only once declaration succeeds. A failed or
                // timed-out declaration skips both and goes straight to the retry.
                return topologyManager.declareSubscriber(context.subscriptionSpec(), address)
                    .timeout(TOPOLOGY_DECLARATION_TIMEOUT)
                    .then(Mono.fromRunnable(() -> markRunningIfActive(context)))
                    .thenMany(createDeliveryContext(context.subscriptionSpec(), address, sessionChannel)
                        .takeUntilOther(restartOnConnectionRecovery(recoveredConnection)))
                    .concatWith(sourceCompletionError(address, recoveredConnection))
                    // Whatever the attempt ended with (complete, error or cancel), release its channel.
                    .doFinally(signalType -> sessionChannel.release());
            })
            .subscribeOn(Schedulers.boundedElastic())
            .retryWhen(subscribeRetry(context));
    }

    /**
     * Fires when this container's receiver connection completed automatic recovery.
     */
    private Mono<String> restartOnConnectionRecovery(AtomicReference<String> recoveredConnection) {
        // Only this receiver's connection counts; recoveries of other connections never restart
        // this subscription. next() takes the first match and cancels the signal source.
        return connectionRecoverySignal.recoveries()
            .filter(receiverConnectionName::equals)
            .next()
            .doOnNext(recoveredConnection::set);
    }

    /**
     * Turns the end of an attempt's source into an error: a restart request if the receiver
     * connection recovered during the attempt, otherwise an unexpected-termination error.
     */
    private Mono<DeliveryContext> sourceCompletionError(SubscriptionAddress address,
                                                        AtomicReference<String> recoveredConnection) {
        // Deferred so the reference is read when the attempt's source ends; reading it at assembly
        // would always see null.
        return Mono.defer(() -> {
            String connectionName = recoveredConnection.get();
            if (connectionName != null) {
                return Mono.error(new RabbitSubscriptionRestartRequestedException(
                        "connection '" + connectionName + "' completed automatic recovery; the previous consumer was "
                                + "cancelled and the engine re-subscribes to re-assert topology and the consumer. "
                                + "queue: " + address.queueName()));
            }
            return Mono.error(new RabbitSubscriptionTerminatedException(
                    "Rabbit consume source completed unexpectedly; engine will re-subscribe. queue: " + address.queueName()));
        });
    }

    /**
     * The consume channel of the current subscription attempt, held until the attempt ends and
     * aborted then.
     */
    private static final class SessionChannel {

        private static final Object RELEASED = new Object();

        // A channel, or null (not yet seen / no consume ever bound one), or RELEASED (attempt ended).
        private final AtomicReference<Object> slot = new AtomicReference<>();
        private final String queueName;

        private SessionChannel(String queueName) {
            this.queueName = queueName;
        }

        /** Records the attempt's consume channel; aborts it at once if the slot is already taken or released. */
        private void set(Channel channel) {
            // Only an empty slot accepts a channel. If the attempt already released the slot, or a
            // channel is already held, the incoming channel is aborted at once, so a channel bound
            // after the attempt ended is never left open.
            if (!slot.compareAndSet(null, channel)) {
                abort(channel);
            }
        }

        /** Ends the attempt and aborts the channel it may hold. */
        private void release() {
            // RELEASED stays in the slot, so any later set() aborts its channel. A second
            // release() finds RELEASED rather than a Channel and does nothing.
            Object previous = slot.getAndSet(RELEASED);
            if (previous instanceof Channel channel) {
                abort(channel);
            }
        }

        private void abort(Channel channel) {
            // The attempt has already ended, so an abort failure is only logged at debug and never
            // propagated.
            try {
                channel.abort();
            } catch (Exception exception) {
                logger.debug("[RMQ] session channel abort failed after the subscription source "
                        + "terminated. queue={}, errorType={}", queueName, ExceptionTokenizer.errorType(exception), exception);
            }
        }
    }

    /**
     * Consumes the queue and prepares each delivery, with bounded concurrency, in consume order.
     */
    private Flux<DeliveryContext> createDeliveryContext(SubscriptionSpec subscriptionSpec,
                                                        SubscriptionAddress address,
                                                        SessionChannel sessionChannel) {
        ConsumeOptions consumeOptions = subscriptionSpec
                .consumerSettings()
                .createConsumeOptions()
                // Observe the consume channel so the attempt can release it when it ends.
                .channelCallback(sessionChannel::set);

        String queueName = address.queueName();
        // Example: qos 250 gives 8 concurrent prepares, qos 3 gives 3. flatMapSequential requires
        // a concurrency of at least 1.
        int prepareConcurrency = Math.min(subscriptionSpec.consumerSettings().qos(), PREPARE_CONCURRENCY_LIMIT);
        return this.consume(subscriptionSpec.subscriptionCore().ackMode(), queueName, consumeOptions)
            // Move preparation off the receiver thread.
            .publishOn(Schedulers.boundedElastic())
            // Overlaps up to `prepareConcurrency` prepares but emits the prepared contexts in
            // original consume order.
            .flatMapSequential(delivery -> prepareDeliveryContext(
                delivery, subscriptionSpec, queueName), prepareConcurrency);
    }

    /**
     * Prepares one delivery: verifies authentication, reads the payload and pairs it with its
     * settlement. A failed prepare is handled here for this delivery only and emits nothing.
     */
    private Mono<DeliveryContext> prepareDeliveryContext(Delivery delivery,
                                                         SubscriptionSpec subscriptionSpec,
                                                         String queueName) {
        // The outer defer creates a fresh settlement each time this Mono is subscribed. The
        // settlement is built outside the inner defer, so the error handler can still nack through
        // it.
        return Mono.defer(() -> {
            SubscriptionCore subscriptionCore = subscriptionSpec.subscriptionCore();
            DeliverySettlement settlement = settlementFactory.create(delivery, subscriptionSpec, queueName);
            // The inner defer turns exceptions thrown synchronously while assembling the steps,
            // for example from DeliveryMetadata.from, into an error that onErrorResume handles for
            // this delivery only.
            return Mono.defer(() -> {
                    DeliveryMetadata metadata = DeliveryMetadata.from(queueName, delivery);
                    return deliveryHandler
                        // Verify authentication.
                        .verifyAuthentication(delivery)
                        // Read the payload.
                        .then(deliveryHandler.getPayload(delivery, subscriptionCore))
                        // Provide the prepared delivery together with its settlement.
                        .map(payload -> new DeliveryContext(payload, metadata, settlement));
                })
                .onErrorResume(throwable -> handlePrepareFailure(
                    delivery, subscriptionCore, settlement, queueName, throwable));
        });
    }

    /**
     * Handles a failed prepare and emits nothing. {@code MANUAL} nacks the delivery through its
     * settlement; the other ack modes cannot settle it, so the failure is only logged and the stream
     * continues.
     *
     * <p>The full stack is logged once on the first failure per queue; later failures log a short
     * line when {@link LogThrottle} allows it.
     */
    private <T> Mono<T> handlePrepareFailure(Delivery delivery,
                                             SubscriptionCore subscriptionCore,
                                             DeliverySettlement settlement,
                                             String queueName,
                                             Throwable throwable) {
        deliveryOutcomeObservers.onPrepareFailure(queueName, throwable);
        // Counted per queue across every attempt of this engine and never reset, so only the very
        // first failure on a queue logs the full stack.
        long occurrence = prepareFailures.computeIfAbsent(queueName, key -> new AtomicLong()).incrementAndGet();
        if (subscriptionCore.ackMode() == AckMode.MANUAL) {
            logPrepareFailure(Level.WARN, "delivery prepare failed; delivery is nacked per the failure policy",
                    occurrence, delivery, subscriptionCore, queueName, throwable);
            // The nack result is dropped so that nothing is emitted. If the nack itself fails,
            // that error leaves onErrorResume and ends the attempt, which then goes through
            // subscribeRetry.
            return settlement.nack(throwable).then(Mono.empty());
        }
        logPrepareFailure(Level.ERROR,
                "delivery prepare failed and cannot be manually settled", occurrence, delivery, subscriptionCore, queueName, throwable);
        return Mono.empty();
    }

    private void logPrepareFailure(Level level,
                                   String consequence,
                                   long occurrence,
                                   Delivery delivery,
                                   SubscriptionCore subscriptionCore,
                                   String queueName,
                                   Throwable throwable) {
        // The first occurrence carries the stack trace; later ones log only the message, and only
        // when LogThrottle allows that occurrence number.
        if (occurrence == 1L) {
            logger.log(level, "[RMQ] {}. queue={}, ackMode={}, deliveryTag={}, routingKey={}, messageId={}, "
                            + "errorType={}, {}",
                    consequence, queueName, subscriptionCore.ackMode(), DeliveryProperties.deliveryTag(delivery),
                    DeliveryProperties.routingKey(delivery), DeliveryProperties.messageId(delivery),
                    ExceptionTokenizer.errorType(throwable), ExceptionTokenizer.stringifyStackTrace(throwable));
        } else if (LogThrottle.shouldLog(occurrence)) {
            logger.log(level, "[RMQ] {} (occurrence {}). queue={}, ackMode={}, deliveryTag={}, routingKey={}, "
                            + "messageId={}, errorType={}, message={}",
                    consequence, occurrence, queueName, subscriptionCore.ackMode(), DeliveryProperties.deliveryTag(delivery),
                    DeliveryProperties.routingKey(delivery), DeliveryProperties.messageId(delivery),
                    ExceptionTokenizer.errorType(throwable), throwable.getMessage());
        }
    }

    /**
     * Selects the consume flavour from the ack mode.
     */
    private Flux<? extends Delivery> consume(AckMode ackMode,
                                             String queueName,
                                             ConsumeOptions consumeOptions) {
        // A switch expression over the enum with no default, so adding an AckMode constant fails
        // compilation until it is handled here.
        return switch (ackMode) {
            case MANUAL -> this.receiver.consumeManualAck(queueName, consumeOptions);
            case AUTO -> this.receiver.consumeAutoAck(queueName, consumeOptions);
            case NO_ACK -> this.receiver.consumeNoAck(queueName, consumeOptions);
        };
    }

    /**
     * Retry of the whole delivery-context flux (declare, consume, prepare) with backoff, as long as
     * the subscription is active and {@link #isResubscribable} accepts the failure.
     */
    private Retry subscribeRetry(SubscriptionRuntimeContext context) {
        // Once the subscription is inactive, no failure is retried and it passes on to
        // markDeadOnError. The +1 makes the first retry attempt number 1.
        return PipelineRetry.infiniteBackoff(Duration.ofSeconds(2))
            .filter(throwable -> context.isActive() && isResubscribable(throwable))
            .doBeforeRetry(signal -> logRetry(context, signal.failure(), signal.totalRetriesInARow() + 1));
    }

    /**
     * Source-level classifier: permanent transport failures are not retried; an unexpectedly
     * terminated source and transient transport failures are.
     */
    static boolean isResubscribable(Throwable throwable) {
        // A null failure is never resubscribable.
        if (throwable == null) {
            return false;
        }
        RabbitTransportFailureClassifier.Decision transport = RabbitTransportFailureClassifier.classify(throwable);
        // Checked first, so a permanent transport failure is not retried even when it also wraps a
        // RabbitSubscriptionTerminatedException.
        if (transport == RabbitTransportFailureClassifier.Decision.PERMANENT) {
            return false;
        }
        // An unexpectedly ended source is retried whatever the transport classifier decides, as
        // long as that decision is not PERMANENT.
        if (RabbitTransportFailureClassifier.hasCauseOfType(
                throwable,
                RabbitSubscriptionTerminatedException.class)) {
            return true;
        }
        return transport == RabbitTransportFailureClassifier.Decision.TRANSIENT;
    }

    private void logRetry(SubscriptionRuntimeContext context, Throwable throwable, long attempt) {
        if (!context.isActive()) {
            return;
        }
        SubscriptionAddress address = context.address();
        this.runtimeMonitor.retrying(PipelineEndpoint.ofSubscriber(address), throwable, attempt);
        // Early attempts log a warning with the full stack, late attempts log a short error, and
        // the attempts in between log nothing. The monitor is told about every attempt either way.
        if (LogThrottle.isEarly(attempt)) {
            logger.warn("[RMQ] retrying subscription source. queue={}, exchange={}, routingKey={}, attempt={}, "
                            + "errorType={}, cause={}",
                    address.queueName(), address.exchangeAddress(), address.routingKey(), attempt,
                    ExceptionTokenizer.errorType(throwable), ExceptionTokenizer.stringifyStackTrace(throwable));
        } else if (LogThrottle.isLate(attempt)) {
            logger.error("[RMQ] subscription source still retrying after many attempts; this needs attention. "
                            + "queue={}, exchange={}, routingKey={}, attempt={}, errorType={}",
                    address.queueName(), address.exchangeAddress(), address.routingKey(), attempt,
                    ExceptionTokenizer.errorType(throwable));
        }
    }

    private void markRunningIfActive(SubscriptionRuntimeContext context) {
        if (context.isActive()) {
            this.runtimeMonitor.running(PipelineEndpoint.ofSubscriber(context.address()));
        }
    }

    private void markDeadOnComplete(SubscriptionRuntimeContext context) {
        SubscriptionAddress address = context.address();
        // An inactive subscription completing is an intended stop and is not reported as dead.
        if (!context.isActive()) {
            return;
        }
        // A bound subscription flow completing while still active is unexpected and terminal.
        RabbitPipelineCompletedException throwable = new RabbitPipelineCompletedException(
                "Rabbit subscriber pipeline completed unexpectedly after bind (terminal, no re-subscribe). queue: " + address.queueName());
        markDeadAndLog(address, throwable);
    }

    private void markDeadOnError(SubscriptionRuntimeContext context, Throwable throwable) {
        SubscriptionAddress address = context.address();
        // Errors reach here only when subscribeRetry filtered them out. If the subscription is no
        // longer active, that is an intended stop and is not reported.
        if (!context.isActive()) {
            return;
        }
        markDeadAndLog(address, throwable);
    }

    private void markDeadOnCancel(SubscriptionRuntimeContext context, SignalType signalType) {
        // doFinally sees every terminal signal. Complete and error are already handled by the
        // subscribe callbacks, so only a cancel is handled here.
        if (signalType != SignalType.CANCEL) {
            return;
        }
        SubscriptionAddress address = context.address();
        // Cancelling an inactive subscription is the expected way it stops, so nothing is marked.
        if (!context.isActive()) {
            return;
        }
        // A bound subscription flow cancelled while still active is unexpected.
        RabbitPipelineCancelledException throwable = new RabbitPipelineCancelledException(
                "Rabbit subscriber pipeline was cancelled unexpectedly for queue: " + address.queueName());
        markDeadAndLog(address, throwable);
    }

    /**
     * Marks this subscription permanently stopped and logs it when the monitor reports a state change.
     */
    private void markDeadAndLog(SubscriptionAddress address, Throwable throwable) {
        if (this.runtimeMonitor.stoppedPermanently(PipelineEndpoint.ofSubscriber(address), throwable)) {
            // A null hint is logged as "none".
            String conflictHint = RabbitTransportFailureClassifier.describeDeclarationConflict(throwable);
            logger.error("[RMQ-DEAD] rabbit subscription is dead; queue no longer consumed by this application. "
                            + "queue={}, exchange={}, routingKey={}, errorType={}, "
                            + "manualInterventionRequired=true, hint={}, error={}",
                    address.queueName(),
                    address.exchangeAddress(),
                    address.routingKey(),
                    ExceptionTokenizer.errorType(throwable),
                    conflictHint == null ? "none" : conflictHint,
                    ExceptionTokenizer.stringifyStackTrace(throwable));
        }
    }

}
