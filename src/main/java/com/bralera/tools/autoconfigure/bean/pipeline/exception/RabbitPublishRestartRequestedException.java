package com.bralera.tools.autoconfigure.bean.pipeline.exception;

/**
 * Message-only RabbitCustomException subclass with no extra state or behaviour.
 */
public class RabbitPublishRestartRequestedException extends RabbitCustomException {

	public RabbitPublishRestartRequestedException(String message) {
		super(message);
	}

}
