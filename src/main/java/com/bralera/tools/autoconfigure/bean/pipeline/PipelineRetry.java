/*
 * Builds Reactor retry specs that never run out of attempts, with exponential delays capped at one
 * minute and 20% jitter.
 */
package com.bralera.tools.autoconfigure.bean.pipeline;

import java.time.Duration;

import reactor.util.retry.Retry;
import reactor.util.retry.RetryBackoffSpec;

public final class PipelineRetry {

    private static final Duration MAX_BACKOFF = Duration.ofMinutes(1);
    private static final double JITTER_FACTOR = 0.2;

    private PipelineRetry() {
    }

    /**
     * Delays start at minBackoff and double with each attempt up to MAX_BACKOFF. With minBackoff
     * of 1s they run about 1, 2, 4, 8, 16, 32 and then 60 seconds, each varied by up to 20%.
     * transientErrors(true) resets the count once the source emits a value, so the first failure
     * after a recovery waits minBackoff again.
     */
    public static RetryBackoffSpec infiniteBackoff(Duration minBackoff) {
        return Retry.backoff(Long.MAX_VALUE, minBackoff)
                .maxBackoff(MAX_BACKOFF)
                .jitter(JITTER_FACTOR)
                .transientErrors(true);
    }
}
