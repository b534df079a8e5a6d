/*
 * Builds a security context from the JWT access token for requests that reach the service through
 * a proxy. load skips three actuator paths, then collects the request id, pre-proxy client
 * address, realm, schema, host, language code, user agent, device OS and profile uid, and logs the
 * request. Before unpacking the token with the configured secret, it requires a socket remote
 * address that the resolver accepts as a valid proxy. The collected values go onto the token's
 * user details, with optional ones set only when present, and the token is wrapped in a new
 * context. Each failed step ends in an empty Mono, and save stores nothing.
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

import java.net.InetSocketAddress;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class ManagerJwtSecurityContextRepository implements ServerSecurityContextRepository {

    private static final Logger logger = LogManager.getLogger(ManagerJwtSecurityContextRepository.class);

    private final JwtSecurityProperties jwtSecurityProperties;

    private final RemoteAddressResolver remoteAddressResolver;

    private final TracingLogger tracingLogger;

    public ManagerJwtSecurityContextRepository(JwtSecurityProperties jwtSecurityProperties, RemoteAddressResolver remoteAddressResolver, TracingLogger tracingLogger) {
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

        // Exact path match; these three endpoints get no context and no trace log, while every
        // other path, including other actuator paths, is checked.
        if (!applicationPath.equals("/actuator/health") && !applicationPath.equals("/actuator/info") && !applicationPath.equals("/actuator/prometheus")) {

            // A missing request id is not replaced with a generated one: it is logged as an empty
            // string and not set on the user details.
            Optional<String> maybeRequestId = remoteAddressResolver.fetchRequestId(serverHttpRequest);
            // The client address comes only from the pre-proxy lookup, because the direct peer is
            // the one checked as a proxy below.
            Optional<String> maybeRemoteAddress = remoteAddressResolver.fetchActualAddressBeforeProxy(serverHttpRequest);
            String realm = remoteAddressResolver.fetchRealm(serverHttpRequest);
            String schema = remoteAddressResolver.fetchServerHostSchema(serverHttpRequest);
            Optional<String> maybeServerHost = remoteAddressResolver.fetchServerHostName(serverHttpRequest);
            Optional<String> maybeLanguageCode = remoteAddressResolver.fetchLanguageCode(serverHttpRequest);
            Optional<String> maybeUserAgent = remoteAddressResolver.fetchUserAgent(serverHttpRequest);
            Optional<String> maybeDeviceOperationSystem = remoteAddressResolver.fetchDeviceOperationSystem(serverHttpRequest);
            String profileUid = ProfileUidResolver.fetchProfileUid(serverHttpRequest);
            // Tracing runs before the proxy and token checks, so rejected requests are logged too;
            // absent optional values are logged as empty strings.
            tracingLogger.logIncomeRequest(maybeRequestId.orElse(""), serverHttpRequest.getId(), maybeRemoteAddress.orElse(""), maybeServerHost.orElse(""), applicationPath);

            // getRemoteAddress may return null when the peer address is unknown; such requests get
            // no context.
            InetSocketAddress proxyAddress = serverHttpRequest.getRemoteAddress();
            if (proxyAddress == null)
                return Mono.empty();

            String proxyAddressHostString = proxyAddress.getHostString();
            // The direct peer's host string must pass the resolver's proxy check, otherwise the
            // token is never read.
            if (!remoteAddressResolver.isProxyValid(proxyAddressHostString))
                return Mono.empty();

            // Unpacking errors are logged and swallowed; token stays null and the next check
            // returns empty instead of signalling an error.
            BaseAuthenticationToken token = null;
            try {
                token = JwtUnpacker.fetchBaseAuthentication(serverWebExchange, jwtSecurityProperties.getAccessTokenSecret());
            } catch (Exception e) {
                logger.error("Error reading passed access token. {}", ExceptionTokenizer.stringifyStackTrace(e));
            }
            if (token == null) return Mono.empty();

            // The cast requires the token details to be CustomUserDetails, otherwise
            // ClassCastException is thrown.
            CustomUserDetails customUserDetails = (CustomUserDetails) token.getDetails();

            // The optional values are set only when present, so otherwise the details keep what
            // the unpacker put there; realm, schema and profile uid are always set.
            maybeRequestId.ifPresent(customUserDetails::setRequestId);
            maybeRemoteAddress.ifPresent(customUserDetails::setRemoteAddress);
            customUserDetails.setRealm(realm);
            customUserDetails.setSchema(schema);
            maybeServerHost.ifPresent(customUserDetails::setHost);
            maybeLanguageCode.ifPresent(customUserDetails::setLanguageCode);
            maybeUserAgent.ifPresent(customUserDetails::setUserAgent);
            maybeDeviceOperationSystem.ifPresent(customUserDetails::setDeviceOperationSystem);
            customUserDetails.setProfileUid(profileUid);

            final SecurityContext securityContext = this.securityContext(token);

            return Mono.fromSupplier(() -> securityContext);
        } else {
            return Mono.empty();
        }
    }

    private SecurityContext securityContext(Authentication authentication) {
        return new SecurityContextImpl(authentication);
    }

}
