package com.bralera.tools.autoconfigure.bean.pipeline.recovery;

import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Bridges the {@code RecoveryListener} callback fired by the client after an automatic connection recovery
 * into a reactive stream, so resources that hold channels can reopen them once the connection is back.
 */
public final class ConnectionRecoverySignal implements AutoCloseable {

    private static final Logger logger = LogManager.getLogger(ConnectionRecoverySignal.class);

    /**
     * Direct best-effort multicast keeps no history. A subscriber that joins after a recovery
     * never sees it, and a subscriber without demand misses that emission rather than stalling the
     * others.
     */
    private final Sinks.Many<String> recoveries = Sinks.many().multicast().directBestEffort();

    /**
     * Creates a {@code RecoveryListener} that emits the connection name to this signal upon recovery.
     */
    public RecoveryListener listenerFor(final String connectionName) {
        return new RecoveryListener() {
            @Override
            public void handleRecoveryStarted(final Recoverable recoverable) {
                logger.warn("[RMQ] connection lost; automatic recovery started. connection={}", connectionName);
            }

            @Override
            public void handleRecovery(final Recoverable recoverable) {
                logger.info("[RMQ] connection recovered; automatic recovery completed. connection={}", connectionName);
                emitRecovered(connectionName);
            }
        };
    }

    /**
     * @return a reactive {@link Flux} that emits the recovered connection name upon successful recovery.
     */
    public Flux<String> recoveries() {
        return recoveries.asFlux();
    }

    /**
     * Emits a recovery signal for the given connection name (and serialized).
     */
    private synchronized void emitRecovered(final String connectionName) {
        recoveries.tryEmitNext(connectionName);
    }

    /**
     * Complete the emitter so subscribed recovery streams terminate.
     */
    @Override
    public void close() {
        // After completion, later recoveries are no longer delivered to anyone.
        recoveries.tryEmitComplete();
    }
}
