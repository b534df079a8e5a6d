// Stand-in for the maker's API library (com.bralera.api): only the members this library calls.
package com.bralera.api.actuator.v1.dto;

import com.bralera.api.actuator.v1.enums.HealthStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reply of a peer's /actuator/health.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HealthDto {

    private HealthStatus status;

    public HealthStatus getStatus() {
        return status;
    }

    public void setStatus(HealthStatus status) {
        this.status = status;
    }
}
