/*
 * Binds the shared key, token lifetime and token injection type for one media-server family; the
 * values are only held here, never checked.
 */
package com.bralera.tools.autoconfigure.property;

import com.bralera.tools.autoconfigure.bean.token.TokenInjectionType;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The secret shared with Flussonic media servers, and how long (in seconds) a token stays valid.
 */
@ConfigurationProperties(prefix = "application.flussonic")
public class FlussonicSecretProperties {
    private String key;
    /**
     * Default lifetime is 3600 seconds, one hour, used when the key is absent.
     */
    private Long ttl = 3600L;
    /**
     * No default; stays null unless configured.
     */
    private TokenInjectionType tokenInjectionType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getTtl() {
        return ttl;
    }

    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    public TokenInjectionType getTokenInjectionType() {
        return tokenInjectionType;
    }

    public void setTokenInjectionType(TokenInjectionType tokenInjectionType) {
        this.tokenInjectionType = tokenInjectionType;
    }

    @Override
    public String toString() {
        // The key is always printed as asterisks so logging the properties never exposes it.
        return "FlussonicSecretProperties{" +
                "key=" + "****" +
                ", ttl=" + ttl +
                ", tokenInjectionType=" + tokenInjectionType +
                '}';
    }
}
