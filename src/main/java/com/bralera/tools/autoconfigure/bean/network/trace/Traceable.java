/*
 * Gives implementers a default way to read the request ID carried in an authentication token's
 * details, with a random UUID string as the fallback.
 */
package com.bralera.tools.autoconfigure.bean.network.trace;

import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.util.CustomUserDetails;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * <b>Traceable</b>
 * <p>
 * Interface for getting the request ID from a Base authentication token
 */
public interface Traceable {
    default String requestId(BaseAuthenticationToken authenticationToken) {
        if (authenticationToken == null)
            return UUID.randomUUID().toString();
        var userDetails = authenticationToken.getDetails();
        // Only CustomUserDetails can supply the ID; other detail types, a null or empty ID and a
        // null token each yield a fresh UUID.
        if (userDetails instanceof CustomUserDetails customUserDetails) {
            var requestId = customUserDetails.getRequestId();
            if (StringUtils.isNotEmpty(requestId)) {
                return requestId;
            }
        }
        return UUID.randomUUID().toString();
    }
}
