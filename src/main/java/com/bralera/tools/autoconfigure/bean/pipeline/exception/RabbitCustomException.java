/*
 * Shared unchecked base for the package's Rabbit exceptions, offering message-only and
 * message-plus-cause constructors over RuntimeException.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.exception;

public class RabbitCustomException extends RuntimeException {
	
	public RabbitCustomException(final String message) {
		super(message);
	}
	
	public RabbitCustomException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
