/*
 * Appends a Flussonic access token to a stream URL as a query parameter. The token uses the
 * configured key plus the content name and client IP taken from the caller's property map.
 * addSecureToken first runs the inherited UrlValidator isValid, whose path check is relaxed by the
 * isValidPath override. It then checks the key and the map in turn. Each failed check logs an
 * error and returns the input URL unchanged rather than throwing.
 */
package com.bralera.tools.autoconfigure.bean.token.impl;

import com.bralera.tools.autoconfigure.bean.flussonic.secure.SecureTokenProcessable;
import com.bralera.tools.autoconfigure.bean.token.SecureTokenAlgo;
import com.bralera.tools.autoconfigure.bean.token.SecureTokenGenerator;
import com.bralera.tools.autoconfigure.bean.token.TokenInjectionType;
import com.bralera.tools.autoconfigure.property.FlussonicSecretProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Generates token to access Flussonic Media Server.
 */
public class FlussonicTokenGenerator extends UrlValidator implements SecureTokenGenerator, SecureTokenProcessable {

    private static final Logger logger = LogManager.getLogger(FlussonicTokenGenerator.class);

    /**
     * Keys looked up in the map passed to addSecureToken; both must map to non-empty values or no
     * token is added.
     */
    public static String CONTENT_PARAM = "content";
    public static String IP_PARAM      = "ip";

    private final FlussonicSecretProperties flussonicSecretProperties;

    /**
     * @param flussonicSecretProperties secret properties
     */
    public FlussonicTokenGenerator(FlussonicSecretProperties flussonicSecretProperties) {
        this.flussonicSecretProperties = flussonicSecretProperties;
    }

    @Override
    @NonNull
    public SecureTokenAlgo secureTokenAlgo() {
        return SecureTokenAlgo.FLUSSONIC_TOKEN;
    }

    @Override
    @NonNull
    public String key() {
        return flussonicSecretProperties.getKey();
    }

    @Override
    public String addSecureToken(String url, Map<String, String> properties) {
        // isValid calls the overridden isValidPath, so only the scheme, authority, query or
        // fragment can reject the URL here.
        if (!isValid(url)) {
            logger.error("Invalid URL specified for Flussonic token generation: {}.", url);
            return url;
        }

        String key = key();
        if (StringUtils.isEmpty(key)) {
            logger.error("Flussonic key not specified for token generation.");
            return url;
        }

        // A null or empty map is rejected before any lookup; a map missing either key is caught by
        // the next check.
        if (properties == null || properties.isEmpty()) {
            logger.error("No user properties specified for Flussonic token generation.");
            return url;
        }

        String contentName = properties.get(CONTENT_PARAM);
        String clientIpAddress = properties.get(IP_PARAM);

        if (StringUtils.isEmpty(contentName) || StringUtils.isEmpty(clientIpAddress)) {
            logger.error("Bad parameters to tokenize {}: content {}, IP address {}.", url, contentName, clientIpAddress);
            return url;
        }

        // The injection mode comes from configuration through getOrDefault; only QUERY changes the
        // URL.
        TokenInjectionType tokenInjectionType = getOrDefault(flussonicSecretProperties.getTokenInjectionType());

        switch (tokenInjectionType) {
            case QUERY:
                return UriComponentsBuilder.fromUriString(url)
                        .queryParam("token", createToken(key, contentName, clientIpAddress))
                        .build().toString();
            // Other modes leave the URL untouched and log nothing.
            default:
                return url;
        }
    }

    @Override
    protected boolean isValidPath(String path) {
        if (!super.isValidPath(path)) {
            // do not hard fail on invalid, just report warning
            logger.warn("Possible badly formed path: {}.", path);
        }
        // Always true, so the path alone never makes isValid reject a URL.
        return true;
    }

}
