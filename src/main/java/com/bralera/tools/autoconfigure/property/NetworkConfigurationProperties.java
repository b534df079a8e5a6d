/*
 * Binds application.network.* keys into a list of trusted proxy strings and a nested
 * access-networks object. Both are created empty, so the getters return null only if a setter was
 * given null.
 */
package com.bralera.tools.autoconfigure.property;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "application.network")
public class NetworkConfigurationProperties {

    private List<String> trustedProxies = new ArrayList<>();
    private AccessNetworksProperties accessNetworks = new AccessNetworksProperties();

    //    ------------- setters ===========================================================================================
    public void setTrustedProxies(List<String> trustedProxies) {
        // Stores the given list itself rather than a copy, and the getter returns that same list,
        // so a change made through any holder is seen by all.
        this.trustedProxies = trustedProxies;
    }

    public List<String> getTrustedProxies() {
        return trustedProxies;
    }

    public AccessNetworksProperties getAccessNetworks() {
        return accessNetworks;
    }

    public void setAccessNetworks(AccessNetworksProperties accessNetworks) {
        this.accessNetworks = accessNetworks;
    }

    //    ------------- toString ==========================================================================================
    @Override
    public String toString() {
        // Prints only the proxy count, for example trustedProxies.size=2, and leaves out the
        // entries and the access networks; a null list makes this throw NullPointerException.
        return "NetworkConfigurationProperties{" +
                "trustedProxies.size=" + trustedProxies.size() +
                '}';
    }
}
