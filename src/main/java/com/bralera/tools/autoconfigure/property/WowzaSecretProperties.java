/*
 * Binds a shared key and token injection type for another media-server family; unlike the other
 * secret properties it carries no token lifetime.
 */
package com.bralera.tools.autoconfigure.property;

import com.bralera.tools.autoconfigure.bean.token.TokenInjectionType;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The secret shared with Wowza media servers.
 */
@ConfigurationProperties(prefix = "application.wowza")
public class WowzaSecretProperties {
    /**
     * Null until configured; nothing here checks that a key is present.
     */
    private String key;
    private TokenInjectionType tokenInjectionType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public TokenInjectionType getTokenInjectionType() {
        return tokenInjectionType;
    }

    public void setTokenInjectionType(TokenInjectionType tokenInjectionType) {
        this.tokenInjectionType = tokenInjectionType;
    }

    @Override
    public String toString() {
        // Masks the key as asterisks so the secret never reaches logs through toString.
        return "WowzaSecretProperties{" +
                "key=" + "****" +
                ", tokenInjectionType=" + tokenInjectionType +
                '}';
    }
}
