/*
 * Contract for adding a secure token to a URL, with each implementation identified by its
 * algorithm and key; getOrDefault turns a null injection type into QUERY.
 */
package com.bralera.tools.autoconfigure.bean.token;

import java.util.Map;

import org.springframework.lang.NonNull;

public interface SecureTokenGenerator {

    TokenInjectionType DEFAULT_TOKEN_INJECTION_TYPE = TokenInjectionType.QUERY;

    @NonNull
    SecureTokenAlgo secureTokenAlgo();

    @NonNull
    String key();

    String addSecureToken(String originalUrl, Map<String, String> params);

    default TokenInjectionType getOrDefault(TokenInjectionType tokenInjectionType) {
        return tokenInjectionType == null ? DEFAULT_TOKEN_INJECTION_TYPE : tokenInjectionType;
    }
}
