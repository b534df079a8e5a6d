package com.bralera.tools.autoconfigure.bean.network.request;

/**
 * Default API request class
 *
 * @param <T> response class
 *
 * @see AbstractApiGetRequest
 */
public class DefaultApiGetRequest<T> extends AbstractApiGetRequest<T> {
}
