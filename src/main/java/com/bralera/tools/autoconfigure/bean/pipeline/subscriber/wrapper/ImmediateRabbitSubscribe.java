package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.wrapper;

import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.DeliveryContext;

import java.time.Duration;
import java.util.Objects;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Pass-through pattern over the invariant shell of {@link SettlingRabbitSubscribe}.
 *
 * <p>Each delivery is acked as soon as its handling succeeds. When handling fails or times out,
 * the delivery is nacked per the failure policy.
 *
 * <p><b>Ordering</b> — {@link #concurrency()} sets how many deliveries are handled at once and
 * {@link #ordering()} chooses the continuation order guarantee:
 * <ul>
 *   <li>{@link ProcessingOrder#NONE} (default) — deliveries interleave freely and settle in
 *       completion order. Suits independent events.
 *   <li>{@link ProcessingOrder#DELIVERY} — handling is still concurrent but settlement advances
 *       strictly in delivery order.
 *   <li>{@link ProcessingOrder#BY_KEY} — handling is concurrent across keys, each key lane is truly
 *       sequential: per-key order without serializing all traffic. Suits per-entity pipelines.
 * </ul>
 *
 * <p>Override {@link #subscriptionSpec()} to provide the core, settings, and optional infrastructure.
 */
public abstract class ImmediateRabbitSubscribe extends SettlingRabbitSubscribe {

    /** How many deliveries are handled concurrently. The default {@code 1} keeps strict delivery order. */
    protected int concurrency() {
        return 1;
    }

    /** The continuation-order policy of a concurrent pipeline (see {@link ProcessingOrder}); defaults to {@link ProcessingOrder#NONE}. */
    protected ProcessingOrder ordering() {
        return ProcessingOrder.NONE;
    }

    /**
     * Derives the ordering key of a delivery for {@link ProcessingOrder#BY_KEY}. Must be
     * referentially transparent (equal keys for equivalent deliveries) and cheap. Deliveries with
     * equal keys are handled — and settled — one at a time, in delivery order.
     */
    protected Object orderingKey(DeliveryContext deliveryContext) {
        return null;
    }

    /**
     * The pipeline: at concurrency 1 deliveries are handled and settled one at a time; otherwise,
     * per {@link ProcessingOrder}, {@code NONE} multiplexes the whole stream with {@code flatMap}
     * and settles in completion order, {@code DELIVERY} handles concurrently through a bounded
     * window but settles in delivery order, {@code BY_KEY} routes deliveries to per-lane sequential
     * pipelines. Parallelism is bounded by {@link #concurrency()}.
     */
    @Override
    public final Publisher<?> bind(Flux<DeliveryContext> deliveryContextFlux) {
        // Checked when bind is called, so misconfiguration fails before the first delivery.
        final var processingTimeout = requirePositiveProcessingTimeout();
        final int parallelism = requireAtLeastOne("concurrency", this.concurrency());
        final var order = Objects.requireNonNull(this.ordering(), "ordering required");

        // With one slot every policy gives the same order, so ordering() is validated but
        // otherwise unused.
        if (parallelism == 1) {
            return deliveryContextFlux.concatMap(deliveryContext -> processAndSettle(deliveryContext, processingTimeout));
        }

        // The switch covers every constant with no default. A new ProcessingOrder constant will
        // not compile until it is handled here.
        return switch (order) {
            // Each delivery settles inside its own inner Mono, so acks go out in completion order,
            // with at most parallelism handlers at once.
            case NONE -> deliveryContextFlux
                    .flatMap(deliveryContext -> processAndSettle(deliveryContext, processingTimeout), parallelism);
            // Settlement must stay outside flatMapSequential. Acking inside it would settle in
            // completion order, and only emission would be reordered.
            case DELIVERY -> deliveryContextFlux
                    .flatMapSequential(deliveryContext -> this.handleToOutcome(deliveryContext, processingTimeout), parallelism)
                    .concatMap(this::settleOutcome);
            // groupBy pins a delivery to its lane, concatMap keeps the lane sequential; lanes are
            // processed concurrently, bounded by parallelism.
            case BY_KEY -> deliveryContextFlux.groupBy(ctx -> this.laneOf(ctx, parallelism))
                    .flatMap(lane -> lane.concatMap(deliveryContext ->
                            this.processAndSettle(deliveryContext, processingTimeout)), parallelism);
        };
    }

    /** Handles the delivery. It is acked on success and nacked per the failure policy on failure. */
    protected abstract Mono<Void> handle(DeliveryContext deliveryContext);

    @Override
    final int requiredPrefetch() {
        // One unacked delivery per concurrent handling slot.
        return this.concurrency();
    }

    private Mono<Void> processAndSettle(DeliveryContext deliveryContext, Duration processingTimeout) {
        // The ack runs only after handling completes. A failed ack is also caught by onErrorResume
        // and routed to settleFailure.
        return Mono.defer(() -> this.handle(deliveryContext))
                .timeout(processingTimeout)
                .then(deliveryContext.ack())
                .onErrorResume(error -> this.settleFailure(deliveryContext, error));
    }

    /**
     * Like {@link #processAndSettle} but without settling: the error is carried as a value so
     * {@link #settleOutcome} can settle later — used by {@link ProcessingOrder#DELIVERY}, which
     * reorders outcomes before settling.
     */
    private Mono<SettlingRabbitSubscribe.HandledDelivery> handleToOutcome(
            DeliveryContext deliveryContext, Duration processingTimeout) {

        // Same defer and timeout as processAndSettle, but both kinds of failure are kept as a
        // value instead of settled.
        return Mono.defer(() -> this.handle(deliveryContext))
                .timeout(processingTimeout)
                .thenReturn(SettlingRabbitSubscribe.HandledDelivery.success(deliveryContext))
                .onErrorResume(error -> Mono.just(SettlingRabbitSubscribe.HandledDelivery.failure(deliveryContext, error)));
    }

    /** Stable lane assignment for {@link ProcessingOrder#BY_KEY}: a key pins to exactly one lane. */
    private int laneOf(DeliveryContext deliveryContext, int parallelism) {
        // null keys land in lane 0. floorMod keeps the lane non-negative for negative hash codes.
        return Math.floorMod(Objects.hashCode(this.orderingKey(deliveryContext)), parallelism);
    }

}
