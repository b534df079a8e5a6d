// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
// The JWT work itself is done by jjwt.
package com.bralera.jwt;

import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;

import org.springframework.security.core.GrantedAuthority;

/**
 * Packs an authentication into a compact, DEFLATE-compressed JWS signed with HS256.
 */
public final class JwtPacker {

    static final String AUTHORITIES_CLAIM = "authorities";
    static final String KIND_CLAIM = "kind";
    static final String PAYLOAD_CLAIM = "payload";

    static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

    private JwtPacker() {
    }

    public static String compactCompressed(BaseAuthenticationToken token, Date issuedAt, String secret) {
        JwtBuilder builder = Jwts.builder()
                .subject(token.getSubject())
                .issuedAt(issuedAt)
                .claim(AUTHORITIES_CLAIM, token.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList())
                .claim(KIND_CLAIM, token.getKind())
                .claim(PAYLOAD_CLAIM, MAPPER.convertValue(token.getPayload(), Map.class))
                .compressWith(Jwts.ZIP.DEF)
                .signWith(signingKey(secret), Jwts.SIG.HS256);
        if (token.getValidUntil() != null) {
            builder.expiration(new Date(token.getValidUntil()));
        }
        return builder.compact();
    }

    /**
     * SHA-256 of the secret, so that a secret of any length gives a valid HS256 key.
     */
    static SecretKey signingKey(String secret) {
        try {
            return Keys.hmacShaKeyFor(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
