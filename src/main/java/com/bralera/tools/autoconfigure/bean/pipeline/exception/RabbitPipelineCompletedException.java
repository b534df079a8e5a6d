package com.bralera.tools.autoconfigure.bean.pipeline.exception;

/**
 * RabbitCustomException subclass built only from a message, adding no state.
 */
public class RabbitPipelineCompletedException extends RabbitCustomException {

	public RabbitPipelineCompletedException(String message) {
		super(message);
	}

}
