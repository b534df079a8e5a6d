/*
 * Immutable record of an endpoint, its state and a failure; key, role, name, exchange and routing
 * key all delegate to the endpoint, so with a null endpoint they throw NullPointerException.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

public record PipelineRuntimeSnapshot(
        PipelineEndpoint endpoint,
        PipelineState state,
        PipelineFailure failure
) {
    public PipelineKey key() {
        return endpoint.key();
    }

    public PipelineRole role() {
        return endpoint.role();
    }

    public String name() {
        return endpoint.name();
    }

    public String exchange() {
        return endpoint.exchange();
    }

    public String routingKey() {
        return endpoint.routingKey();
    }
}
