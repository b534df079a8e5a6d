/*
 * Six lifecycle states a pipeline can report, from starting to permanently stopped.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

public enum PipelineState {
    STARTING,
    RUNNING,
    RETRYING,
    DEGRADED,
    STOPPED,
    STOPPED_PERMANENTLY
}
