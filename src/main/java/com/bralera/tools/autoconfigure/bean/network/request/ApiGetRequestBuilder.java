/*
 * Fluent builder that writes each value straight into one DefaultApiGetRequest and returns itself,
 * so calls chain in any order and a later call to the same setter overwrites the earlier value.
 * Setters neither validate nor reject null, and fields left unset keep the defaults of
 * AbstractApiGetRequest.
 */
package com.bralera.tools.autoconfigure.bean.network.request;

import java.net.URI;

import org.springframework.http.MediaType;

/**
 * ApiGetRequest builder definition
 *
 * @param <T> response class
 */
public class ApiGetRequestBuilder<T> {

    /**
     * Created once per builder; every setter mutates this same instance.
     */
    private final DefaultApiGetRequest<T> apiGetRequest = new DefaultApiGetRequest<>();

    public ApiGetRequestBuilder<T> withUri(URI uri){
        apiGetRequest.uri = uri;
        return this;
    }

    public ApiGetRequestBuilder<T> withBaseUrl(String baseUrl) {
        apiGetRequest.baseUrl = baseUrl;
        return this;
    }

    public ApiGetRequestBuilder<T> withAuthToken(String authToken) {
        apiGetRequest.authToken = authToken;
        return this;
    }

    public ApiGetRequestBuilder<T> withExtraAuthToken(String extraAuthToken) {
        apiGetRequest.extraAuthToken = extraAuthToken;
        return this;
    }

    public ApiGetRequestBuilder<T> withProfileUid(String profileUid) {
        apiGetRequest.profileUid = profileUid;
        return this;
    }

    public ApiGetRequestBuilder<T> withLanguage(String language) {
        apiGetRequest.language = language;
        return this;
    }

    public ApiGetRequestBuilder<T> withRemoteAddress(String remoteAddress) {
        apiGetRequest.remoteAddress = remoteAddress;
        return this;
    }

    public ApiGetRequestBuilder<T> withSchema(String schema) {
        apiGetRequest.schema = schema;
        return this;
    }

    public ApiGetRequestBuilder<T> withHost(String host) {
        apiGetRequest.host = host;
        return this;
    }

    public ApiGetRequestBuilder<T> withRequestId(String requestId) {
        apiGetRequest.requestId = requestId;
        return this;
    }

    public ApiGetRequestBuilder<T> withContentType(String contentType) {
        apiGetRequest.contentType = contentType;
        return this;
    }

    /**
     * Replaces the JSON default inherited from AbstractApiGetRequest.
     */
    public ApiGetRequestBuilder<T> withAcceptType(MediaType acceptType) {
        apiGetRequest.acceptType = acceptType;
        return this;
    }

    /**
     * Sets the response class, which is typed to T and so must match the builder's type parameter.
     */
    public ApiGetRequestBuilder<T> withClazz(Class<T> clazz) {
        apiGetRequest.clazz = clazz;
        return this;
    }

    public ApiGetRequestBuilder<T> withDeviceOperationSystem(String operationSystem) {
        apiGetRequest.deviceOperationSystem = operationSystem;
        return this;
    }

    public ApiGetRequestBuilder<T> withUserAgent(String userAgent) {
        apiGetRequest.userAgent = userAgent;
        return this;
    }

    /**
     * Returns the same instance rather than a copy, so a setter called after build() changes the
     * request already returned, and repeated build() calls share one object.
     */
    public ApiGetRequest<T> build() {
        return apiGetRequest;
    }
}
