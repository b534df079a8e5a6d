// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
// The JWT work itself is done by jjwt.
package com.bralera.jwt;

import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.authentication.DeviceAuthentication;
import com.bralera.jwt.authentication.ServiceAuthentication;
import com.bralera.jwt.payload.dto.DeviceInfo;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.jwt.util.CustomUserDetails;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.Collection;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.web.server.ServerWebExchange;

/**
 * Verifies a token written by JwtPacker and rebuilds its authentication.
 */
public final class JwtUnpacker {

    private static final String BEARER_PREFIX = "Bearer ";

    private JwtUnpacker() {
    }

    /**
     * Reads "Authorization: Bearer &lt;token&gt;"; null when the header is absent. A bad signature
     * or an expired token throws io.jsonwebtoken.JwtException.
     */
    public static BaseAuthenticationToken fetchBaseAuthentication(ServerWebExchange exchange, String secret) {
        String header = exchange.getRequest().getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.startsWith(BEARER_PREFIX)) {
            return null;
        }
        return unpack(header.substring(BEARER_PREFIX.length()).trim(), secret);
    }

    /**
     * Verifies signature and expiry and rebuilds an authenticated ServiceAuthentication or
     * DeviceAuthentication with empty CustomUserDetails as its details.
     */
    public static BaseAuthenticationToken unpack(String token, String secret) {
        Claims claims = Jwts.parser()
                .verifyWith(JwtPacker.signingKey(secret))
                .build()
                .parseSignedClaims(token)
                .getPayload();
        List<?> names = claims.get(JwtPacker.AUTHORITIES_CLAIM, List.class);
        Collection<GrantedAuthority> authorities = names == null ? List.of()
                : names.stream().map(name -> (GrantedAuthority) new SimpleGrantedAuthority(String.valueOf(name))).toList();
        Object payload = claims.get(JwtPacker.PAYLOAD_CLAIM);
        Long validUntil = claims.getExpiration() != null ? claims.getExpiration().getTime() : null;
        BaseAuthenticationToken authentication;
        if (DeviceAuthentication.KIND.equals(claims.get(JwtPacker.KIND_CLAIM, String.class))) {
            authentication = new DeviceAuthentication(authorities,
                    JwtPacker.MAPPER.convertValue(payload, DeviceInfo.class), claims.getSubject(), validUntil);
        } else {
            authentication = new ServiceAuthentication(authorities,
                    JwtPacker.MAPPER.convertValue(payload, ServiceInfo.class), claims.getSubject(), validUntil);
        }
        authentication.setDetails(new CustomUserDetails());
        authentication.setAuthenticated(true);
        return authentication;
    }
}
