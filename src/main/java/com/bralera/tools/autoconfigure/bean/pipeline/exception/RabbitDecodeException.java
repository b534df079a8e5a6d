/*
 * Subclass of RabbitCustomException with no added state, built from a message and optionally a
 * cause.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.exception;

public class RabbitDecodeException extends RabbitCustomException {
	
	public RabbitDecodeException(final String message) {
		super(message);
	}
	
	public RabbitDecodeException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
