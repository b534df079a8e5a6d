package com.bralera.tools.autoconfigure.bean.pipeline.observability;

import java.time.Instant;

/**
 * Latest terminal/degraded failure metadata known by the runtime monitor.
 * Only the error type and message of the cause are kept, not the throwable.
 */
public record PipelineFailure(
		PipelineRole role,
		String name,
		String exchange,
		String routingKey,
		String errorType,
		String message,
		Instant failedAt
) {
}
