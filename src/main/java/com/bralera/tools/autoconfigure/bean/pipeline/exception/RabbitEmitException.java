/*
 * Unchecked exception that can carry the Reactor Sinks.EmitResult of a failed emission, so callers
 * can ask isTransient whether retrying the emission makes sense.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.exception;

import reactor.core.publisher.Sinks;

public class RabbitEmitException extends RabbitCustomException {
	/**
	 * Declared transient, so Java serialization skips it and a deserialized copy holds null.
	 */
	private final transient Sinks.EmitResult emitResult;

	public RabbitEmitException(final String message) {
		this(message, null);
	}

	public RabbitEmitException(final String message, final Sinks.EmitResult emitResult) {
		super(message);
		this.emitResult = emitResult;
	}

	public Sinks.EmitResult getEmitResult() {
		return emitResult;
	}

	/**
	 * True only for FAIL_OVERFLOW, FAIL_NON_SERIALIZED and FAIL_ZERO_SUBSCRIBER; a null result
	 * from the message-only constructor, or any other result such as FAIL_TERMINATED, gives false.
	 */
	public boolean isTransient() {
		return emitResult == Sinks.EmitResult.FAIL_OVERFLOW
				|| emitResult == Sinks.EmitResult.FAIL_NON_SERIALIZED
				|| emitResult == Sinks.EmitResult.FAIL_ZERO_SUBSCRIBER;
	}
}
