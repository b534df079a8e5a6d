package com.bralera.tools.autoconfigure.bean.pipeline.exception;

/**
 * RabbitCustomException subclass built only from a message, adding no state.
 */
public class RabbitPipelineCancelledException extends RabbitCustomException {

	public RabbitPipelineCancelledException(String message) {
		super(message);
	}

}
