package com.bralera.tools.autoconfigure.bean.pipeline.observability;

import java.util.Objects;

/**
 * Stable lookup key for one pipeline endpoint.
 */
public record PipelineKey(PipelineRole role, String name) {

	/**
	 * Role and name only, so endpoints that differ only in exchange share one entry.
	 */
	public PipelineKey {
		Objects.requireNonNull(role, "role required");
		Objects.requireNonNull(name, "name required");
	}
}
