package com.bralera.tools.autoconfigure.bean.pipeline.exception;

/**
 * Extends RabbitSubscriptionTerminatedException, so any catch or instanceof check for that type
 * matches this one too.
 */
public class RabbitSubscriptionRestartRequestedException extends RabbitSubscriptionTerminatedException {

	public RabbitSubscriptionRestartRequestedException(String message) {
		super(message);
	}

}
