/*
 * Signs a Wowza stream URL by hashing the optional expiry, the URL path, the configured key and
 * the client IP into a URL-safe token. The token is added along with the expiry and IP values,
 * either as query parameters or as a leading path segment. addSecureToken validates the URL
 * through the inherited UrlValidator and reads expires and ip from the caller's map. It passes the
 * decoded path to createWowzaToken. Failed checks log an error and return the input URL unchanged,
 * and the injection mode from WowzaSecretProperties picks the output form.
 */
package com.bralera.tools.autoconfigure.bean.token.impl;

import com.bralera.tools.autoconfigure.bean.token.SecureTokenAlgo;
import com.bralera.tools.autoconfigure.bean.token.SecureTokenGenerator;
import com.bralera.tools.autoconfigure.bean.token.TokenInjectionType;
import com.bralera.tools.autoconfigure.property.WowzaSecretProperties;

import jakarta.xml.bind.DatatypeConverter;

import java.net.URI;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Generates token to access Wowza Media Server.
 */
public class WowzaTokenGenerator extends UrlValidator implements SecureTokenGenerator {

    private static final Logger logger = LogManager.getLogger(WowzaTokenGenerator.class);

    /**
     * Names used both as keys in the caller's map (expires, ip) and as parameter names in the
     * generated URL (secure, expires, ip).
     */
    public static String SECURE_PARAM  = "secure";
    public static String EXPIRES_PARAM = "expires";
    public static String IP_PARAM      = "ip";

    private final WowzaSecretProperties wowzaSecretProperties;

    /**
     * @param wowzaSecretProperties secret properties
     */
    public WowzaTokenGenerator(WowzaSecretProperties wowzaSecretProperties) {
        this.wowzaSecretProperties = wowzaSecretProperties;
    }

    @Override
    @NonNull
    public SecureTokenAlgo secureTokenAlgo() {
        return SecureTokenAlgo.WOWZA_TOKEN;
    }

    @Override
    @NonNull
    public String key() {
        return wowzaSecretProperties.getKey();
    }

    @Override
    public String addSecureToken(String url, Map<String, String> properties) {
        if (!isValid(url)) {
            logger.error("Invalid URL specified for Wowza token generation: {}.", url);
            return url;
        }

        String key = key();
        if (StringUtils.isEmpty(key)) {
            logger.error("Wowza key not specified for token generation.");
            return url;
        }

        if (properties == null || properties.isEmpty()) {
            logger.error("No user properties specified for Wowza token generation.");
            return url;
        }

        String expires = properties.get(EXPIRES_PARAM);
        String clientIpAddress = properties.get(IP_PARAM);

        // Only the IP is required; expires may be absent.
        if (StringUtils.isEmpty(clientIpAddress)) {
            logger.error("Bad parameters to tokenize {}: IP address {}.", url, clientIpAddress);
            return url;
        }

        // A missing expiry becomes empty, so it adds nothing to the hashed string and is left out
        // of the output URL.
        expires = (expires == null) ? "" : expires;

        URI uri = URI.create(url);

        // use just paths instead of URLs
        String path = uri.getPath();

        TokenInjectionType tokenInjectionType = getOrDefault(wowzaSecretProperties.getTokenInjectionType());

        switch (tokenInjectionType) {
            case QUERY: {
                // LinkedMultiValueMap keeps insertion order: secure, then expires if set, then ip,
                // all appended after any existing query.
                MultiValueMap<String, String> queryParams = new LinkedMultiValueMap();
                queryParams.add(SECURE_PARAM, createWowzaToken(path, key, expires, clientIpAddress));
                if (StringUtils.isNotEmpty(expires)) {
                    queryParams.add(EXPIRES_PARAM, expires);
                }
                queryParams.add(IP_PARAM, clientIpAddress);

                return UriComponentsBuilder.fromUriString(url).queryParams(queryParams).build().toString();
            }
            case PATH: {
                StringBuilder tokenStringBuilder = new StringBuilder(createWowzaToken(path, key, expires, clientIpAddress));
                tokenStringBuilder.insert(0, SECURE_PARAM + "=");
                if (StringUtils.isNotEmpty(expires)) {
                    tokenStringBuilder.append("&").append(EXPIRES_PARAM).append("=").append(expires);
                }
                tokenStringBuilder.append("&").append(IP_PARAM).append("=").append(clientIpAddress);
                // The parameter string becomes the first path segment, in front of the URL's own
                // path as given (still encoded, and empty or "/" alike).
                return UriComponentsBuilder.fromUriString(url).replacePath("/" + tokenStringBuilder + uri.getRawPath())
                        .build().toString();
            }
            // Any other mode returns null rather than the input URL.
            default:
                return null;
        }
    }

    private String createWowzaToken(String path, String key, String expires, String ipAddress) {
        String tokenKey = expires + path + key + ipAddress;
        // getBytes uses the platform default charset, which matters for non-ASCII paths or keys.
        byte[] tokenKeyBytes = DigestUtils.md5(tokenKey.getBytes());
        String token = DatatypeConverter.printBase64Binary(tokenKeyBytes);
        // convert BASE64 to URL-safe variant
        token = token.replace("+", "-").replace("/", "_").replace("=", "").replace("\n", "");
        // The 16-byte digest encodes to 24 Base64 characters ending in ==, so the returned token
        // is 22 characters long.
        return token;
    }


}
