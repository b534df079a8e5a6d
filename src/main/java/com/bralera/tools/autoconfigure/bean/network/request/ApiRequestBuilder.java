/*
 * Fluent builder for requests with a body; it sets fields on one DefaultApiRequest and returns
 * itself so calls chain. It mirrors ApiGetRequestBuilder but adds withBody and has no withBaseUrl,
 * so requests built here keep a null base URL.
 */
package com.bralera.tools.autoconfigure.bean.network.request;

import java.net.URI;

import org.springframework.http.MediaType;

/**
 * ApiRequest builder definition
 *
 * @param <T> response class
 */
public class ApiRequestBuilder<B, T> {

    /**
     * One instance per builder; every setter mutates it in place.
     */
    private final DefaultApiRequest<B, T> apiRequest = new DefaultApiRequest<>();

    /**
     * Stores the given body reference as is; null is accepted.
     */
    public ApiRequestBuilder<B, T> withBody(B body) {
        apiRequest.body = body;
        return this;
    }

    /**
     * Sets the target URI, the only location setter this builder offers.
     */
    public ApiRequestBuilder<B, T> withUri(URI uri){
        apiRequest.uri = uri;
        return this;
    }

    public ApiRequestBuilder<B, T> withAuthToken(String authToken) {
        apiRequest.authToken = authToken;
        return this;
    }

    public ApiRequestBuilder<B, T> withExtraAuthToken(String extraAuthToken) {
        apiRequest.extraAuthToken = extraAuthToken;
        return this;
    }

    public ApiRequestBuilder<B, T> withProfileUid(String profileUid) {
        apiRequest.profileUid = profileUid;
        return this;
    }

    public ApiRequestBuilder<B, T> withLanguage(String language) {
        apiRequest.language = language;
        return this;
    }

    public ApiRequestBuilder<B, T> withRemoteAddress(String remoteAddress) {
        apiRequest.remoteAddress = remoteAddress;
        return this;
    }

    public ApiRequestBuilder<B, T> withSchema(String schema) {
        apiRequest.schema = schema;
        return this;
    }

    public ApiRequestBuilder<B, T> withHost(String host) {
        apiRequest.host = host;
        return this;
    }

    public ApiRequestBuilder<B, T> withRequestId(String requestId) {
        apiRequest.requestId = requestId;
        return this;
    }

    /**
     * Replaces the application/json default content type.
     */
    public ApiRequestBuilder<B, T> withContentType(String contentType) {
        apiRequest.contentType = contentType;
        return this;
    }

    public ApiRequestBuilder<B, T> withAcceptType(MediaType acceptType) {
        apiRequest.acceptType = acceptType;
        return this;
    }

    public ApiRequestBuilder<B, T> withClazz(Class<T> clazz) {
        apiRequest.clazz = clazz;
        return this;
    }

    public ApiRequestBuilder<B, T> withDeviceOperationSystem(String operationSystem) {
        apiRequest.deviceOperationSystem = operationSystem;
        return this;
    }

    public ApiRequestBuilder<B, T> withUserAgent(String userAgent) {
        apiRequest.userAgent = userAgent;
        return this;
    }

    /**
     * Hands out the same mutable instance each time, so later setter calls still change a request
     * already returned; use a new builder for each request.
     */
    public ApiRequest<B, T> build() {
        return apiRequest;
    }
}
