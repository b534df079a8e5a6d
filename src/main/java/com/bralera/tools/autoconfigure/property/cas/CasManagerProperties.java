/*
 * Holds a single endpoint URL that Spring Boot binds from properties under tvip.cas.manager,
 * keeping the loopback default on port 8450 when nothing is set.
 */
package com.bralera.tools.autoconfigure.property.cas;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "tvip.cas.manager")
public class CasManagerProperties {

    /**
     * Bound from the key tvip.cas.manager.cas-endpoint through the setter below.
     */
    private String casEndpoint = "http://127.0.0.1:8450";

    public String getCasEndpoint() {
        return casEndpoint;
    }

    public void setCasEndpoint(String casEndpoint) {
        this.casEndpoint = casEndpoint;
    }

    @Override
    public String toString() {
        return "CasManagerProperties{" +
                "casEndpoint='" + casEndpoint + '\'' +
                '}';
    }
}
