/*
 * Callback interface for pipeline runtime events; all four hooks have empty default bodies, so an
 * implementation overrides only the ones it needs.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

public interface PipelineRuntimeObserver {
    default void onSnapshot(PipelineRuntimeSnapshot snapshot) {
    }

    default void onRetry(PipelineRuntimeSnapshot snapshot, Throwable cause, long attempt) {
    }

    default void onDegraded(PipelineRuntimeSnapshot snapshot, Throwable cause) {
    }

    default void onTerminalFailure(PipelineRuntimeSnapshot snapshot) {
    }
}
