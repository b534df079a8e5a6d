package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.wrapper;

import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.DeliveryContext;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Batch settlement pattern over the same pipeline as {@link ImmediateRabbitSubscribe}.
 *
 * <p>Deliveries are grouped into bounded batches by count or time, handled per batch, then acked or
 * nacked as a group depending on the outcome of {@link #handleBatch(List)}; deliveries the handler
 * already settled itself are skipped.
 *
 * <p><b>Ordering</b> — {@link #concurrency()} fixes the number of batches in flight, applied
 * <i>across all deliveries</i> or <i>per {@link #orderingKey(DeliveryContext) ordering key} lane</i>
 * according to {@link #ordering()} (the same semantics as {@code ImmediateRabbitSubscribe}); the
 * default {@link ProcessingOrder#NONE} at concurrency 1 keeps strict delivery order.
 *
 * <p>For settlement that must not wait for the batch window use {@link ImmediateRabbitSubscribe}.
 */
public abstract class BatchRabbitSubscribe extends SettlingRabbitSubscribe {

    /** The most deliveries a batch collects before it is handled. */
    protected abstract int batchSize();

    /**
     * Used when batchFlushTimeout() is not overridden; it caps how long a partial batch's first
     * delivery waits unsettled.
     */
    protected static final Duration DEFAULT_BATCH_FLUSH_TIMEOUT = Duration.ofMillis(500);

    /** The longest a batch waits for a full {@link #batchSize()} before it is handled anyway. */
    protected Duration batchFlushTimeout() {
        return DEFAULT_BATCH_FLUSH_TIMEOUT;
    }

    /** How many batches are handled concurrently. The default {@code 1} keeps strict batch order. */
    protected int concurrency() {
        return 1;
    }

    /** The continuation-order policy of a concurrent pipeline (see {@link ProcessingOrder}); defaults to {@link ProcessingOrder#NONE}. */
    protected ProcessingOrder ordering() {
        return ProcessingOrder.NONE;
    }

    /**
     * Derives the ordering key of a delivery for {@link ProcessingOrder#BY_KEY}. Must be
     * referentially transparent (equal keys for equivalent deliveries) and cheap.
     */
    protected Object orderingKey(DeliveryContext deliveryContext) {
        return null;
    }

    /**
     * The batch pipeline: under {@link ProcessingOrder#BY_KEY} (with concurrency above 1) deliveries
     * are grouped into lanes and batched per lane, each lane handling its batches sequentially;
     * otherwise the whole stream is batched with {@code bufferTimeout(batchSize, batchFlushTimeout)}
     * and batches are handled one at a time (concurrency 1), concurrently but settled in delivery
     * order ({@link ProcessingOrder#DELIVERY}), or concurrently and settled in completion order
     * ({@link ProcessingOrder#NONE}).
     */
    @Override
    public final Publisher<?> bind(Flux<DeliveryContext> deliveryContextFlux) {
        // All settings are checked here, when bind is called, so a bad override fails with
        // RabbitConfigException before any delivery flows.
        final var processingTimeout = requirePositiveProcessingTimeout();
        final int size = requireAtLeastOne("batchSize", this.batchSize());
        final int parallelism = requireAtLeastOne("concurrency", this.concurrency());
        final var order = Objects.requireNonNull(this.ordering(), "ordering required");
        final var flushTimeout = requirePositiveFlushTimeout();

        // BY_KEY: batches form within each lane and settle in lane-internal completion order.
        if (parallelism > 1 && order == ProcessingOrder.BY_KEY) {
            // Lane numbers fall in [0, parallelism), so groupBy makes at most parallelism groups
            // and flatMap(..., parallelism) can subscribe to all of them. More groups than that
            // concurrency would stall groupBy. Batches are built per lane, so a batch never mixes
            // lanes.
            return deliveryContextFlux.groupBy(ctx -> laneOf(ctx, parallelism))
                    .flatMap(lane -> lane.bufferTimeout(size, flushTimeout, Schedulers.boundedElastic())
                            .concatMap(batch -> handleBatchToOutcome(batch, processingTimeout)
                                    .flatMap(this::settleBatchOutcome)), parallelism);
        }

        // A batch is emitted when it holds size deliveries or when flushTimeout elapses, whichever
        // comes first. The timer runs on boundedElastic.
        final Flux<List<DeliveryContext>> batches = deliveryContextFlux
                .bufferTimeout(size, flushTimeout, Schedulers.boundedElastic());

        // At concurrency 1 the ordering policy is irrelevant: one batch is handled and settled
        // before the next starts.
        if (parallelism == 1) {
            return batches.concatMap(batch -> handleBatchToOutcome(batch, processingTimeout)
                    .flatMap(this::settleBatchOutcome));
        }

        // Handling is split from settlement so flatMapSequential can reorder outcomes first.
        // Settling inside the inner Mono would ack in completion order.
        if (order == ProcessingOrder.DELIVERY) {
            // Batches are handled concurrently but settle in delivery order.
            return batches.flatMapSequential(batch -> handleBatchToOutcome(batch, processingTimeout), parallelism)
                    .concatMap(this::settleBatchOutcome);
        }

        // Only NONE reaches here, because BY_KEY with parallelism above 1 returned earlier.
        return batches.flatMap(batch -> handleBatchToOutcome(batch, processingTimeout)
                .flatMap(this::settleBatchOutcome), parallelism);
    }

    /**
     * Handles one batch. On success every not-yet-settled delivery is acked; on failure every
     * not-yet-settled delivery is nacked per the failure policy. Deliveries the handler settled
     * itself are left untouched.
     */
    protected abstract Mono<Void> handleBatch(List<DeliveryContext> deliveryContexts);

    @Override
    final int requiredPrefetch() {
        // Every in-flight batch must be able to fill from unacked deliveries. For example,
        // batchSize 50 × concurrency 4 = 200.
        return this.batchSize() * this.concurrency();
    }

    /**
     * Runs the handler under the timeout and maps the outcome as data instead of letting an error
     * ride the pipeline, so a failed batch still reaches settlement.
     */
    private Mono<SettlingRabbitSubscribe.HandledBatch> handleBatchToOutcome(List<DeliveryContext> batch,
            Duration processingTimeout) {
        // defer turns a handler that throws synchronously into an error signal. That error, like a
        // timeout, becomes a failure outcome, so the pipeline itself never errors.
        return Mono.defer(() -> this.handleBatch(batch))
                .timeout(processingTimeout)
                .thenReturn(SettlingRabbitSubscribe.HandledBatch.success(batch))
                .onErrorResume(error -> Mono.just(SettlingRabbitSubscribe.HandledBatch.failure(batch, error)));
    }

    /** Stable lane assignment for {@link ProcessingOrder#BY_KEY}: a key pins to exactly one lane. */
    private int laneOf(DeliveryContext deliveryContext, int parallelism) {
        // null keys hash to 0 and all share lane 0. floorMod keeps negative hashes in range: a
        // hash of -7 with 4 lanes gives lane 1, where % would give -3.
        return Math.floorMod(Objects.hashCode(this.orderingKey(deliveryContext)), parallelism);
    }

    private Duration requirePositiveFlushTimeout() {
        final var flushTimeout = this.batchFlushTimeout();
        // Zero is rejected along with negative values.
        if (flushTimeout == null || flushTimeout.isNegative() || flushTimeout.isZero()) {
            throw new RabbitConfigException("batchFlushTimeout must be positive, was: " + flushTimeout);
        }
        return flushTimeout;
    }
}
