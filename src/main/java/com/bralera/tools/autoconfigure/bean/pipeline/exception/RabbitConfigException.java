/*
 * Unchecked RabbitCustomException subclass; RabbitTransportFailureClassifier.classify reports
 * PERMANENT when one appears anywhere in a cause chain.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.exception;

public class RabbitConfigException extends RabbitCustomException {
	
	public RabbitConfigException(final String message) {
		super(message);
	}
	
	public RabbitConfigException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
