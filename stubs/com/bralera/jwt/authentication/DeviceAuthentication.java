// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.authentication;

import com.bralera.jwt.payload.dto.DeviceInfo;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * The authentication of a device: its payload is the DeviceInfo the token was issued for.
 */
public class DeviceAuthentication extends BaseAuthenticationToken {

    public static final String KIND = "device";

    public DeviceAuthentication(Collection<GrantedAuthority> authorities, DeviceInfo payload, String subject,
                                Long validUntil) {
        super(authorities, payload, subject, validUntil);
    }

    @Override
    public String getKind() {
        return KIND;
    }
}
