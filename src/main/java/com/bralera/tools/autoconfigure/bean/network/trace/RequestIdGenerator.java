/*
 * Picks a request ID through a fallback chain: the first X-Request-ID header of a ServerRequest,
 * else the exchange's non-empty log prefix, else a random UUID string.
 */
package com.bralera.tools.autoconfigure.bean.network.trace;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

public class RequestIdGenerator {
    public String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    public String generateRequestId(ServerRequest serverRequest) {
        // orElse takes an already computed value, so the exchange fallback is evaluated even when
        // the header is present.
        return serverRequest.headers()
                .header("X-Request-ID")
                .stream()
                .findFirst()
                .orElse(generateRequestId(serverRequest.exchange()));
    }

    public String generateRequestId(ServerWebExchange serverWebExchange) {
        var logPrefix = serverWebExchange.getLogPrefix();
        if (StringUtils.isNotEmpty(logPrefix)) {
            return logPrefix;
        }
        return generateRequestId();
    }
}
