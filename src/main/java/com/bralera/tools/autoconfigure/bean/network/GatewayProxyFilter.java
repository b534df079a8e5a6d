/*
 * Web filter that makes a request carry client address headers when no proxy supplied them. If
 * RemoteAddressResolver finds no X-Real-IP header and the connection's remote address is known,
 * the request is rebuilt before the chain continues. The rebuilt request has X-Real-IP set to that
 * address's host string and X-Forwarded-Proto set to the request URI scheme. In every other case
 * the exchange passes through unchanged.
 */
package com.bralera.tools.autoconfigure.bean.network;

import java.net.InetSocketAddress;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class GatewayProxyFilter implements WebFilter {

    private static final Logger logger = LogManager.getLogger(GatewayProxyFilter.class);

    private final RemoteAddressResolver remoteAddressResolver;

    public GatewayProxyFilter(RemoteAddressResolver remoteAddressResolver) {
        this.remoteAddressResolver = remoteAddressResolver;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange serverWebExchange, WebFilterChain webFilterChain) {
        ServerHttpRequest serverHttpRequest = serverWebExchange.getRequest();

        Optional<String> actualRemoteAddress = remoteAddressResolver.fetchActualAddressBeforeProxy(serverHttpRequest);
        // A present X-Real-IP is left as the client sent it;
        // RemoteAddressResolver.lookupRemoteAddress uses it only when the peer is a trusted proxy.
        if (actualRemoteAddress.isEmpty()) {
            InetSocketAddress remoteAddress = serverHttpRequest.getRemoteAddress();
            if (remoteAddress != null) {
                return webFilterChain
                        .filter(serverWebExchange
                                .mutate()
                                .request(serverHttpRequest
                                        .mutate()
                                        .header("X-Forwarded-Proto", serverHttpRequest.getURI().getScheme())
                                        .header("X-Real-IP", remoteAddress.getHostString())
                                        .build())
                                .build());
            }
        }

        return webFilterChain.filter(serverWebExchange);
    }
}
