package com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.logger.LogThrottle;
import com.bralera.tools.autoconfigure.bean.pipeline.Observers;
import com.bralera.tools.autoconfigure.bean.pipeline.PipelineRetry;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitEmitException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitEncodeException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitPipelineCompletedException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitPublishRestartRequestedException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitTransportFailureClassifier;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.RabbitPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.ConnectionRecoverySignal;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reactivestreams.Subscription;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.OutboundMessageResult;
import reactor.util.retry.Retry;

/**
 * RabbitMQ "Buffered Publisher" service for a pipeline. Interface: {@link BufferedPublisher}.
 *
 * <p>Application code emits an event per {@link PublicationSpec}; the template decides
 * how fast it reaches the broker. Each distinct spec owns one {@code SpecBuffer}: a bounded
 * event buffer (a {@code sink}) drained into the {@link RabbitPublisher}, with or without
 * publisher confirms, across connection recovery.
 *
 * <p>Emitting into a full buffer is rejected asynchronously: {@link #emit} returns a
 * cold {@link Mono} that errors with a {@link RabbitEmitException} when the event never
 * reached the buffer (capacity or sink contention), so the caller can shed. Transient
 * contention is retried briefly before it becomes such a rejection.
 *
 * <p>Delivery is tracked per event by a {@link DeliveryLedger}. A transport error is
 * classified by {@link RabbitTransportFailureClassifier}: every failure retries with
 * capped backoff, while permanent ones signal that progress needs manual intervention.
 * Unexpected termination is promoted to a terminal dead state.
 */
public class BufferedPublisherTemplate implements BufferedPublisher {

    private static final Logger logger = LogManager.getLogger(BufferedPublisherTemplate.class);

    /** Bound on buffered events per spec before further emits are rejected with an error. */
    private static final int DEFAULT_BUFFER_SIZE = 10_000;

    /** How long an emit may retry transient sink contention before it is rejected. */
    private static final Duration EMIT_CONTENTION_TIMEOUT = Duration.ofMillis(100);

    /** Bound on busy-looping while signalling completion to a sink. */
    private static final Duration DRAIN_COMPLETE_TIMEOUT = Duration.ofSeconds(2);

    /** Bound on waiting for the background flush to drain already-emitted events at {@link #stop()}. */
    private static final Duration FLUSH_TIMEOUT = Duration.ofSeconds(10);

    /** Initial backoff of the infinite retry loop over send failures. */
    private static final Duration RETRY_MIN_BACKOFF = Duration.ofMillis(500);

    private final RabbitPublisher rabbitPublisher;

    private final ConnectionRecoverySignal connectionRecoverySignal;

    private final String senderConnectionName;

    private final List<PublishBufferObserver> observers;

    private final int bufferSize;

    /** One buffered drain per spec; entries are only removed at {@link #stop()}. */
    private final Map<PublicationSpec, SpecBuffer> buffers = new ConcurrentHashMap<>();

    /** Graceful-shutdown flag: late emits are rejected instead of creating a sink nobody drains. */
    private volatile boolean closed;

    public BufferedPublisherTemplate(
            RabbitPublisher rabbitPublisher,
            ConnectionRecoverySignal connectionRecoverySignal,
            String senderConnectionName,
            List<PublishBufferObserver> observers
    ) {
        this(rabbitPublisher, connectionRecoverySignal, senderConnectionName, observers, DEFAULT_BUFFER_SIZE);
    }

    public BufferedPublisherTemplate(
            RabbitPublisher rabbitPublisher,
            ConnectionRecoverySignal connectionRecoverySignal,
            String senderConnectionName,
            List<PublishBufferObserver> observers,
            int bufferSize
    ) {
        // Zero or a negative size would leave no room for any event.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize must be > 0, was: " + bufferSize);
        }
        this.rabbitPublisher = rabbitPublisher;
        this.connectionRecoverySignal = connectionRecoverySignal;
        this.senderConnectionName = senderConnectionName;
        // Copied so later changes to the caller's list do not alter who is notified; List.copyOf
        // rejects a null list or null elements.
        this.observers = List.copyOf(observers);
        this.bufferSize = bufferSize;
    }

    /** {@inheritDoc} */
    @Override
    public Mono<Void> emit(PublicationSpec spec, Object event) {
        // A null event completes empty: nothing is buffered and no error is raised, since a sink
        // cannot carry null.
        if (event == null) {
            return Mono.empty();
        }
        // Defer so a rejection (closed / capacity / sink contention) surfaces as an asynchronous error.
        return Mono.defer(() -> {
            // A cheap check first; the same check inside computeIfAbsent covers a stop that lands
            // between here and insertion.
            if (closed) {
                return Mono.error(new RabbitEmitException("buffered publisher is stopped"));
            }
            // An exception thrown by the mapping function leaves no entry and propagates out of
            // computeIfAbsent; Mono.defer turns it into an error of the returned Mono.
            SpecBuffer buffer = buffers.computeIfAbsent(spec, s -> {
                if (closed) {
                    // Refuse rather than create a buffer that nobody will drain.
                    throw new RabbitEmitException("buffered publisher is stopped");
                }
                return new SpecBuffer(s);
            });
            // The drain starts before emitting, but its subscription is made asynchronously on
            // boundedElastic; an event emitted before it exists is held by the multicast buffer
            // and counts against bufferSize.
            buffer.ensureStarted();
            return buffer.emit(event);
        });
    }

    /** {@inheritDoc} */
    @Override
    public RabbitPublisher publisher() {
        return rabbitPublisher;
    }

    /**
     * Signals source completion and waits briefly for the background flush to drain the
     * already-emitted tail, so a graceful shutdown does not drop buffered events.
     * Idempotent: intended to be invoked automatically on context close.
     */
    @PreDestroy
    public void stop() {
        // Reject new emits first, then signal completion to the removed buffers for a
        // bounded tail drain, wait for the flush, and only then dispose and notify.
        // The loop catches a SpecBuffer added by a computeIfAbsent racing the flag flip.
        closed = true;
        List<SpecBuffer> stoppedBuffers = new ArrayList<>();
        while (!buffers.isEmpty()) {
            for (PublicationSpec spec : buffers.keySet()) {
                // remove returns null if a concurrent stop() already took the entry.
                SpecBuffer buffer = buffers.remove(spec);
                if (buffer != null) {
                    stoppedBuffers.add(buffer);
                }
            }
        }
        // Every sink is completed before waiting, so all drains flush in parallel and share one
        // FLUSH_TIMEOUT rather than each getting its own.
        stoppedBuffers.forEach(SpecBuffer::signalComplete);
        awaitFlush(stoppedBuffers);
        // Disposal comes last: disposing earlier would cut the tail drain short.
        stoppedBuffers.forEach(SpecBuffer::disposeAndNotifyStopped);
    }

    /**
     * Waits for every removed buffer's drain to finish (its terminal signal fires) for at
     * most {@link #FLUSH_TIMEOUT}. A timeout means stop proceeds with some events possibly
     * unflushed — it is logged.
     */
    private void awaitFlush(List<SpecBuffer> stoppedBuffers) {
        if (stoppedBuffers.isEmpty()) {
            return;
        }
        try {
            // block throws on timeout; flushed() already swallows drain errors.
            Mono.when(stoppedBuffers.stream().map(SpecBuffer::flushed).toList()).block(FLUSH_TIMEOUT);
        } catch (RuntimeException e) {
            logger.warn("[RMQ] background flush did not complete before dispose (timeout or terminal drain failure); some buffered events may not have flushed. errorType={}, {}",
                    ExceptionTokenizer.errorType(e),
                    ExceptionTokenizer.stringifyStackTrace(e));
        }
    }

    private void notifyBufferObservers(Consumer<PublishBufferObserver> action) {
        Observers.notifyEach(observers, action, logger, "publish buffer observer");
    }

    /**
     * One spec's bounded buffer and its drain to the broker, with the ledger settling this
     * spec's confirms (see {@link DeliveryLedger}).
     */
    private final class SpecBuffer {

        private final PublicationSpec spec;

        private final Sinks.Many<Object> sink;

        /**
         * Completion signal of the drain: fires once the already-emitted tail has been
         * processed (or the drain terminally failed). Emitted after the terminal observer
         * callbacks, so a graceful {@link BufferedPublisherTemplate#stop()} can await the
         * flush by subscribing instead of polling.
         */
        private final Sinks.Empty<Void> drained = Sinks.empty();

        /** Lazily starts the drain on the first emit for this spec. */
        private final AtomicBoolean started = new AtomicBoolean();

        /** Graceful-shutdown marker: a terminal that is not a shutdown is a death report. */
        private volatile boolean stopping;

        /** True between the first recoverable failure and the first successful event since. */
        private volatile boolean recovering;

        /** Counter for rejected emits, used to throttle the rejection log. */
        private final AtomicLong emitRejections = new AtomicLong();

        /** Per-event delivery settlement for this spec. */
        private final DeliveryLedger ledger;

        /** Subscription of the drain, disposed at stop. */
        private volatile Disposable subscription;

        /** Live subscription to the sink, cancelled before a retry resubscribes. */
        private volatile Subscription sinkSubscription;

        private SpecBuffer(PublicationSpec spec) {
            this.spec = spec;
            // autoCancel off: the sink outlives a cancelled drain session so a retry can resubscribe.
            this.sink = Sinks.many().multicast().onBackpressureBuffer(bufferSize, false);
            this.ledger = new DeliveryLedger(spec, connectionRecoverySignal, senderConnectionName, observers);
        }

        private void ensureStarted() {
            // Only the first emit for a spec starts the drain; concurrent first emits race on the
            // CAS, never inside start().
            if (started.compareAndSet(false, true)) {
                start();
            }
        }

        /**
         * Emits into the sink; contention is retried briefly, and any failed emit is rejected
         * with a {@link RabbitEmitException} carrying the {@link Sinks.EmitResult}: the caller
         * sheds instead of blocking, silently dropping or piling up memory.
         */
        private Mono<Void> emit(Object event) {
            return Mono.defer(() -> {
                Sinks.EmitResult result = emitWithContentionRetry(event);
                if (result.isSuccess()) {
                    return Mono.empty();
                }
                // Counts every rejection for this spec, logged or not, so a throttled log line
                // still shows the running total.
                long occurrence = emitRejections.incrementAndGet();
                if (LogThrottle.shouldLog(occurrence)) {
                    logger.warn("[RMQ] emit rejected; the event never reached the broker (occurrence {}). channel={}, routingKey={}, result={}",
                            occurrence,
                            spec.publicationCore().channel(),
                            spec.publicationCore().routingKey(),
                            result);
                }
                notifyBufferObservers(observer -> observer.onEmitRejected(spec, result));
                // Observers are told before the caller sees the error; the exception carries the
                // EmitResult so callers can tell overflow from a terminated sink.
                return Mono.error(new RabbitEmitException("emit rejected: " + result, result));
            });
        }

        /**
         * Spins on concurrent-emit contention until {@link #EMIT_CONTENTION_TIMEOUT}; any
         * other result is returned so the caller surfaces it immediately.
         */
        private Sinks.EmitResult emitWithContentionRetry(Object event) {
            Sinks.EmitResult result = sink.tryEmitNext(event);
            // Only FAIL_NON_SERIALIZED (another thread emitting at the same moment) is worth
            // retrying. FAIL_OVERFLOW from a full buffer or FAIL_TERMINATED from a completed sink
            // is returned at once and becomes a rejection.
            if (result != Sinks.EmitResult.FAIL_NON_SERIALIZED) {
                return result;
            }
            // The deadline is taken once: with 100 ms, an emit spins at most about 100 ms in
            // total, then returns the last result.
            long deadline = System.nanoTime() + EMIT_CONTENTION_TIMEOUT.toNanos();
            while (result == Sinks.EmitResult.FAIL_NON_SERIALIZED && System.nanoTime() < deadline) {
                Thread.onSpinWait();
                result = sink.tryEmitNext(event);
            }
            return result;
        }

        private void start() {
            // Reached when an emit obtained this buffer just before stop removed it. If
            // signalComplete already signalled drained, this second tryEmitEmpty fails without
            // effect.
            if (stopping) {
                // A late emit after stop re-touched this buffer: drain nothing, signal at once.
                drained.tryEmitEmpty();
                return;
            }
            // Retries wrap the whole session, so each failure resubscribes driveTransport and with
            // it drainSource (replay batch, then the sink). Since the retry never gives up while
            // not stopping, a terminal signal here means the source completed or a failure arrived
            // while stopping.
            this.subscription = driveTransport()
                    .subscribeOn(Schedulers.boundedElastic())
                    .retryWhen(buildRetry())
                    .then()
                    .doOnSuccess(unused -> {
                        try {
                            // With an infinite retry, completion comes only from the source
                            // completing, which counts as death unless stop() completed the sink.
                            if (!stopping) {
                                onUnexpectedCompletion();
                            }
                        } finally {
                            drained.tryEmitEmpty();
                        }
                    })
                    .doOnError(error -> {
                        try {
                            if (!stopping) {
                                onUnexpectedTermination(error);
                            }
                        } finally {
                            drained.tryEmitError(error);
                        }
                    })
                    .onErrorComplete()
                    .subscribe();
            logger.info("[RMQ] buffered publisher started. channel={}, routingKey={}",
                    spec.publicationCore().channel(),
                    spec.publicationCore().routingKey());
            notifyBufferObservers(observer -> observer.onStarted(spec));
        }

        /**
         * Marks the buffer as stopping and completes the sink, so the drain finishes after
         * the already-emitted tail. A buffer whose drain never started signals at once.
         * Waiting for the terminal signal is {@link #flushed()}'s business.
         */
        private void signalComplete() {
            stopping = true;
            if (!started.get()) {
                // No drain ever started: finished by definition, nothing to dispose.
                drained.tryEmitEmpty();
                return;
            }
            try {
                // busyLooping retries a contended completion for up to 2 s before throwing.
                sink.emitComplete(Sinks.EmitFailureHandler.busyLooping(DRAIN_COMPLETE_TIMEOUT));
            } catch (Sinks.EmissionException e) {
                // A contended/timed-out complete leaves the tail to be abandoned by the final
                // dispose: warn, never a false "flushed" certainty.
                logger.warn("[RMQ] could not signal source completion during drain; buffered tail may not flush. result={}",
                        e.getReason());
            }
        }

        /**
         * The drain's terminal signal. Errors are swallowed — flush waiting only needs the timing.
         */
        private Mono<Void> flushed() {
            // Drain errors are already reported by start().
            return drained.asMono().onErrorComplete();
        }

        /**
         * Disposes the drain, abandons every event whose delivery is still unknown (they
         * are not republished, with a warning) and notifies observers of the stop.
         */
        private void disposeAndNotifyStopped() {
            // Null when the drain never started.
            if (subscription != null) {
                subscription.dispose();
            }
            int abandoned = ledger.abandonPending();
            if (abandoned > 0) {
                logger.warn("[RMQ] buffered publisher stopped with {} in-flight or replay-pending events; their delivery is unknown and they will not be republished. channel={}, routingKey={}",
                        abandoned,
                        spec.publicationCore().channel(),
                        spec.publicationCore().routingKey());
            }
            notifyBufferObservers(observer -> observer.onStopped(spec));
        }

        /**
         * The plain drain source when the spec does not confirm. Confirmed specs resolve each
         * result through the ledger and run one session per subscription: a restart signal
         * from the ledger ends the session and fails it, so the outer retry resubscribes.
         */
        private Flux<?> driveTransport() {
            if (!spec.publisherSettings().confirms()) {
                // No ledger resolution or session restart here; drainSource(false) still replays
                // the ledger batch first but registers nothing with the session tracker.
                return rabbitPublisher.send(spec, drainSource(false)).flux();
            }
            Flux<OutboundMessageResult<OutboundMessage>> confirmed = rabbitPublisher
                    .sendConfirmed(spec, drainSource(true))
                    .doOnNext(ledger::resolve);
            // Deferred so every resubscription by retryWhen gets a fresh restartReason and a fresh
            // ledger session; a reason from an earlier session never fails a later one.
            return Flux.defer(() -> {
                AtomicReference<String> restartReason = new AtomicReference<>();
                // The ledger's session signal cuts the confirmed stream and cancels this
                // sendConfirmed subscription. sessionRestart then turns a recorded reason into an
                // error so retryWhen resubscribes, while a completion with no reason passes
                // through as plain completion.
                return confirmed.takeUntilOther(ledger.openSession().doOnNext(restartReason::set))
                        .concatWith(sessionRestart(restartReason));
            });
        }

        /** Fails the subscription when the ledger signalled a restart. */
        private Flux<OutboundMessageResult<OutboundMessage>> sessionRestart(AtomicReference<String> restartReason) {
            return Flux.defer(() -> {
                String reason = restartReason.get();
                if (reason == null) {
                    return Flux.empty();
                }
                return Flux.error(new RabbitPublishRestartRequestedException(
                        reason + ". routingKey: " + spec.publicationCore().routingKey()));
            });
        }

        /**
         * The source subscribed per drain session: the ledger's replay batch first, then the
         * sink. With confirm tracking every event is registered with the session tracker;
         * every event marks recovery.
         */
        private Flux<Object> drainSource(boolean confirmTracking) {
            return Flux.defer(() -> {
                Flux<Object> replayed = ledger.replaySource();
                Flux<Object> buffered = sink.asFlux()
                        .doOnSubscribe(subscription -> sinkSubscription = subscription);
                if (confirmTracking) {
                    Consumer<Object> tracker = ledger.sessionTracker();
                    replayed = replayed.doOnNext(tracker);
                    buffered = buffered.doOnNext(tracker);
                }
                // concat subscribes to the sink only after the replay batch completes, so replayed
                // events go out before newer ones. publishOn moves the drain off the thread that
                // called tryEmitNext, which the sink would otherwise deliver on.
                return Flux.concat(replayed, buffered.publishOn(Schedulers.boundedElastic()))
                        .doOnNext(event -> markRecovered());
            });
        }

        /** Frees the sink for the next session. */
        private void cancelSinkSubscription() {
            Subscription previous = sinkSubscription;
            if (previous != null) {
                previous.cancel();
            }
        }

        private void markRecovered() {
            // A volatile read on every event; the log and observer call happen only on the first
            // event after a failure.
            if (!recovering) {
                return;
            }
            recovering = false;
            logger.info("[RMQ] buffered publisher drain recovered; buffered events are flowing again. channel={}, routingKey={}",
                    spec.publicationCore().channel(),
                    spec.publicationCore().routingKey());
            notifyBufferObservers(observer -> observer.onDrainRecovered(spec));
        }

        /**
         * Infinite retry with backoff while not stopping: every failure frees the sink, lets
         * the ledger settle, enters recovering mode and is reported either as stuck
         * (permanent-class) or as a plain retry.
         */
        private Retry buildRetry() {
            return PipelineRetry.infiniteBackoff(RETRY_MIN_BACKOFF)
                    .filter(throwable -> !stopping)
                    .doBeforeRetry(signal -> {
                        if (stopping) {
                            return;
                        }
                        // Free the sink from THIS session before the retry subscribes a new one.
                        cancelSinkSubscription();
                        // The ledger settles this session's outstanding events before the
                        // resubscribed session reads its replay batch.
                        ledger.settleAfterFailure(signal.failure());
                        recovering = true;
                        // totalRetriesInARow is zero-based: the first retry reports attempt 1, the
                        // third reports attempt 3.
                        long attempt = signal.totalRetriesInARow() + 1;
                        Throwable failure = signal.failure();
                        if (isStuckClass(failure)) {
                            // Known-permanent failure: retry backs off (bounded resource use,
                            // buffer stays alive), but progress needs an operator.
                            if (LogThrottle.shouldLog(attempt)) {
                                logger.error("[RMQ-STUCK] buffered publisher drain keeps failing with a permanent-class error; it retries with capped backoff, but likely needs manual intervention. channel={}, routingKey={}, attempt={}, errorType={}",
                                        spec.publicationCore().channel(),
                                        spec.publicationCore().routingKey(),
                                        attempt,
                                        ExceptionTokenizer.errorType(failure));
                            }
                            notifyBufferObservers(observer -> observer.onDrainStuck(spec, failure, attempt));
                        } else {
                            if (LogThrottle.shouldLog(attempt)) {
                                logger.warn("[RMQ] retrying buffered drain; events are buffering and may be rejected on overflow. channel={}, routingKey={}, attempt={}, errorType={}",
                                        spec.publicationCore().channel(),
                                        spec.publicationCore().routingKey(),
                                        attempt,
                                        ExceptionTokenizer.errorType(failure));
                            }
                            notifyBufferObservers(observer -> observer.onDrainRetry(spec, failure, attempt));
                        }
                    });
        }

        /**
         * Whether the failure is reported as stuck: any non-transient class by the
         * classifier. The signal is for operators, never to gate retries.
         */
        private boolean isStuckClass(Throwable failure) {
            // Checked before classify so these two failures are reported as plain retries whatever
            // the classifier would decide.
            if (RabbitTransportFailureClassifier.hasCauseOfType(failure, RabbitEncodeException.class)
                    || RabbitTransportFailureClassifier.hasCauseOfType(failure, RabbitPublishRestartRequestedException.class)) {
                // Encode failures and session restart requests are never reported as stuck.
                return false;
            }
            return RabbitTransportFailureClassifier.classify(failure)
                    != RabbitTransportFailureClassifier.Decision.TRANSIENT;
        }

        /**
         * Promotes a terminated drain to a dead state: completes the sink, abandons every
         * event whose delivery is still unknown, logs an ERROR and notifies observers.
         */
        private void onUnexpectedTermination(Throwable error) {
            try {
                sink.emitComplete(Sinks.EmitFailureHandler.busyLooping(DRAIN_COMPLETE_TIMEOUT));
            } catch (Sinks.EmissionException e) {
                // Completing the sink makes every later emit fail fast instead of buffering
                // a tail nothing will ever drain.
                logger.warn("[RMQ] could not complete the sink of a terminated drain; later emits may buffer instead of failing fast. result={}",
                        e.getReason());
            }
            int abandoned = ledger.abandonPending();
            logger.error("[RMQ-DEAD] buffered publisher drain terminated; events for this spec are rejected until restart. channel={}, routingKey={}, errorType={}, abandonedEvents={}, manualInterventionRequired=true, error={}",
                    spec.publicationCore().channel(),
                    spec.publicationCore().routingKey(),
                    ExceptionTokenizer.errorType(error),
                    abandoned,
                    ExceptionTokenizer.stringifyStackTrace(error));
            notifyBufferObservers(observer -> observer.onDrainDead(spec, error));
        }

        /** The source completing at runtime is a lifecycle signal for the template, never normal. */
        private void onUnexpectedCompletion() {
            // Routed through the same dead-state path as an error, with an exception naming the
            // routing key.
            onUnexpectedTermination(new RabbitPipelineCompletedException(
                    "buffered publisher source completed unexpectedly (terminal). routingKey: "
                            + spec.publicationCore().routingKey()
            ));
        }
    }

}
