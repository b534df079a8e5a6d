package com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper;

import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

import reactor.core.publisher.Sinks;

/**
 * Observer hook for publication-buffer events of one publication stream. All methods default to no-ops, so
 * implementations override only what they need.
 */
public interface PublishBufferObserver {

    default void onStarted(PublicationSpec spec) {
    }

    default void onEmitRejected(PublicationSpec spec, Sinks.EmitResult result) {
    }

    default void onDrainRetry(PublicationSpec spec, Throwable cause, long attempt) {
    }

    /**
     * The count is at least one. It covers events whose delivery is unknown or that were given up.
     */
    default void onConfirmsUnresolved(PublicationSpec spec, int count) {
    }

    /**
     * The count is at least one: a single slipped event, or a batch re-queued after a drain
     * failure.
     */
    default void onReplayQueued(PublicationSpec spec, int count) {
    }

    default void onDrainStuck(PublicationSpec spec, Throwable cause, long attempt) {
    }

    default void onDrainRecovered(PublicationSpec spec) {
    }

    default void onDrainDead(PublicationSpec spec, Throwable cause) {
    }

    default void onStopped(PublicationSpec spec) {
    }

}
