/*
 * Builds a Spring Security context for each incoming gateway request from its JWT access token,
 * for the reactive security chain to read. load skips three actuator paths, gathers request
 * metadata through the remote address resolver and logs the request. It then unpacks the token
 * with the configured secret and copies the metadata onto the token's user details before wrapping
 * the token in a new context. A token that cannot be read gives an empty Mono, so the request
 * stays unauthenticated. save stores nothing, so each request is authenticated anew from its own
 * token.
 */
package com.bralera.tools.autoconfigure.bean.security;

import com.bralera.jwt.JwtUnpacker;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.util.CustomUserDetails;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.network.ProfileUidResolver;
import com.bralera.tools.autoconfigure.bean.network.RemoteAddressResolver;
import com.bralera.tools.autoconfigure.bean.network.trace.TracingLogger;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class GatewayJwtSecurityContextRepository implements ServerSecurityContextRepository {

    private static final Logger logger = LogManager.getLogger(GatewayJwtSecurityContextRepository.class);

    private final JwtSecurityProperties jwtSecurityProperties;

    private final RemoteAddressResolver remoteAddressResolver;

    private final TracingLogger tracingLogger;

    public GatewayJwtSecurityContextRepository(JwtSecurityProperties jwtSecurityProperties, RemoteAddressResolver remoteAddressResolver, TracingLogger tracingLogger) {
        this.jwtSecurityProperties = jwtSecurityProperties;
        this.remoteAddressResolver = remoteAddressResolver;
        this.tracingLogger = tracingLogger;
    }

    @Override
    public Mono<Void> save(ServerWebExchange serverWebExchange, SecurityContext securityContext) {
        return Mono.empty();
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange serverWebExchange) {
        ServerHttpRequest serverHttpRequest = serverWebExchange.getRequest();

        String applicationPath = serverHttpRequest.getPath().pathWithinApplication().value();

        // Exact string match: only these three paths get no context and no trace log; a trailing
        // slash or any other actuator path goes through the token check.
        if (!applicationPath.equals("/actuator/health") && !applicationPath.equals("/actuator/info") && !applicationPath.equals("/actuator/prometheus")) {

            // A request without an id gets a random UUID, so the trace log and the user details
            // always carry an id; orElse builds the UUID even when an id is present.
            String requestId = remoteAddressResolver.fetchRequestId(serverHttpRequest).orElse(UUID.randomUUID().toString());
            String remoteAddress = remoteAddressResolver.lookupRemoteAddress(serverHttpRequest);
            String realm = remoteAddressResolver.fetchRealm(serverHttpRequest);
            String schema = remoteAddressResolver.fetchServerHostSchema(serverHttpRequest);
            Optional<String> maybeServerHost = remoteAddressResolver.fetchServerHostName(serverHttpRequest);
            String profileUid = ProfileUidResolver.fetchProfileUid(serverHttpRequest);
            // Logging happens before the token is read, so requests with missing or bad tokens are
            // still traced; an absent host is logged as an empty string.
            tracingLogger.logIncomeRequest(requestId, serverHttpRequest.getId(), remoteAddress, maybeServerHost.orElse(""), applicationPath);

            BaseAuthenticationToken token = null;
            // Exceptions from unpacking are logged and swallowed, leaving token null so the check
            // below returns empty instead of signalling an error.
            try {
                token = JwtUnpacker.fetchBaseAuthentication(serverWebExchange, jwtSecurityProperties.getAccessTokenSecret());
            } catch (Exception e) {
                logger.error("Error reading client access token. {}", ExceptionTokenizer.stringifyStackTrace(e));
            }
            if (token == null) return Mono.empty();

            // The cast requires the unpacker to store CustomUserDetails as the token details; any
            // other type throws ClassCastException here.
            CustomUserDetails customUserDetails = (CustomUserDetails) token.getDetails();

            customUserDetails.setRequestId(requestId);
            customUserDetails.setRemoteAddress(remoteAddress);
            customUserDetails.setRealm(realm);
            customUserDetails.setSchema(schema);
            customUserDetails.setProfileUid(profileUid);

            // setHost is called only when a host was resolved; otherwise the details keep whatever
            // host value they already had.
            maybeServerHost.ifPresent(customUserDetails::setHost);

            final SecurityContext securityContext = this.securityContext(token);

            return Mono.fromSupplier(() -> securityContext);
        } else {
            return Mono.empty();
        }
    }

    /**
     * Creates a fresh context per request holding the given authentication.
     */
    private SecurityContext securityContext(Authentication authentication) {
        return new SecurityContextImpl(authentication);
    }

}
