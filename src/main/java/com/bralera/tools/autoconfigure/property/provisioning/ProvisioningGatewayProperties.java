/*
 * Holds a single endpoint URL that Spring Boot binds from properties under
 * tvip.provisioning.gateway; when no such property exists, the loopback default on port 9501 stays
 * in place.
 */
package com.bralera.tools.autoconfigure.property.provisioning;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "tvip.provisioning.gateway")
public class ProvisioningGatewayProperties {

    /**
     * Set from tvip.provisioning.gateway.provisioning-endpoint, which relaxed binding matches to
     * this field's setter by name.
     */
    private String provisioningEndpoint = "http://127.0.0.1:9501";

    public String getProvisioningEndpoint() {
        return provisioningEndpoint;
    }

    public void setProvisioningEndpoint(String provisioningEndpoint) {
        this.provisioningEndpoint = provisioningEndpoint;
    }

    @Override
    public String toString() {
        return "ProvisioningGatewayProperties{" +
                ", provisioningEndpoint='" + provisioningEndpoint + '\'' +
                '}';
    }
}
