/*
 * Unchecked exception with a cause and an optional failed event object, which the two-argument
 * constructor leaves null; failedEvent() returns it as stored.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.exception;

public class RabbitEncodeException extends RabbitCustomException {

	/**
	 * Transient, so Java serialization drops the event and a deserialized copy returns null.
	 */
	private final transient Object failedEvent;

	public RabbitEncodeException(String message, Throwable cause) {
		this(message, null, cause);
	}

	public RabbitEncodeException(String message, Object failedEvent, Throwable cause) {
		super(message, cause);
		this.failedEvent = failedEvent;
	}

	public Object failedEvent() {
		return failedEvent;
	}
}
