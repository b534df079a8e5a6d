package com.bralera.tools.autoconfigure.bean.pipeline.recovery;

import com.rabbitmq.client.BlockedListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Observability for broker-driven connection BACKPRESSURE (resource alarms), kept separate from
 * {@link ConnectionRecoverySignal}: a "blocked" connection is still open and recovers nothing — the broker
 * merely stalls publishes (and publisher confirms) until a resource alarm clears.
 *
 * <p>One {@code BlockedListener} per connection logs the block/unblock edges, each only once per transition.
 */
public final class ConnectionBlockedTracker {

    private static final Logger logger = LogManager.getLogger(ConnectionBlockedTracker.class);

    /**
     * Keyed by connection name, so connections sharing a name share one entry. The add and remove
     * results gate the logs, so repeated block or unblock callbacks log only on the edge.
     */
    private final Set<String> blockedConnections = ConcurrentHashMap.newKeySet();

    /**
     * Creates a {@code BlockedListener} that tracks and logs block/unblock transitions for the named connection.
     */
    public BlockedListener listenerFor(final String connectionName) {
        return new BlockedListener() {
            @Override
            public void handleBlocked(final String reason) {
                // A second handleBlocked while already blocked changes nothing and logs nothing,
                // even if the reason differs.
                if (blockedConnections.add(connectionName)) {
                    logger.warn("[RMQ] connection blocked by the broker (resource alarm); publishes and confirms on it are stalled until the alarm clears. connection={}, reason={}", connectionName, reason);
                }
            }

            @Override
            public void handleUnblocked() {
                if (blockedConnections.remove(connectionName)) {
                    logger.info("[RMQ] connection unblocked; stalled publishes flow again. connection={}", connectionName);
                }
            }
        };
    }

    /**
     * @return the number of currently blocked connections managed by this tracker.
     */
    public int blockedCount() {
        // Counts distinct names, not connections.
        return blockedConnections.size();
    }
}
