/*
 * Subclass of RabbitCustomException with no added state; both constructors pass the message, and
 * the cause if given, straight to the base.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.exception;

public class RabbitAuthException extends RabbitCustomException {
	
	public RabbitAuthException(final String message) {
		super(message);
	}
	
	public RabbitAuthException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
