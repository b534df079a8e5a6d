// Stand-in for the maker's API library (com.bralera.api): only the members this library calls.
package com.bralera.api.actuator.v1.dto;

/**
 * Whether a named peer is healthy, and the version it runs.
 */
public class ServiceHealthStatus {

    private final String name;
    private boolean health;
    private String version;

    public ServiceHealthStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isHealth() {
        return health;
    }

    public void setHealth(boolean health) {
        this.health = health;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
