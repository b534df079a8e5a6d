/*
 * Reads client and request details from HTTP headers and decides when a forwarded client address
 * can be believed. lookupRemoteAddress takes X-Real-IP only when the connection's peer appears in
 * the configured trusted-proxy list, and otherwise takes the peer's own host string.
 * lookupRemoteInetAddress turns that result into an InetAddress. The other fetch methods each read
 * the first value of one header. When that header is absent, they return an empty Optional or a
 * fixed default: https for X-Forwarded-Proto and UNDEFINED for X-Realm. HttpHeaders lookups ignore
 * the case of header names.
 */
package com.bralera.tools.autoconfigure.bean.network;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.property.NetworkConfigurationProperties;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.server.reactive.ServerHttpRequest;

public class RemoteAddressResolver {

    private static final Logger logger = LogManager.getLogger(RemoteAddressResolver.class);

    /**
     * Returned by fetchServerHostSchema when X-Forwarded-Proto is missing.
     */
    private final String DEFAULT_SCHEMA = "https";

    private final NetworkConfigurationProperties networkConfigurationProperties;

    public RemoteAddressResolver(NetworkConfigurationProperties networkConfigurationProperties) {
        this.networkConfigurationProperties = networkConfigurationProperties;
    }

    public InetAddress lookupRemoteInetAddress(ServerHttpRequest serverHttpRequest) {
        InetAddress inetAddress = null;
        String remoteAddress = lookupRemoteAddress(serverHttpRequest);
        try {
            // A failure here is logged and the result stays null. A host name, rather than an IP
            // literal, would be looked up through DNS.
            inetAddress = InetAddress.getByName(remoteAddress);
        } catch (Exception e) {
            logger.error("Error proxy remote address: {}. {}", remoteAddress, ExceptionTokenizer.stringifyStackTrace(e));
        }
        return inetAddress;
    }

    /**
     * Returns the X-Real-IP header value when the request comes from a trusted proxy,
     * otherwise the host string of the connection's remote address.
     */
    public String lookupRemoteAddress(ServerHttpRequest serverHttpRequest) {
        InetSocketAddress remoteAddress = serverHttpRequest.getRemoteAddress();
        Optional<String> proxiedRemoteAddress = fetchActualAddressBeforeProxy(serverHttpRequest);
        if (proxiedRemoteAddress.isPresent() && isProxyValid(remoteAddress)) {
            return proxiedRemoteAddress.get(); // trusted proxy
        } else if (remoteAddress != null) {
            return remoteAddress.getHostString();
        }

        // Reached only when the request has no remote address.
        logger.error("Proxy remote address is undefined.");
        return null;
    }

    public boolean isProxyValid(InetSocketAddress proxyRemoteAddress) {
        // A null socket address is never a valid proxy.
        return proxyRemoteAddress != null && isProxyValid(proxyRemoteAddress.getHostString());
    }

    public boolean isProxyValid(String proxyRemoteAddress) {
        List<String> trustedProxies = networkConfigurationProperties.getTrustedProxies();
        // Plain string equality on the peer's host string, with no CIDR ranges; an empty list
        // trusts nobody.
        return (!trustedProxies.isEmpty() && trustedProxies.contains(proxyRemoteAddress));
    }

    public Optional<String> fetchActualAddressBeforeProxy(ServerHttpRequest serverHttpRequest) {
        List<String> actualAddresses = serverHttpRequest.getHeaders().get("X-Real-IP");
        // Only the first value counts when the header repeats, and Optional.ofNullable keeps a
        // null element from throwing.
        if (actualAddresses != null && !actualAddresses.isEmpty()) {
            return Optional.ofNullable(actualAddresses.get(0));
        }
        return Optional.empty();
    }

    public Optional<String> fetchServerHostName(ServerHttpRequest serverHttpRequest) {
        List<String> serverHostNames = serverHttpRequest.getHeaders().get("Host");
        if (serverHostNames != null && !serverHostNames.isEmpty()) {
            return Optional.ofNullable(serverHostNames.get(0));
        }
        return Optional.empty();
    }

    public String fetchServerHostSchema(ServerHttpRequest serverHttpRequest) {
        List<String> serverHostSchemas = serverHttpRequest.getHeaders().get("X-Forwarded-Proto");
        // GatewayProxyFilter fills this header from the request URI scheme when it adds X-Real-IP.
        if (serverHostSchemas != null && !serverHostSchemas.isEmpty()) {
            return serverHostSchemas.get(0);
        }
        return DEFAULT_SCHEMA;
    }

    public String fetchRealm(ServerHttpRequest serverHttpRequest) {
        List<String> realms = serverHttpRequest.getHeaders().get("X-Realm");
        // The value is returned as sent, without checking it against Realm's names.
        if (realms != null && !realms.isEmpty()) {
            return realms.get(0);
        }
        return Realm.UNDEFINED.name();
    }

    public Optional<String> fetchRequestId(ServerHttpRequest serverHttpRequest) {
        List<String> requestIds = serverHttpRequest.getHeaders().get("X-Request-ID");
        if (requestIds != null && !requestIds.isEmpty()) {
            return Optional.ofNullable(requestIds.get(0));
        }
        return Optional.empty();
    }

    public Optional<String> fetchLanguageCode(ServerHttpRequest serverHttpRequest) {
        List<String> languageCodes = serverHttpRequest.getHeaders().get("Accept-Language");
        if (languageCodes != null && !languageCodes.isEmpty()) {
            return Optional.ofNullable(languageCodes.get(0));
        }
        return Optional.empty();
    }

    public Optional<String> fetchUserAgent(ServerHttpRequest serverHttpRequest) {
        List<String> userAgents = serverHttpRequest.getHeaders().get("User-Agent");
        if (userAgents != null && !userAgents.isEmpty()) {
            return Optional.ofNullable(userAgents.get(0));
        }
        return Optional.empty();
    }

    public Optional<String> fetchDeviceOperationSystem(ServerHttpRequest serverHttpRequest) {
        List<String> deviceOperationSystems = serverHttpRequest.getHeaders().get("device-os");
        if (deviceOperationSystems != null && !deviceOperationSystems.isEmpty()) {
            return Optional.ofNullable(deviceOperationSystems.get(0));
        }
        return Optional.empty();
    }
}
