package com.bralera.tools.autoconfigure.bean.network.request;

/**
 * API request interface with a body
 *
 * @param <T> response class
 */
public interface ApiRequest<B, T> extends ApiGetRequest<T> {

    /**
     * The body may be null when the builder never set one.
     */
    B getBody();
}
