/*
 * Tracks each event handed to a drain session until its publisher confirm resolves, and recovers
 * whatever is still unresolved when that session fails or is abandoned. openSession starts a new
 * session id, reopens tracking and returns a Mono that emits a reason once the sender connection
 * recovers or a rebuild is requested. sessionTracker binds events to that session id, and resolve
 * removes settled events. settleAfterFailure drains the rest in emission order and either
 * re-queues them for replaySource under at-least-once or reports them unresolved. The inFlight
 * map's monitor also guards sessionId and trackingOpen.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper;

import com.bralera.tools.autoconfigure.bean.pipeline.Observers;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitEncodeException;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.DeliveryGuarantee;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.ConnectionRecoverySignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.rabbitmq.CorrelableOutboundMessage;
import reactor.rabbitmq.OutboundMessageResult;

/**
 * Per-publication-stream ledger of in-flight events between "emitted into the buffer" and "publisher confirm
 * resolved", that recovers them after a lost drain session according to the configured {@link DeliveryGuarantee}.
 */
final class DeliveryLedger {

    private static final Logger logger = LogManager.getLogger(DeliveryLedger.class);

    private final PublicationSpec spec;
    private final ConnectionRecoverySignal connectionRecoverySignal;
    private final String senderConnectionName;
    private final List<PublishBufferObserver> observers;
    /**
     * Keyed by the event object itself, the correlation metadata, using identity, so two equal but
     * distinct events are tracked separately. The value is the emission sequence used to restore
     * order on drain.
     */
    private final Map<Object, Long> inFlight = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Strictly increasing across all sessions, so sorting by it reproduces the order in which
     * events were tracked.
     */
    private final AtomicLong inFlightSequence = new AtomicLong();
    /**
     * Cleared by drainInFlight and set again only by openSession; while false, any tracked event
     * takes the slipped-event path.
     */
    private boolean trackingOpen = true;
    /**
     * Incremented once per openSession; trackers capture it so that events arriving through a
     * superseded session's tracker are rejected.
     */
    private long sessionId;
    /**
     * Concurrent because track and settleAfterFailure add to it while replaySource polls it.
     */
    private final Queue<Object> replayQueue = new ConcurrentLinkedQueue<>();
    /**
     * Read without the lock in requestSessionRebuild; it stays null until the first openSession,
     * so earlier rebuild requests are ignored.
     */
    private volatile Sinks.Empty<Void> rebuildRequest;

    DeliveryLedger(PublicationSpec spec,
                   ConnectionRecoverySignal connectionRecoverySignal,
                   String senderConnectionName,
                   List<PublishBufferObserver> observers) {
        this.spec = spec;
        this.connectionRecoverySignal = connectionRecoverySignal;
        this.senderConnectionName = senderConnectionName;
        this.observers = observers;
    }

    Mono<String> openSession() {
        // A fresh sink per session means a rebuild requested for an older session cannot end the
        // new one, since rebuildRequest now points here.
        Sinks.Empty<Void> rebuild = Sinks.empty();
        synchronized (inFlight) {
            sessionId += 1;
            trackingOpen = true;
            rebuildRequest = rebuild;
        }
        // Only a recovery of this sender's own connection counts; recoveries of other connection
        // names are filtered out, and next() takes the first match.
        Mono<String> senderRecovered = connectionRecoverySignal.recoveries()
                .filter(senderConnectionName::equals)
                .next()
                .map(connectionName -> "sender connection '" + connectionName + "' completed automatic recovery; "
                        + "the confirm session is rebuilt on a fresh channel because confirms of the old one may never arrive");
        // The sink completes empty, so then() supplies the reason string only after a rebuild has
        // been requested.
        Mono<String> replayDue = rebuild.asMono()
                .then(Mono.fromSupplier(() -> "a publication awaits republishing; the confirm session is rebuilt to replay it"));
        // Whichever source signals first decides the reason, and the other is cancelled.
        return Mono.firstWithSignal(senderRecovered, replayDue);
    }

    Consumer<Object> sessionTracker() {
        // The id is read under the same lock that openSession uses, so the tracker is tied to the
        // session current at this moment.
        long session;
        synchronized (inFlight) {
            session = sessionId;
        }
        return event -> track(event, session);
    }

    private void track(Object event, long session) {
        synchronized (inFlight) {
            // Both checks run under the lock, so an event is either recorded before drainInFlight
            // empties the map or is handled below, never lost between the two.
            if (trackingOpen && session == sessionId) {
                inFlight.put(event, inFlightSequence.incrementAndGet());
                return;
            }
        }
        // The event slipped into a dying or superseded drain session and will never reach the broker: no
        // confirm will ever resolve it, so it must not be left waiting on a signal that cannot come.
        if (spec.publisherSettings().deliveryGuarantee() == DeliveryGuarantee.AT_LEAST_ONCE) {
            replayQueue.add(event);
            notifyObservers(observer -> observer.onReplayQueued(spec, 1));
            requestSessionRebuild();
        } else {
            logger.warn("[RMQ] a publication slipped into a dying or superseded drain session and never reached the broker; "
                            + "the event is lost (at-most-once). channel={}, routingKey={}, eventType={}",
                    spec.publicationCore().channel(), spec.publicationCore().routingKey(),
                    event.getClass().getSimpleName());
            notifyObservers(observer -> observer.onConfirmsUnresolved(spec, 1));
        }
    }

    void resolve(OutboundMessageResult<?> result) {
        // Results whose message carries no correlation metadata cannot be matched to an event and
        // are ignored.
        if (result.getOutboundMessage() instanceof CorrelableOutboundMessage<?> correlableMessage) {
            Object event = correlableMessage.getCorrelationMetadata();
            // A returned message counts as settled and is not replayed; under at-most-once even a
            // nack just stops tracking.
            if (result.isAck() || result.isReturned()
                    || spec.publisherSettings().deliveryGuarantee() != DeliveryGuarantee.AT_LEAST_ONCE) {
                inFlight.remove(event);
            } else if (inFlight.containsKey(event)) {
                // Under at-least-once a nacked event stays tracked and a session rebuild is requested, so the
                // rebuild re-queues it for replay instead of forgetting it.
                requestSessionRebuild();
            }
        }
    }

    Flux<Object> replaySource() {
        // Each downstream request polls one event, and the first empty poll completes the flux, so
        // events queued after that wait for a later subscription.
        return Flux.generate(generatorSink -> {
            Object event = replayQueue.poll();
            if (event == null) {
                generatorSink.complete();
            } else {
                generatorSink.next(event);
            }
        });
    }

    /**
     * Draining first closes tracking, so events emitted during settlement are handled by track
     * rather than slipping past this list. For example, with 3 unresolved events of which 1 is the
     * poison event, 2 are re-queued and reported.
     */
    void settleAfterFailure(Throwable failure) {
        List<Object> unresolved = drainInFlight();
        dropPoisonEvent(unresolved, failure);
        if (unresolved.isEmpty()) {
            return;
        }
        int count = unresolved.size();
        if (spec.publisherSettings().deliveryGuarantee() == DeliveryGuarantee.AT_LEAST_ONCE) {
            replayQueue.addAll(unresolved);
            logger.info("[RMQ] re-queued {} unconfirmed publications for replay after a drain failure; "
                            + "duplicates are possible (at-least-once). channel={}, routingKey={}",
                    count, spec.publicationCore().channel(), spec.publicationCore().routingKey());
            notifyObservers(observer -> observer.onReplayQueued(spec, count));
        } else {
            logger.warn("[RMQ] {} publish confirms never arrived before a drain failure; delivery is unknown and "
                            + "the events may be lost (at-most-once). channel={}, routingKey={}, eventTypes={}",
                    count, spec.publicationCore().channel(), spec.publicationCore().routingKey(),
                    sampleTypes(unresolved));
            notifyObservers(observer -> observer.onConfirmsUnresolved(spec, count));
        }
    }

    /**
     * Closes tracking and discards both in-flight and queued-replay events, reporting them
     * together. For example, 2 in flight plus 3 queued gives one notification with count 5;
     * nothing is reported when the total is 0.
     */
    int abandonPending() {
        int abandoned = drainInFlight().size();
        while (replayQueue.poll() != null) {
            abandoned++;
        }
        if (abandoned > 0) {
            int count = abandoned;
            notifyObservers(observer -> observer.onConfirmsUnresolved(spec, count));
        }
        return abandoned;
    }

    private void requestSessionRebuild() {
        Sinks.Empty<Void> rebuild = rebuildRequest;
        if (rebuild != null) {
            // Once the sink has completed, further emits fail and the result is ignored, so
            // repeated requests within a session collapse into one rebuild.
            rebuild.tryEmitEmpty();
        }
    }

    /**
     * Returns a mutable list sorted by tracking sequence, even when empty, because dropPoisonEvent
     * removes from it.
     */
    private List<Object> drainInFlight() {
        synchronized (inFlight) {
            // Set before copying, under the same lock as track, so no event can be added after the
            // snapshot.
            trackingOpen = false;
            if (inFlight.isEmpty()) {
                return new ArrayList<>();
            }
            List<Map.Entry<Object, Long>> entries = new ArrayList<>(inFlight.entrySet());
            inFlight.clear();
            entries.sort(Map.Entry.comparingByValue());
            return entries.stream().map(Map.Entry::getKey).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    private void dropPoisonEvent(List<Object> unresolved, Throwable failure) {
        // A publication whose payload cannot be encoded will fail again on every rebroadcast: it must be
        // dropped from the recovery set, or the replay loop would spin forever on one poison event.
        Object poison = failedEventOf(failure);
        // Compared by identity, matching the identity semantics of the inFlight map.
        if (poison != null && unresolved.removeIf(event -> event == poison)) {
            logger.warn("[RMQ] poison event dropped; it cannot be encoded and would never publish. "
                            + "channel={}, routingKey={}, eventType={}",
                    spec.publicationCore().channel(), spec.publicationCore().routingKey(),
                    poison.getClass().getSimpleName());
        }
    }

    private static Object failedEventOf(Throwable failure) {
        // Walks the whole cause chain and returns the failed event of the first
        // RabbitEncodeException found, or null if there is none.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof RabbitEncodeException encodeException) {
                return encodeException.failedEvent();
            }
        }
        return null;
    }

    private String sampleTypes(List<Object> events) {
        // Lists at most three distinct simple class names, for example "A, B, C", to keep the
        // warning short.
        return events.stream()
                .map(event -> event.getClass().getSimpleName())
                .distinct()
                .limit(3)
                .collect(Collectors.joining(", "));
    }

    private void notifyObservers(Consumer<PublishBufferObserver> action) {
        Observers.notifyEach(observers, action, logger, "publish buffer observer");
    }

}
