package com.bralera.tools.autoconfigure.bean.network.request;

/**
 * Default API request class
 *
 * @param <T> response class
 *
 * @see AbstractApiRequest
 */
public class DefaultApiRequest<B, T> extends AbstractApiRequest<B, T> {
}
