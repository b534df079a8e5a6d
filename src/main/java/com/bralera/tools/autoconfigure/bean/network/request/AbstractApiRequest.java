package com.bralera.tools.autoconfigure.bean.network.request;

/**
 * API request base abstract class with a body
 *
 * @param <T> response class
 */
abstract class AbstractApiRequest<B, T> extends AbstractApiGetRequest<T> implements ApiRequest<B, T> {

    /**
     * The body stays null unless withBody was called.
     */
    protected B body;

    @Override
    public B getBody() {
        return body;
    }
}
