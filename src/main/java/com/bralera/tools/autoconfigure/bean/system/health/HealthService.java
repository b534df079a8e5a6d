/*
 * Keeps the latest health status of each service in a concurrent map keyed by service name.
 * createServiceHealthStatus only builds a status from the health and build DTOs; a caller must
 * pass it to updateServiceHealthStatus to store it, and a later status for the same name replaces
 * the earlier one.
 */
package com.bralera.tools.autoconfigure.bean.system.health;

import com.bralera.api.actuator.v1.dto.BuildDto;
import com.bralera.api.actuator.v1.dto.HealthDto;
import com.bralera.api.actuator.v1.dto.ServiceHealthStatus;
import com.bralera.api.actuator.v1.enums.HealthStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthService {

    private static final Logger logger = LogManager.getLogger(HealthService.class);
    private final Map<String, ServiceHealthStatus> currentSystemHealthStatus = new ConcurrentHashMap<>();

    public ServiceHealthStatus fetchServiceHealthStatus(String name) {
        return currentSystemHealthStatus.get(name);
    }

    public ServiceHealthStatus createServiceHealthStatus(String name, HealthDto healthDto, BuildDto buildDto) {
        ServiceHealthStatus serviceHealthStatus = new ServiceHealthStatus(name);
        // Health is true only for UP; any other status counts as down.
        serviceHealthStatus.setHealth(healthDto.getStatus() == HealthStatus.UP);
        serviceHealthStatus.setVersion(buildDto.getVersion());
        return serviceHealthStatus;
    }

    public void updateServiceHealthStatus(ServiceHealthStatus serviceHealthStatus) {
        if (serviceHealthStatus == null) {
            return;
        }
        currentSystemHealthStatus.put(serviceHealthStatus.getName(), serviceHealthStatus);
    }

    /**
     * Returns the live map, so callers see later updates and can change its contents.
     */
    public Map<String, ServiceHealthStatus> getCurrentSystemHealthStatus() {
        return currentSystemHealthStatus;
    }
}
