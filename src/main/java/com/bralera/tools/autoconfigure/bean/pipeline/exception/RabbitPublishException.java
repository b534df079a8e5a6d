/*
 * Exception type for failed publishes, adding only the two constructors that pass a message and an
 * optional cause to RabbitCustomException.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.exception;

/**
 * A publish that the broker did not confirm: nacked, returned as unroutable, or timed out.
 */
public class RabbitPublishException extends RabbitCustomException {

	public RabbitPublishException(final String message) {
		super(message);
	}

	public RabbitPublishException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
