package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.wrapper;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.logger.LogThrottle;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.RabbitSubscribe;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.ConsumerSettings;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.DeliveryContext;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The invariant shell shared by every consumer pattern.
 *
 * <p>Owns the declared {@link SubscriptionSpec}, the parallelism-matching prefetch defaulting, the
 * processing-timeout and concurrency contracts, and the failure-settlement logging — so concrete
 * patterns only decide <em>when</em> ready deliveries settle.
 */
abstract class SettlingRabbitSubscribe implements RabbitSubscribe {

    private static final Logger log = LogManager.getLogger(SettlingRabbitSubscribe.class);

    protected abstract SubscriptionSpec subscriptionSpec();

    protected static final Duration DEFAULT_PROCESSING_TIMEOUT = Duration.ofSeconds(60);

    /**
     * Counts failures per instance across all deliveries and is never reset. It decides which
     * failures get logged, and how.
     */
    private final AtomicLong handleFailures = new AtomicLong();

    /** Built once, on first use. */
    private volatile SubscriptionSpec effectiveSpec;

    /**
     * The prefetch (QoS) this pattern actually needs — see {@link #getSubscriptionSpec()}.
     */
    abstract int requiredPrefetch();

    /**
     * The declared subscription, with its qos raised to at least {@link #requiredPrefetch()}.
     */
    @Override
    public final SubscriptionSpec getSubscriptionSpec() {
        // Double-checked locking on the volatile field makes the spec build only once per
        // instance. subscriptionSpec() and requiredPrefetch() are read only on that first call.
        var cached = this.effectiveSpec;
        if (cached == null) {
            synchronized (this) {
                if (this.effectiveSpec == null) {
                    this.effectiveSpec = this.buildEffectiveSpec();
                }
                cached = this.effectiveSpec;
            }
        }

        return cached;
    }

    /**
     * Applies the {@code max(1, requiredPrefetch)} rule: the declared spec is kept when its qos
     * suffices, otherwise a copy with the raised qos is built.
     */
    private SubscriptionSpec buildEffectiveSpec() {
        // A null declared spec fails here with a NullPointerException.
        final var declared = Objects.requireNonNull(this.subscriptionSpec(), "subscriptionSpec required");

        // Worked example: required 200 with declared qos 100 raises qos to 200, while declared qos
        // 250 is kept. qos is never lowered and never below 1.
        final var required = Math.max(1, this.requiredPrefetch());
        final var declaredSettings = declared.consumerSettings();

        if (declaredSettings.qos() >= required) {
            return declared;
        }

        log.info("[RMQ] raising qos {} -> {} to match the declared processing parallelism " +
                        "(more in-flight payloads stay in memory). bindingKey={}",
                declaredSettings.qos(), required, declared.subscriptionCore().bindingKey());

        // The copy keeps the declared hook and exception handler; only qos changes.
        final var raisedSettings = new ConsumerSettings(required, declaredSettings.hookBeforeEmit(),
                declaredSettings.exceptionHandler());

        // The rebuilt spec reuses the declared core and both topologies.
        return SubscriptionSpec.builder()
                .subscriptionCore(declared.subscriptionCore())
                .consumerSettings(raisedSettings)
                .queueTopology(declared.queueTopology())
                .exchangeTopology(declared.exchangeTopology())
                .build();
    }

    /**
     * Longest handling may take before it fails with a {@code TimeoutException} (and is thus nacked):
     * a handler stuck on unresponsive I/O must not pin its delivery without acknowledgement forever.
     */
    protected Duration processingTimeout() {
        return DEFAULT_PROCESSING_TIMEOUT;
    }

    /**
     * Shared: the {@link #processingTimeout()} must be positive.
     */
    final Duration requirePositiveProcessingTimeout() {
        final var timeout = this.processingTimeout();
        // A zero timeout is rejected, not treated as "no timeout".
        if (timeout == null || timeout.isNegative() || timeout.isZero()) {
            throw new RabbitConfigException("processingTimeout must be positive, was: " + timeout);
        }

        return timeout;
    }

    /**
     * Shared: a size or concurrency setting must be at least one.
     */
    static int requireAtLeastOne(String name, int value) {
        // Rejects zero and negative values.
        if (value < 1) {
            throw new RabbitConfigException(name + " must be >= 1, was: " + value);
        }

        return value;
    }

    /**
     * Settles a delivery after a failed step: logs the failure (the first with its stack trace,
     * later ones throttled) and nacks per the failure policy.
     */
    final Mono<Void> settleFailure(DeliveryContext deliveryContext, Throwable error) {
        // Logging comes first, so the failure is recorded even if the nack itself fails.
        this.logHandleFailure(deliveryContext, error);
        return deliveryContext.nack(error);
    }

    /**
     * Settles a handled delivery: ack on success, nack on failure. Used when handling and
     * settlement must be separated.
     */
    final Mono<Void> settleOutcome(HandledDelivery outcome) {
        // A null failure means success; only the success factory produces it.
        if (outcome.failure() == null) {
            return outcome.context().ack();
        }

        return this.settleFailure(outcome.context(), outcome.failure());
    }

    /**
     * Settles a handled batch as a unit: ack every delivery its handler left unsettled on
     * success, nack them all per the failure policy on failure. Deliveries the handler settled
     * itself are left untouched. Settlements run sequentially.
     */
    final Mono<Void> settleBatchOutcome(SettlingRabbitSubscribe.HandledBatch outcome) {
        if (outcome.failure() == null) {
            // Any delivery whose settlement was already attempted is skipped, so the handler's own
            // acks or nacks win. Acks are sent one at a time.
            return Flux.fromIterable(outcome.batch())
                    .filter(ctx -> !ctx.settlement().isSettlementAttempted())
                    .concatMap(DeliveryContext::ack)
                    .then();
        }

        // Every unsettled delivery is nacked with the same batch error. Each nack is logged and
        // counted separately.
        return Flux.fromIterable(outcome.batch())
                .filter(ctx -> !ctx.settlement().isSettlementAttempted())
                .concatMap(ctx -> this.settleFailure(ctx, outcome.failure()))
                .then();
    }

    private void logHandleFailure(DeliveryContext deliveryContext, Throwable error) {
        // Only the first failure carries a stack trace. Later ones log just the message, and only
        // when LogThrottle allows that occurrence number.
        final long occurrence = this.handleFailures.incrementAndGet();
        final var metadata = deliveryContext.metadata();

        if (occurrence == 1) {
            log.warn(
                    "[RMQ] delivery handling failed; delivery is nacked per the failure policy. queue={}, " +
                            "deliveryTag={}, routingKey={}, messageId={}, errorType={}, {}",
                    metadata.queueName(), metadata.deliveryTag(), metadata.routingKey(),
                    metadata.messageId(), ExceptionTokenizer.errorType(error),
                    ExceptionTokenizer.stringifyStackTrace(error)
            );
        } else if (LogThrottle.shouldLog(occurrence)) {
            log.warn(
                    "[RMQ] delivery handling failed; delivery is nacked per the failure policy " +
                            "(occurrence {}). queue={}, deliveryTag={}, routingKey={}, messageId={}, " +
                            "errorType={}, message={}",
                    occurrence, metadata.queueName(), metadata.deliveryTag(), metadata.routingKey(),
                    metadata.messageId(), ExceptionTokenizer.errorType(error), error.getMessage()
            );
        }
    }

    /**
     * The handling outcome carried (not raised) through the pipeline — so settlement can be
     * deferred without losing per-delivery attribution.
     */
    record HandledDelivery(DeliveryContext context, Throwable failure) {

        static HandledDelivery success(DeliveryContext deliveryContext) {
            return new HandledDelivery(deliveryContext, null);
        }

        static HandledDelivery failure(DeliveryContext deliveryContext, Throwable cause) {
            return new HandledDelivery(deliveryContext, cause);
        }
    }

    /**
     * The handling outcome of one batch: the handled list plus the failure, for settlement.
     */
    record HandledBatch(List<DeliveryContext> batch, Throwable failure) {

        static HandledBatch success(List<DeliveryContext> batch) {
            return new HandledBatch(batch, null);
        }

        static HandledBatch failure(List<DeliveryContext> batch, Throwable cause) {
            return new HandledBatch(batch, cause);
        }
    }
}
