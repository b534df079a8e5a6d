/*
 * Mutable base holder for outgoing request data without a body: the target URI or base URL, auth
 * tokens, client details, and the class the response is read into. The builders in the same
 * package set the protected fields directly. The getters only return the fields and do no
 * validation, so any field left unset stays null.
 */
package com.bralera.tools.autoconfigure.bean.network.request;

import java.net.URI;

import org.springframework.http.MediaType;

/**
 * API request base abstract class without a body
 */
abstract class AbstractApiGetRequest<T> implements ApiGetRequest<T> {

    protected URI uri;
    protected String baseUrl;
    protected String authToken;
    protected String extraAuthToken;
    protected String profileUid;
    protected String language;
    protected String remoteAddress;
    protected String schema;
    protected String host;
    protected String requestId;
    /**
     * Sent content type and accepted response type both default to JSON unless a builder overrides
     * them.
     */
    protected String contentType = "application/json";
    protected MediaType acceptType = MediaType.APPLICATION_JSON;
    /**
     * The class the caller expects the response as; it stays null unless withClazz is called.
     */
    protected Class<T> clazz;
    protected String deviceOperationSystem;
    protected String userAgent;

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public String getExtraAuthToken() {
        return extraAuthToken;
    }

    @Override
    public String getProfileUid() {
        return profileUid;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public MediaType getAcceptType() {
        return acceptType;
    }

    @Override
    public Class<T> getClazz() {
        return clazz;
    }

    @Override
    public String getDeviceOperationSystem() {
        return deviceOperationSystem;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }
}
