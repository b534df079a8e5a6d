/*
 * Binds application.jwt.* keys holding expirations and secrets for access, refresh and service
 * tokens. No field has a default, so each getter returns null until its key is bound. The access
 * and refresh expiration setters take a primitive int and box it, while the service expiration
 * setter takes an Integer and can store null.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "application.jwt")
public class JwtSecurityProperties {
    private Integer accessTokenExpiration;
    private Integer refreshTokenExpiration;
    private Integer serviceTokenExpiration;
    private String accessTokenSecret;
    private String refreshTokenSecret;

    public Integer getAccessTokenExpiration() {
        return accessTokenExpiration;
    }

    public void setAccessTokenExpiration(int accessTokenExpiration) {
        this.accessTokenExpiration = accessTokenExpiration;
    }

    public Integer getRefreshTokenExpiration() {
        return refreshTokenExpiration;
    }

    public void setRefreshTokenExpiration(int refreshTokenExpiration) {
        this.refreshTokenExpiration = refreshTokenExpiration;
    }

    public Integer getServiceTokenExpiration() {
        return serviceTokenExpiration;
    }

    public void setServiceTokenExpiration(Integer serviceTokenExpiration) {
        this.serviceTokenExpiration = serviceTokenExpiration;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getRefreshTokenSecret() {
        return refreshTokenSecret;
    }

    public void setRefreshTokenSecret(String refreshTokenSecret) {
        this.refreshTokenSecret = refreshTokenSecret;
    }

    @Override
    public String toString() {
        // Every value, the three expirations included, is printed as the literal [PROTECTED], so
        // logging this object reveals neither secrets nor lifetimes; the label reads JwtProperties
        // rather than the class name.
        return "JwtProperties{" +
                ", accessTokenExpiration=" + "[PROTECTED]" +
                ", refreshTokenExpiration=" + "[PROTECTED]" +
                ", serviceTokenExpiration=" + "[PROTECTED]" +
                ", accessTokenSecret=" + "[PROTECTED]" +
                ", refreshTokenSecret=" + "[PROTECTED]" +
                '}';
    }
}
