package com.bralera.tools.autoconfigure.bean.pipeline.exception;

/**
 * Message-only RabbitCustomException subclass; RabbitSubscriptionRestartRequestedException extends
 * it.
 */
public class RabbitSubscriptionTerminatedException extends RabbitCustomException {

	public RabbitSubscriptionTerminatedException(String message) {
		super(message);
	}

}
