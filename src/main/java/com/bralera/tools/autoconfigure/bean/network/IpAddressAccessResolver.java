/*
 * Decides whether a client IP may access the service, based on the access-network properties. The
 * constructor keeps the configured networks that look like IPv4 or IPv6 CIDR strings, trimmed,
 * deduplicated and sorted by NetworkComparator from smallest to largest network. isAccessGranted
 * then checks an address against that list according to the restriction type. The allowed type
 * grants only matches and the blocked type grants only non-matches. A disabled feature, or an
 * unset or unknown type, grants every address.
 */
package com.bralera.tools.autoconfigure.bean.network;

import com.bralera.tools.autoconfigure.property.AccessNetworksProperties;
import com.bralera.tools.autoconfigure.property.NetworkConfigurationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

public class IpAddressAccessResolver {

    private static final Logger logger = LogManager.getLogger(IpAddressAccessResolver.class);

    private static final Pattern PATTERN_CIDR_IPv4 = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                    "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\/" +
                    "(3[0-2]|[1-2]?[0-9])"
    );
    /**
     * Unlike the IPv4 pattern, the prefix part here is optional.
     */
    private static final Pattern PATTERN_CIDR_IPv6 = Pattern.compile("\\b(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{0,4}){0,7}|(?:[0-9a-fA-F]{1,4}:){1,7}:)(?:\\/\\d{1,3})?\\b");

    private final AccessNetworksProperties accessNetworks;
    /**
     * Filled once by init(); stays empty when the feature is disabled at construction or no entry
     * passes the filter.
     */
    private final List<String> sortedAccessNetworks = new ArrayList<>();

    public IpAddressAccessResolver(NetworkConfigurationProperties networkConfigurationProperties) {
        this.accessNetworks = networkConfigurationProperties.getAccessNetworks();
        init();
    }

    private void init() {
        if (!isEnabled(accessNetworks)) return;
        List<String> validNetworks = sortAccessNetworks(accessNetworks);
        if (validNetworks == null || validNetworks.isEmpty()) return;
        sortedAccessNetworks.addAll(validNetworks);
    }

    public boolean isAccessGranted(String ipAddress) {
        // The enabled flag is checked again on each call, so with access control off every address
        // passes whatever the list holds.
        if (!isEnabled(accessNetworks)) return true;

        Optional<String> maybeRestrictionType = Optional.ofNullable(accessNetworks.getRestrictionType());
        // A null restriction type becomes "" and therefore UNKNOWN, which grants access.
        IpAddressRestrictionMode restrictionMode = IpAddressRestrictionMode.ipAddressRestrictionMode(maybeRestrictionType.orElse(""));

        boolean accessGranted = isIpAddressAllowed(ipAddress, restrictionMode);
        logger.trace("Result of access granted for IP {}: {}", ipAddress, accessGranted);
        return accessGranted;
    }

    private boolean isEnabled(AccessNetworksProperties accessNetworks) {
        // A null flag counts as disabled.
        Optional<Boolean> maybeEnabled = Optional.ofNullable(accessNetworks.getEnabled());
        return maybeEnabled.orElse(false);
    }

    private boolean isIpAddressAllowed(String ipAddress, IpAddressRestrictionMode restrictionMode) {
        return switch (restrictionMode) {
            // With ALLOWED and an empty list nothing matches, so every address is refused; with
            // BLOCKED and an empty list every address passes.
            case ALLOWED -> matchAccessNetworks(ipAddress);
            case BLOCKED -> !matchAccessNetworks(ipAddress);
            case UNKNOWN -> true;
        };
    }

    private List<String> sortAccessNetworks(AccessNetworksProperties accessNetworksProperties) {
        List<String> accessNetworks = accessNetworksProperties.getNetworks();
        return accessNetworks.stream()
                .map(String::trim)
                .filter(accessNetwork -> (PATTERN_CIDR_IPv4.matcher(accessNetwork).matches() | PATTERN_CIDR_IPv6.matcher(accessNetwork).matches()))
                .distinct()
                .sorted(new NetworkComparator())
                .collect(Collectors.toList());
    }

    private boolean matchAccessNetworks(String ipAddress) {
        // A new IpAddressMatcher is built for each network on each call. anyMatch stops at the
        // first match, so the sort order changes only which networks are tried first, not the
        // result.
        return sortedAccessNetworks.stream().anyMatch(network -> {
            IpAddressMatcher ipAddressMatcher = new IpAddressMatcher(network);
            return ipAddressMatcher.matches(ipAddress);
        });
    }
}
