// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication rebuilt from (or packed into) a JWT: the subject is the principal, the payload
 * is the DTO the token carries, validUntil the expiry in epoch millis (null for none).
 */
public abstract class BaseAuthenticationToken extends AbstractAuthenticationToken {

    private final Object payload;
    private final String subject;
    private final Long validUntil;

    protected BaseAuthenticationToken(Collection<? extends GrantedAuthority> authorities, Object payload,
                                      String subject, Long validUntil) {
        super(authorities);
        this.payload = payload;
        this.subject = subject;
        this.validUntil = validUntil;
    }

    public Object getPayload() {
        return payload;
    }

    public String getSubject() {
        return subject;
    }

    public Long getValidUntil() {
        return validUntil;
    }

    /**
     * The kind written into the token, so that the unpacker rebuilds the same class.
     */
    public abstract String getKind();

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return subject;
    }
}
