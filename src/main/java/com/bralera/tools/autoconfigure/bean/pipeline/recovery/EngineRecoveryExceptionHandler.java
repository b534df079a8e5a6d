package com.bralera.tools.autoconfigure.bean.pipeline.recovery;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.impl.ForgivingExceptionHandler;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.logger.LogThrottle;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitTransportFailureClassifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Teaches the ENGINE'S own recovery attempts to distinguish rabbit transport failures.
 *
 * <p>This handler escalates exactly the {@link RabbitTransportFailureClassifier.Decision#PERMANENT} branch
 * (throttled, so a misconfigured deployment does not spam the log) and leaves every other failure to the
 * forgiving default. It only classifies and logs failures and never alters recovery outcomes.
 */
public final class EngineRecoveryExceptionHandler extends ForgivingExceptionHandler {

    private static final Logger logger = LogManager.getLogger(EngineRecoveryExceptionHandler.class);

    /** Per-connection escalation counters driving the log throttle. */
    private final Map<String, AtomicLong> escalations = new ConcurrentHashMap<>();

    @Override
    public void handleConnectionRecoveryException(final Connection conn, final Throwable exception) {
        // Anything not classified PERMANENT keeps the inherited handling unchanged.
        if (RabbitTransportFailureClassifier.classify(exception) != RabbitTransportFailureClassifier.Decision.PERMANENT) {
            super.handleConnectionRecoveryException(conn, exception);

            return;
        }
        // Connections without a client-provided name all share the "unknown" counter.
        final String connectionName = conn.getClientProvidedName() != null
                ? conn.getClientProvidedName()
                : "unknown";
        // The first escalation counts as 1. Counters are never reset or removed, so the count
        // spans the handler's whole lifetime.
        final long occurrence = this.escalations.computeIfAbsent(connectionName, key -> new AtomicLong()).incrementAndGet();

        // PERMANENT failures skip the inherited handler, so this line is their only report.
        // LogThrottle decides which occurrences are logged.
        if (LogThrottle.shouldLog(occurrence)) {
            logger.error("[RMQ] connection recovery keeps failing with a non-retryable error (bad credentials or a permanent broker reply); automatic recovery will retry forever without succeeding — manual intervention required (occurrence {}). connection={}, errorType={}, reason={}", occurrence, connectionName, ExceptionTokenizer.errorType(exception), exception.getMessage());
        }

    }

}
