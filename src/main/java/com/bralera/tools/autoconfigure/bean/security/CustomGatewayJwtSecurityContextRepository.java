/*
 * Extends the gateway JWT context loading with a client IP check. The parent builds the security
 * context first, and this class then discards it when a client address is refused by the access
 * resolver. Two addresses are tested in turn: the address reported before any proxy, when present,
 * and the looked-up remote address, when not blank. If either is refused, the result is an empty
 * Mono and the exchange has no authenticated context. When the parent already returns empty, the
 * flatMap body never runs, so no address check happens.
 */
package com.bralera.tools.autoconfigure.bean.security;

import com.bralera.tools.autoconfigure.bean.network.IpAddressAccessResolver;
import com.bralera.tools.autoconfigure.bean.network.RemoteAddressResolver;
import com.bralera.tools.autoconfigure.bean.network.trace.TracingLogger;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import io.micrometer.common.util.StringUtils;

import java.util.Optional;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class CustomGatewayJwtSecurityContextRepository extends GatewayJwtSecurityContextRepository {

    private final IpAddressAccessResolver ipAddressAccessResolver;
    private final RemoteAddressResolver remoteAddressResolver;

    public CustomGatewayJwtSecurityContextRepository(JwtSecurityProperties jwtSecurityProperties, RemoteAddressResolver remoteAddressResolver, TracingLogger tracingLogger,
                                                     IpAddressAccessResolver ipAddressAccessResolver) {
        super(jwtSecurityProperties, remoteAddressResolver, tracingLogger);
        this.remoteAddressResolver = remoteAddressResolver;
        this.ipAddressAccessResolver = ipAddressAccessResolver;
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange serverWebExchange) {
        return super.load(serverWebExchange).flatMap(securityContext -> {
            ServerHttpRequest serverHttpRequest = serverWebExchange.getRequest();
            Optional<String> maybeActualRemoteAddress = remoteAddressResolver.fetchActualAddressBeforeProxy(serverHttpRequest);
            String remoteAddress = remoteAddressResolver.lookupRemoteAddress(serverHttpRequest);
            // A request with no pre-proxy address skips this check rather than failing it.
            if (maybeActualRemoteAddress.isPresent() && !ipAddressAccessResolver.isAccessGranted(maybeActualRemoteAddress.get())) {
                return Mono.empty();
            }
            // A blank remote address is not checked, so only a non-blank address that the resolver
            // refuses can block the context here.
            if (!StringUtils.isBlank(remoteAddress) && !ipAddressAccessResolver.isAccessGranted(remoteAddress)) {
                return Mono.empty();
            }
            // Reached only when both checks pass or were skipped; the parent's context is passed
            // on unchanged.
            return Mono.fromSupplier(() -> securityContext);
        });
    }

}
