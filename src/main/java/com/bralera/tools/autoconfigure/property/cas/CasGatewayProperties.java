/*
 * Holds a single endpoint URL that Spring Boot binds from properties under tvip.cas.gateway,
 * keeping the loopback default on port 8400 when nothing is set.
 */
package com.bralera.tools.autoconfigure.property.cas;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "tvip.cas.gateway")
public class CasGatewayProperties {

    /**
     * Bound from the key tvip.cas.gateway.cas-endpoint through the setter below.
     */
    private String casEndpoint = "http://127.0.0.1:8400";

    public String getCasEndpoint() {
        return casEndpoint;
    }

    public void setCasEndpoint(String casEndpoint) {
        this.casEndpoint = casEndpoint;
    }

    @Override
    public String toString() {
        return "CasGatewayProperties{" +
                "casEndpoint='" + casEndpoint + '\'' +
                '}';
    }
}
