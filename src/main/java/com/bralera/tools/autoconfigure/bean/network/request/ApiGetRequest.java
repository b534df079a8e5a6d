/*
 * Read-only view of a bodiless request's URI, authentication tokens, client details, content and
 * accept types, and response class; AbstractApiGetRequest implements it, and ApiRequest extends it
 * with a body.
 */
package com.bralera.tools.autoconfigure.bean.network.request;

import java.net.URI;

import org.springframework.http.MediaType;

/**
 * API request interface without a body
 *
 * @param <T> response class
 */
public interface ApiGetRequest<T> {

    URI getUri();

    String getBaseUrl();

    String getAuthToken();

    String getExtraAuthToken();

    String getProfileUid();

    String getLanguage();

    String getRemoteAddress();

    String getSchema();

    String getHost();

    String getRequestId();

    String getContentType();

    MediaType getAcceptType();

    Class<T> getClazz();

    String getDeviceOperationSystem();

    String getUserAgent();
}
