// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.authentication;

import com.bralera.jwt.payload.dto.ServiceInfo;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * The authentication of a service: its payload is the ServiceInfo of the issuing instance.
 */
public class ServiceAuthentication extends BaseAuthenticationToken {

    public static final String KIND = "service";

    public ServiceAuthentication(Collection<GrantedAuthority> authorities, ServiceInfo payload, String subject,
                                 Long validUntil) {
        super(authorities, payload, subject, validUntil);
    }

    @Override
    public ServiceInfo getPayload() {
        return (ServiceInfo) super.getPayload();
    }

    @Override
    public String getKind() {
        return KIND;
    }
}
