// Stand-in for the maker's API library (com.bralera.api): only the members this library calls.
package com.bralera.api.actuator.v1.enums;

/**
 * The statuses Spring Boot's health endpoint reports.
 */
public enum HealthStatus {
    UP,
    DOWN,
    OUT_OF_SERVICE,
    UNKNOWN
}
