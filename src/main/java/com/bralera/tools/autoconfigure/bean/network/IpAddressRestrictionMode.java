/*
 * Maps the configured restriction type text to a mode; blank or unrecognised text gives UNKNOWN.
 */
package com.bralera.tools.autoconfigure.bean.network;

import org.apache.commons.lang3.StringUtils;

public enum IpAddressRestrictionMode {
    ALLOWED,
    BLOCKED,
    UNKNOWN;

    public static IpAddressRestrictionMode ipAddressRestrictionMode(String stringValue) {
        if (StringUtils.isBlank(stringValue)) return UNKNOWN;
        // Matching is exact and case-sensitive, so "Allowed" or "BLOCKED" become UNKNOWN.
        return switch (stringValue) {
            case "allowed" -> ALLOWED;
            case "blocked" -> BLOCKED;
            default -> UNKNOWN;
        };
    }
}
