/*
 * Makes sure each delivery is settled at most once: ack, nack and drop all go through settle,
 * which moves a shared state from PENDING to the target with compareAndSet. Only the winning call
 * notifies the observers and runs the subclass operation. Later attempts, from any thread, go to
 * onDuplicateSettlement and complete empty. Subclasses supply only the three broker operations and
 * an optional duplicate hook.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import reactor.core.publisher.Mono;

abstract class AbstractDeliverySettlement implements DeliverySettlement {

    protected enum SettlementState {
        PENDING, ACKED, NACKED, DROPPED
    }

    private final AtomicReference<SettlementState> state = new AtomicReference<>(SettlementState.PENDING);
    private final String queueName;
    private final DeliveryOutcomeObservers observers;

    protected AbstractDeliverySettlement(String queueName, DeliveryOutcomeObservers observers) {
        this.queueName = queueName;
        this.observers = observers;
    }

    @Override
    public final Mono<Void> ack() {
        return settle(SettlementState.ACKED, null, this::doAck);
    }

    @Override
    public final Mono<Void> nack(Throwable cause) {
        return settle(SettlementState.NACKED, cause, this::doNack);
    }

    @Override
    public final Mono<Void> drop(Throwable cause) {
        return settle(SettlementState.DROPPED, cause, () -> doDrop(cause));
    }

    @Override
    public final boolean isSettlementAttempted() {
        return state.get() != SettlementState.PENDING;
    }

    private Mono<Void> settle(
            SettlementState targetState,
            Throwable cause,
            Supplier<Mono<Void>> operation
    ) {
        // Deferred so the state changes at subscription, not when ack, nack or drop is called; a
        // Mono that is never subscribed settles nothing.
        return Mono.defer(() -> {
            if (!state.compareAndSet(SettlementState.PENDING, targetState)) {
                onDuplicateSettlement(targetState, state.get());
                return Mono.empty();
            }
            // Observers hear the decision before the operation runs, so they count it even if the
            // broker call later fails.
            notifySettled(targetState, cause);
            return operation.get();
        });
    }

    private void notifySettled(SettlementState targetState, Throwable cause) {
        switch (targetState) {
            case ACKED -> observers.onAck(queueName);
            case NACKED -> observers.onNack(queueName, cause);
            case DROPPED -> observers.onDrop(queueName, cause);
            case PENDING -> {
            }
        }
    }

    protected abstract Mono<Void> doAck();

    protected abstract Mono<Void> doNack();

    protected abstract Mono<Void> doDrop(Throwable cause);

    protected void onDuplicateSettlement(SettlementState requested, SettlementState current) {
    }
}
