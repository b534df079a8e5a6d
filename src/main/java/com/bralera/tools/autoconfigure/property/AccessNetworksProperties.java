/*
 * Binds the client-address access list from configuration; the values are read by the address
 * access checks, and this class enforces nothing itself.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks a client address is checked against: with restriction type "allowed" only they pass,
 * with "blocked" they are refused.
 */
@ConfigurationProperties(prefix = "application.network.access-networks")
public class AccessNetworksProperties {
    /**
     * A Boolean wrapper with no default, so it stays null when the key is missing and callers must
     * not unbox it blindly.
     */
    private Boolean enabled;
    private String restrictionType;
    private List<String> networks = new ArrayList<>();

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getRestrictionType() {
        return restrictionType;
    }

    public void setRestrictionType(String restrictionType) {
        this.restrictionType = restrictionType;
    }

    public List<String> getNetworks() {
        return networks;
    }

    public void setNetworks(List<String> networks) {
        this.networks = networks;
    }

    @Override
    public String toString() {
        return "AccessNetworksProperties{" +
                "enabled=" + enabled +
                ", restrictionType='" + restrictionType + '\'' +
                ", networks=" + networks +
                '}';
    }
}
